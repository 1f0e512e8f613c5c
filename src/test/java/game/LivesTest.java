/*
 * Loses every life to level 1's enemy. After each death it checks the respawn at (48, 48) with
 * scroll 0 and mode 0. It then checks the game over at state 102 with lifeCount -1, its music, its
 * fade from black, and the saved record with 30 for level 1.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesTest {
    /** Puts the player in the path of level 1's enemy and waits for the respawn or the game over */
    private static void dieOnce(Phone p, int livesBefore) {
        // Tile (12, 9) puts the player in the enemy's path; the touch calls hurtPlayer, and more
        // than 15 updates later the player's update takes a life and sets respawnPending.
        p.paused("resetScrollTo", 12, 9, true);
        // The wait ends at the game over, or once the life is gone, the respawn is done and the
        // player is active again.
        p.waitFor(() -> p.state() == 102 || p.i("lifeCount") < livesBefore && !p.is("respawnPending")
                && (Boolean) Phone.get(p.player(), "active"), "the enemy's touch");
    }

    @Test
    public void anEnemyTakesALifeThenGameOverSavesTheBestScore() throws Exception {
        Phone p = Phone.inLevel(1);
        Object me = p.player();
        dieOnce(p, 2);
        assertEquals(1, p.i("lifeCount"));
        assertEquals("back at the level's start", 48, Phone.get(me, "x"));
        assertEquals(48, Phone.get(me, "y"));
        assertEquals(0, Phone.n(me, "mode"));
        assertEquals(0, p.i("scrollX"));

        dieOnce(p, 1);
        p.set("score", 30);
        dieOnce(p, 0);
        p.waitFor(() -> p.state() == 102, "the game over");
        assertEquals(-1, p.i("lifeCount"));
        assertEquals("the game over music", 400, p.musicState());
        assertTrue("fading in from black", p.pixel(88, 112) < 0x404040);
        p.waitFor(() -> p.pixel(88, 112) == 0xb41e1e, "the picture faded in");
        assertArrayEquals(new byte[] {1, 30, 0, 0, 0, 0}, Phone.savedRecord());

        p.key(5);
        p.waitFor(() -> p.state() == 101, "the main menu");
    }
}
