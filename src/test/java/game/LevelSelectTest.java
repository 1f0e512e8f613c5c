package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelSelectTest {
    private static int pixel(Phone p, int x, int y) {
        Image screen = Image.createImage(p.i("scratchW"), p.i("scratchH"));
        p.call("paint", screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void showsTheUnlockedLevelsOnlyAndReturns() throws Exception {
        Phone p = Phone.atMenu();
        p.key(5);
        p.waitFor(() -> p.state() == 110, "the level select");
        assertEquals(1, p.i("maxLevelUnlocked"));
        p.key(2);
        assertEquals("one level on a new phone", 0, p.i("menuIndex"));
        p.key(7);
        p.waitFor(() -> p.state() == 101 && p.i("logoY") <= p.i("scratchH") - 50, "the main menu");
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
        ((int[]) p.get("levelScores"))[0] = 90;
        p.call("saveProgress");
        Phone again = Phone.start(Phone.JAR, true);
        again.waitFor(() -> again.state() == 96, "the sound question");
        again.key(6);
        again.waitFor(() -> again.state() == 101 && again.i("logoY") <= again.i("scratchH") - 50, "the main menu");
        again.key(5);
        again.waitFor(() -> again.state() == 110, "the level select");
        int gold = 0xffd700;
        assertEquals("medal for 60", gold, pixel(again, 93, 9));
        assertEquals("medal for 85", gold, pixel(again, 96, 22));
        assertNotEquals("no medal for 100", gold, pixel(again, 98, 36));
        assertNotEquals("no medal on level 2", gold, pixel(again, 93, 50));
    }
}
