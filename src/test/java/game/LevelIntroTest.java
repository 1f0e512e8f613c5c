/*
 * Follows a new game from the main menu through the level select and the story pages to the
 * loading screen and into level 1, checking page steps, the loading bar and the player's start at
 * (48, 48).
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelIntroTest {
    @Test
    public void storyPagesThenLoadingBarThenTheLevel() throws Exception {
        Phone p = Phone.atMenu();
        p.key(5);
        p.waitFor(() -> p.state() == 110, "the level select");
        p.key(5);
        p.waitFor(() -> p.state() == 109 && p.get("introLines") != null, "the level intro");
        assertEquals(80, ((javax.microedition.lcdui.Image) p.get("pictureImage")).getHeight());
        int lines = ((String[]) p.get("introLines")).length;
        // (208 - 80 - 15) / 20 - 1 lines a page
        assertTrue("the story needs two pages", lines > 4);
        // last is the first line of the last page at four lines a page; for example 9 lines give
        // (9 - 1) / 4 * 4 = 8.
        int last = (lines - 1) / 4 * 4;
        for (int page = 4; page <= last; page += 4) {
            p.key(2);
            assertEquals(page, p.i("introPage"));
        }
        p.key(56);
        assertEquals("no page past the story", last, p.i("introPage"));
        p.key(1);
        assertEquals(last - 4, p.i("introPage"));
        // Key 5 is held between press and release, so the loading state 13 can be checked before
        // the level starts.
        p.press(5);
        assertEquals("loading", 13, p.state());
        assertEquals("the bar is drawn: the script's '2' line is past line 3", 6, p.i("loadLineCount"));
        assertTrue("the player runs its pose 16 along the bar", ((Object[]) Phone.get(p.player(), "sets")).length > 16);
        p.release(5);
        p.waitFor(() -> p.state() == 11 && p.i("loadPhase") == 5, "the level");
        assertEquals(1, p.i("levelId"));
        assertEquals("keys work in play", false, p.is("inputLocked"));
        assertEquals(48, Phone.get(p.player(), "x"));
        assertEquals(48, Phone.get(p.player(), "y"));
    }
}
