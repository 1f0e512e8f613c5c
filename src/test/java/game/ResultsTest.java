/*
 * Walks the player from a preset score into the level exit, then checks the counting score, the
 * skip on confirm, the saved record, the unlocked level and the medal colour.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {
    @Test
    public void theExitCountsTheScoreThenSavesAndUnlocksTheNextLevel() throws Exception {
        Phone p = Phone.inLevel(1);
        p.set("score", 100);
        // Tile (20, 17) puts the player beside the exit, so holding key 4 reaches it.
        p.paused("resetScrollTo", 20, 17, true);
        p.press(4);
        p.waitFor(() -> p.state() == 111, "the results");
        p.release(4);
        p.waitFor(() -> p.i("displayedScore") > 0, "the score counting");
        assertTrue(p.i("displayedScore") < 100);
        p.key(5);
        // A confirm during the count jumps displayedScore straight to the final score.
        assertEquals("confirm skips the count", 100, p.i("displayedScore"));
        p.key(5);
        p.waitFor(() -> p.state() == 110, "the level select");
        assertEquals("level 2 chosen", 1, p.i("menuIndex"));
        assertEquals(2, p.i("maxLevelUnlocked"));
        // Level 2 unlocked, and the score of 100 stored for level 1 at byte 1.
        assertArrayEquals(new byte[] {2, 100, 0, 0, 0, 0}, Phone.savedRecord());
        assertEquals("the medal for 100", 0xffd700, p.pixel(98, 36));
    }
}
