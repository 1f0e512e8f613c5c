/*
 * Each test starts a level through Phone.inLevel, drives the running game with key presses, and
 * reads or sets fields of the game and its sprites by reflection to check scrolling, walls,
 * combat, dialogs, traps, scripted sprites and weather. Sprites and the camera are placed while
 * the pause menu is open, where nothing moves, so a frame cannot change the placed values before
 * play resumes with the right soft key (7). Tiles are 16 pixels: tile 9 starts at x 144, which is
 * 16 pixels short of the standing enemy's x of 160.
 */
package game;

import static game.Phone.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /**
     * Finds the first sprite of a type, searching from index 4 up. The slots below 4 hold fixed
     * roles, among them the companion at 1 and the hit effect at 3.
     */
    private static Object find(Phone p, int type) {
        // The spriteCount bound is read again on each pass, so it follows the game's current
        // count.
        for (int i = 4; i < p.i("spriteCount"); i++) {
            if (n(p.sprite(i), "type") == type) {
                return p.sprite(i);
            }
        }
        // Fails the test when no sprite of that type exists.
        throw new AssertionError("no sprite of type " + type);
    }

    @Test
    public void theMapScrollsWithThePlayerAndWallsBlockWithACornerNudge() throws Exception {
        Phone p = Phone.inLevel(1);
        Object me = p.player();
        // Places the player at tile (3, 12) under the pause menu. The 30 frames of key 4 that
        // follow then start from a known spot.
        p.paused("resetScrollTo", 3, 12, true);
        p.hold(4, 30);
        assertTrue("the camera follows", p.i("scrollX") < 0);
        // Screen x is world x plus scrollX, which is negative once the camera has moved.
        int screenX = n(me, "x") + p.i("scrollX");
        // 70 to 100 brackets the middle of the 176-pixel-wide screen, whose centre is at 88.
        assertTrue("the player stays near the centre: " + screenX, screenX > 70 && screenX < 100);

        p.pause();
        p.call("resetScrollTo", 5, 5, true);
        // Called while paused, so walk runs once without a frame moving anything else.
        p.call("walk", 2, 2);
        // Tile 5 starts at x 80, so 88 is half a tile across, half over the wall.
        assertEquals("half over the wall below", 88, n(me, "x"));
        p.key(7);
        p.hold(2, 25);
        // Back at 80, the player lines up with tile column 5 and can pass down beside the corner.
        assertEquals("nudged left around the wall's corner", 80, n(me, "x"));
        assertTrue("and down past it", n(me, "y") > 96);

        p.paused("resetScrollTo", 8, 5, true);
        p.hold(2, 15);
        // Placed at tile (8, 5), or (128, 80), the player does not move at all against this wall.
        assertEquals("the wall stops the player", 80, n(me, "y"));
        assertEquals(128, n(me, "x"));
    }

    /** Level 1's enemy made to stand at x 160, and the player at tile (9, 9) facing it from 16 pixels */
    private static Object standingEnemy(Phone p) {
        Object enemy = find(p, 6);
        p.pause();
        Phone.set(enemy, "legs", null);
        Phone.set(enemy, "x", 160);
        Phone.set(enemy, "y", 144);
        p.call("resetScrollTo", 9, 9, true);
        // Turns the player toward the enemy, which stands 16 pixels away at x 160.
        Phone.call(p.player(), "turn", 4);
        p.key(7);
        return enemy;
    }

    @Test
    public void fireDefeatsAnEnemyWithTheHitEffect() throws Exception {
        Phone p = Phone.inLevel(1);
        Object enemy = standingEnemy(p);
        p.key(5);
        p.waitFor(() -> n(enemy, "mode") == 5, "the enemy hit");
        assertTrue("the hit effect shows", (Boolean) Phone.get(p.sprite(3), "active"));
        p.waitFor(() -> !(Boolean) Phone.get(enemy, "active"), "the enemy gone");
        // The player is still active after the hit.
        assertTrue((Boolean) Phone.get(p.player(), "active"));
    }

    @Test
    public void fireHeldAndReleasedSendsTheCompanionWhichHitsToo() throws Exception {
        Phone p = Phone.inLevel(1);
        Object enemy = standingEnemy(p);
        // At x 200 the enemy is 56 pixels from the player's 144.
        Phone.set(enemy, "x", 200);
        // Fire held for 10 frames and then released sends the companion.
        p.hold(5, 10);
        Object companion = p.sprite(1);
        assertTrue("the companion runs ahead", (Boolean) Phone.get(companion, "active"));
        assertEquals(4, n(companion, "dir"));
        p.waitFor(() -> n(enemy, "mode") == 5, "the enemy hit");
        // The companion has run past the player's x of 144 to reach the enemy.
        assertTrue(n(companion, "x") > 144);
        p.waitFor(() -> !(Boolean) Phone.get(companion, "active"), "the companion back");
    }

    @Test
    public void aDialogLabelTalksThenItemsScore() throws Exception {
        Phone p = Phone.inLevel(1);
        // Key 4 stays down until the dialog opens, so the walk lasts until the label is reached.
        p.press(4);
        p.waitFor(() -> p.state() == 14, "the dialog");
        p.release(4);
        String[] lines = (String[]) p.get("dialogLines");
        assertTrue(lines.length > 2);
        p.key(5);
        // One confirm moves dialogLine from 0 to 2, two lines a page.
        assertEquals("two lines a page", 2, p.i("dialogLine"));
        p.key(5);
        // The second confirm ends the dialog and returns to play.
        assertEquals(11, p.state());
        assertEquals(0, p.i("score"));
        p.hold(4, 14);
        // A bone is worth 10 points.
        p.waitFor(() -> p.i("score") == 10, "a bone collected");
        Object bone = p.sprite(4);
        assertEquals("the first bone of the map", 128, n(bone, "x"));
        p.waitFor(() -> !(Boolean) Phone.get(bone, "active"), "the bone gone");
        assertEquals(2, p.i("lifeCount"));
    }

    @Test
    public void aTrapHoldsThePlayerUntilItsTimeIsUp() throws Exception {
        Phone p = Phone.inLevel(2);
        Object trap = find(p, 9);
        Object me = p.player();
        p.press(2);
        p.waitFor(() -> n(trap, "mode") == 2, "the trap closing");
        int y = n(me, "y");
        p.frames(10);
        // The y does not change over ten frames while the trap is closed.
        assertEquals("held", y, n(me, "y"));
        p.waitFor(() -> n(trap, "mode") == 1, "the trap opening after 3 s");
        p.frames(5);
        p.release(2);
        // Key 2 is held through the trap's opening, so the player moves on past y.
        assertTrue("walks on", n(me, "y") > y);
    }

    @Test
    public void thePairCrossesTheScreen() throws Exception {
        Phone p = Phone.inLevel(2);
        Object a = p.get("spawnerA");
        assertFalse((Boolean) Phone.get(a, "active"));
        // Sets frameTick to 255, and the wait below expects the pair to launch from there.
        p.set("frameTick", 255);
        p.waitFor(() -> (Boolean) Phone.get(a, "active"), "the pair launched");
        int from = n(a, "x") + p.i("scrollX");
        p.frames(5);
        int now = n(a, "x") + p.i("scrollX");
        // A start right of screen x 100 means it should move left; otherwise it should move right.
        assertTrue("it moves away from its side", from > 100 ? now < from : now > from);
        p.waitFor(() -> !(Boolean) Phone.get(a, "active"), "the pair gone off the other side");
    }

    @Test
    public void theMovingBlockShakesTheScreenAndStops() throws Exception {
        Phone p = Phone.inLevel(3);
        Object block = find(p, 12);
        p.paused("resetScrollTo", 5, 5, true);
        p.press(4);
        p.waitFor(() -> n(block, "mode") == 1, "the block moving");
        p.release(4);
        assertTrue(p.is("screenShake"));
        p.waitFor(() -> n(block, "mode") == 2, "the block stopped");
        assertFalse(p.is("screenShake"));
        // The block starts at x 96, and three 16-pixel tiles add 48.
        assertEquals("three tiles on", 96 + 48, n(block, "x"));
    }

    @Test
    public void rainFlashesOnLevel2AndSnowBlowsOnLevel4() throws Exception {
        Phone p = Phone.inLevel(2);
        assertTrue(p.get("rainImage") != null);
        // animTick is set to 120 so that a lightning flash comes within the wait.
        p.set("animTick", 120);
        p.waitFor(() -> p.pixel(88, 120) == 0xffffff, "a lightning flash");

        Phone q = Phone.inLevel(4);
        // Cloned because the field is the game's live array.
        int[] y = ((int[]) q.get("particleY")).clone();
        q.frames(5);
        assertTrue("the snow falls", ((int[]) q.get("particleY"))[0] != y[0]);
    }
}
