package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LivesTest {
    /** Puts the player in the path of level 1's enemy and waits for the respawn or the game over */
    private static void dieOnce(Phone p, int livesBefore) {
        p.paused("resetScrollTo", 12, 9, true);
        p.waitFor(() -> p.state() == 102 || p.i("lifeCount") < livesBefore && !p.is("levelReady")
                && (Boolean) Phone.get(p.player(), "active"), "the enemy's touch");
    }

    private static int overCentre(Phone p) {
        Image screen = Image.createImage(176, 224);
        p.call("paint", screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 88, 112, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void anEnemyTakesALifeThenGameOverSavesTheBestScore() throws Exception {
        Phone p = Phone.inLevel(1);
        Object me = p.player();
        dieOnce(p, 2);
        assertEquals(1, p.i("lifeCount"));
        assertEquals("back at the level's start", 48, Phone.get(me, "x"));
        assertEquals(48, Phone.get(me, "y"));
        assertEquals(0, ((Number) Phone.get(me, "mode")).intValue());
        assertEquals(0, p.i("scrollX"));

        dieOnce(p, 1);
        p.set("score", 30);
        dieOnce(p, 0);
        p.waitFor(() -> p.state() == 102, "the game over");
        assertEquals(-1, p.i("lifeCount"));
        assertEquals("the game over music", 400, p.musicState());
        assertTrue("fading in from black", overCentre(p) < 0x404040);
        p.waitFor(() -> overCentre(p) == 0xb41e1e, "the picture faded in");
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("DOG", false);
        assertArrayEquals(new byte[] {1, 30, 0, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();

        p.key(5);
        p.waitFor(() -> p.state() == 101, "the main menu");
    }
}
