/*
 * Checks hideNotify and showNotify. Hidden during play, the game enters the pause menu (state 18)
 * and the music leaves 400, the MMAPI Player STARTED state. After quitting to the main menu,
 * hiding keeps the music stopped and showing resumes the menu music.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void hiddenInPlayPausesAndStopsShownInAMenuPlaysAgain() throws Exception {
        Phone p = Phone.inLevel(1);
        assertEquals(400, p.musicState());
        p.call("hideNotify");
        assertEquals("the pause menu", 18, p.state());
        p.waitFor(() -> ((String[]) p.get("menuItems")).length == 5, "the pause items");
        assertTrue("the music stops", p.musicState() != 400);
        p.key(1);
        p.key(5);
        p.waitFor(() -> p.state() == 107, "the quit question");
        p.key(6);
        p.waitFor(() -> p.state() == 101, "the main menu");
        p.call("hideNotify");
        assertTrue(p.musicState() != 400);
        p.call("showNotify");
        assertEquals("the menu music resumes", 400, p.musicState());
    }
}
