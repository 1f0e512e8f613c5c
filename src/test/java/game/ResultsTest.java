package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ResultsTest {
    @Test
    public void theExitCountsTheScoreThenSavesAndUnlocksTheNextLevel() throws Exception {
        Phone p = Phone.inLevel(1);
        p.set("score", 100);
        p.paused("resetScrollTo", 20, 17, true);
        p.press(4);
        p.waitFor(() -> p.state() == 111, "the results");
        p.release(4);
        p.waitFor(() -> p.i("displayedScore") > 0, "the score counting");
        assertTrue(p.i("displayedScore") < 100);
        p.key(5);
        assertEquals("confirm skips the count", 100, p.i("displayedScore"));
        p.key(5);
        p.waitFor(() -> p.state() == 110, "the level select");
        assertEquals("level 2 chosen", 1, p.i("menuIndex"));
        assertEquals(2, p.i("maxLevelUnlocked"));
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("DOG", false);
        assertArrayEquals(new byte[] {2, 100, 0, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(176, 224);
        p.call("paint", screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 98, 36, 1, 1);
        assertEquals("the medal for 100", 0xffd700, rgb[0] & 0xffffff);
    }
}
