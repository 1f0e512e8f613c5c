package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompressedFileTest {
    private static Phone p;
    private static Class<?> screen;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.start();
        screen = p.type("unnamed.GameScreen");
    }

    private static byte[] decompress(int... stream) {
        byte[] in = new byte[stream.length];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) stream[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Phone.call(screen, "decompress", new ByteArrayInputStream(in), out, 0);
        return out.toByteArray();
    }

    @Test
    public void literalsAndMatchesIntoTheRing() {
        assertArrayEquals("literals, flag bits low first", "abc".getBytes(), decompress(0x07, 'a', 'b', 'c'));
        assertArrayEquals("a match copies from the ring position 0xFEE on, 3 bytes at least",
                "abcabc".getBytes(), decompress(0x07, 'a', 'b', 'c', 0xEE, 0xF0));
        assertArrayEquals("the ring starts zeroed", new byte[] {0, 0, 0, 0}, decompress(0x00, 0x00, 0x01));
    }

    @Test
    public void onlyAnSlhBangHeaderIsDecompressed() {
        byte[] stored = {'s', 'l', 'h', '.', 1, 2};
        assertSame(stored, Phone.call(screen, "decompress2", (Object) stored));
        byte[] packed = {'s', 'l', 'h', '!', 0x03, 'x', 'y'};
        assertArrayEquals("xy".getBytes(), (byte[]) Phone.call(screen, "decompress2", (Object) packed));
    }

    @Test
    public void mapsAndSpriteSetsComeWholeFromTheJar() {
        byte[] map = (byte[]) Phone.call(screen, "loadCompressed", "/map/1");
        int w = map[0], h = map[1];
        assertEquals(24, w);
        assertEquals(20, h);
        assertEquals("a wall in the corner", -1, map[2]);
        int end = 2 + 2 * w * h;
        assertEquals("no transforms", 0, map[end] | map[end + 1]);
        Object set = Phone.call(p.type("game.Game"), "getCachedFile", "/spr/0");
        assertEquals("the player has a pose a mode and direction, the run and the defeat", 18,
                ((Object[]) Phone.get(set, "poses")).length);
    }
}
