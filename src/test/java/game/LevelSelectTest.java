/*
 * Checks the level select. A new phone unlocks only level 1, so key 2 keeps the index at 0. After
 * key 42 is pressed five times at the main menu, key 56 climbs through five levels and stops at
 * index 4. The medals are read as gold pixels next to the first level's row.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void showsTheUnlockedLevelsOnlyAndReturns() throws Exception {
        Phone p = Phone.atMenu();
        p.key(5);
        p.waitFor(() -> p.state() == 110, "the level select");
        assertEquals(1, p.i("maxLevelUnlocked"));
        p.key(2);
        assertEquals("one level on a new phone", 0, p.i("menuIndex"));
        p.key(7);
        p.menuReady();
        for (int i = 0; i < 5; i++) {
            p.key(42);
        }
        p.key(5);
        p.waitFor(() -> p.state() == 110, "the level select");
        for (int i = 1; i <= 5; i++) {
            p.key(56);
            assertEquals(Math.min(i, 4), p.i("menuIndex"));
        }
        p.key(50);
        assertEquals(3, p.i("menuIndex"));
    }

    @Test
    public void medalsOfTheSavedScores() throws Exception {
        Phone p = Phone.atMenu();
        // a score of 90 on level 1, as loaded from the record store (ProgressTest covers the loading)
        ((int[]) p.get("levelScores"))[0] = 90;
        p.key(5);
        p.waitFor(() -> p.state() == 110, "the level select");
        int gold = 0xffd700;
        assertEquals("medal for 60", gold, p.pixel(93, 9));
        assertEquals("medal for 85", gold, p.pixel(96, 22));
        assertNotEquals("no medal for 100", gold, p.pixel(98, 36));
        assertNotEquals("no medal on level 2", gold, p.pixel(93, 50));
    }
}
