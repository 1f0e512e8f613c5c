/*
 * Checks level rules on the running game. On level 1 it covers the walkable tiles, labels and bone
 * spawns that the map gives, and how checkHits strikes an enemy, knocks it back and skips what it
 * misses. On level 2 it covers how a trap holds the player until an attack opens it.
 */
package game;

import static game.Phone.n;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelRulesTest {
    private static boolean walkable(Phone p, int x, int y) {
        // Tiles are indexed row by row in the 24-wide map, so (x, y) is y * 24 + x.
        return (Boolean) p.call("isWalkable", y * 24 + x);
    }

    @Test
    public void theMapGivesTilesLabelsAndItemSpawns() throws Exception {
        Phone p = Phone.inLevel(1);
        assertEquals(24, p.i("mapWidth"));
        assertEquals(20, p.i("mapHeight"));
        assertFalse("the border", walkable(p, 0, 5));
        assertFalse("the wall", walkable(p, 7, 6));
        assertTrue("the floor", walkable(p, 7, 5));
        assertArrayEquals(new String[] {"h1", "f1"}, (String[]) p.get("mapLabels"));
        // Label codes are tile indexes: h1 at (6, 3), f1 at (21, 17).
        assertArrayEquals(new int[] {3 * 24 + 6, 17 * 24 + 21}, (int[]) p.get("mapLabelCodes"));
        assertEquals(0, ((int[]) p.get("mapItemTypes")).length);
        int bones = 0;
        // Spawned sprites start at index 4; a type 2 one, touched in mode 0, makes Sprite.update
        // add 10 points, capped at 100.
        for (int i = 4; i < p.i("spriteCount"); i++) {
            Object s = p.sprite(i);
            if (n(s, "type") == 2) {
                assertEquals(6, n(s, "kind"));
                assertEquals(0, n(s, "x") % 16);
                bones++;
            }
        }
        assertEquals("ten bones of 10 points", 10, bones);
        assertEquals("the first spawn at (8, 3)", 8 * 16, n(p.sprite(4), "x"));
        assertEquals(3 * 16, n(p.sprite(4), "y"));
    }

    @Test
    public void checkHitsStrikesAnEnemyOnceAndSkipsWhatItMisses() throws Exception {
        Phone p = Phone.inLevel(1);
        Class<?> game = p.type("game.Game");
        p.pause();
        Object enemy = p.sprite(14);
        assertEquals(6, n(enemy, "type"));
        int x = n(enemy, "x"), y = n(enemy, "y");
        // A 12-wide rect from x - 12 ends exactly at the enemy's left edge and misses; from x - 11
        // it reaches one pixel in and hits.
        Phone.call(game, "checkHits", x - 12, y, 12, 12);
        assertEquals("a rect that only touches misses", 0, n(enemy, "mode"));
        // The enemy takes the player's facing, dir 2; in mode 5 Sprite.update moves it 4 pixels a
        // step that way and deactivates it after more than 6 updates.
        Phone.set(p.player(), "dir", (byte) 2);
        Phone.call(game, "checkHits", x - 11, y, 12, 12);
        assertEquals(5, n(enemy, "mode"));
        assertEquals("knocked the player's way", 2, n(enemy, "dir"));
        // Sprite 3 is the hit effect, set one pixel below the enemy's y.
        Object effect = p.sprite(3);
        assertTrue((Boolean) Phone.get(effect, "active"));
        assertEquals(y + 1, n(effect, "y"));
        // Hitting again with the player facing 4 leaves dir at 2, so an enemy already in mode 5
        // takes no second hit.
        Phone.set(p.player(), "dir", (byte) 4);
        Phone.call(game, "checkHits", x, y, 12, 12);
        assertEquals("a hit enemy is not hit again", 2, n(enemy, "dir"));
    }

    @Test
    public void aTrapClosesOnThePlayerInsideAndOpensForAnAttackForGood() throws Exception {
        Phone p = Phone.inLevel(2);
        Class<?> game = p.type("game.Game");
        p.pause();
        Object trap = p.sprite(14);
        Object me = p.player();
        assertEquals(9, n(trap, "type"));
        assertFalse("outside", (Boolean) Phone.call(game, "checkSpikeHit"));
        // Placing the player 4 pixels below the trap's top at its x puts it inside, so the next
        // check closes the trap to mode 2.
        Phone.set(me, "y", n(trap, "y") + 4);
        Phone.set(me, "x", n(trap, "x"));
        assertTrue((Boolean) Phone.call(game, "checkSpikeHit"));
        assertEquals("closed", 2, n(trap, "mode"));
        assertTrue("still held", (Boolean) Phone.call(game, "checkSpikeHit"));
        // Entering attack mode 2 while held opens the trap to mode 1; that check still returns
        // true, and the next one returns false.
        Phone.call(me, "setState", (byte) 2);
        assertTrue((Boolean) Phone.call(game, "checkSpikeHit"));
        assertEquals("the attack opens it", 1, n(trap, "mode"));
        assertFalse("an open trap holds no more", (Boolean) Phone.call(game, "checkSpikeHit"));
    }
}
