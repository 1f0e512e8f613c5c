/*
 * Calls the script, text and data helpers by name on unnamed.GameScreen and game.Game of one phone
 * started once for the class. It checks the tilde-split fields after a command letter and the word
 * wrap to a pixel width. It also checks the decompressor with its ring buffer and flag bits, and
 * the header that decides whether data is unpacked. Last, it checks that a map and the player's
 * sprite set load whole from the jar.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataRulesTest {
    private static Phone p;
    private static Class<?> screen;

    /**
     * The phone is shared by every test, which is why the wrap test puts scriptFolder back to sp/
     * in a finally.
     */
    @BeforeClass
    public static void start() throws Exception {
        p = Phone.start();
        screen = p.type("unnamed.GameScreen");
    }

    private static String field(String line, int n) {
        return (String) Phone.call(screen, "getTagValue", line, n);
    }

    private static String[] wrap(String s, int width) {
        return (String[]) Phone.call(screen, "wrapText", s, width);
    }

    @Test
    public void fieldsFollowTheCommandLetterSplitOnTilde() {
        // Fields count from 1 after the letter; one past the last field gives an empty string and
        // the next gives null.
        assertEquals("/1", field("D/1~/1.png", 1));
        assertEquals("/1.png", field("D/1~/1.png", 2));
        assertEquals("one past the last field is empty", "", field("D/1~/1.png", 3));
        assertNull(field("D/1~/1.png", 4));
        assertEquals("the text after the letter is trimmed", "Jugar", field("A  Jugar~Salir", 1));
        // Field 2 keeps its leading space, unlike the trimmed field 1.
        assertEquals(" x", field("Ha~ x", 2));
        assertEquals(6, Phone.call(p.game, "getTagInt", "A6~Jugar", 1));
        // getTagInt gives 0 where the field is not a number.
        assertEquals("not a number", 0, Phone.call(p.game, "getTagInt", "Ax~Jugar", 1));
        // getTagFlag reads T as true and F as false.
        assertTrue((Boolean) Phone.call(p.game, "getTagFlag", "Hhola~T", 2));
        assertFalse((Boolean) Phone.call(p.game, "getTagFlag", "Hhola~F", 2));
    }

    @Test
    public void wrapBreaksAtBackslashNAndBeforeTheWidthAtASpace() {
        // The break marker is a literal backslash followed by n, not a newline character.
        assertArrayEquals(new String[] {"uno dos", "tres"}, wrap("uno dos\\ntres", 170));
        assertArrayEquals("two breaks leave an empty line", new String[] {"a", "", "b"}, wrap("a\\n\\nb", 170));
        String text = "el perro busca huesos en el jardin y en el bosque cada dia";
        String[] lines = wrap(text, 100);
        Font font = (Font) p.get("font");
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            // At width 100 each line must stay under 90 pixels, a margin of 10.
            assertTrue("'" + line + "' is narrower than the width less 10", font.stringWidth(line) < 90);
            assertFalse("no hyphen", line.endsWith("-"));
            joined.append(line.trim()).append(' ');
        }
        assertTrue(lines.length > 1);
        // Rejoining the trimmed lines with single spaces gives back the text, so breaks fall only
        // at spaces and lose nothing else.
        assertEquals("lines break at a space, no letter lost", text, joined.toString().trim());
        // Under scriptFolder en/, an empty text still gives one empty line and the marker still
        // splits.
        p.set("scriptFolder", "en/");
        try {
            assertArrayEquals("another script: an empty text is one empty line", new String[] {""}, wrap("", 170));
            assertArrayEquals(new String[] {"a", "b"}, wrap("a\\nb", 170));
        } finally {
            p.set("scriptFolder", "sp/");
        }
    }

    /**
     * Ints are cast to bytes, so values above 127 such as 0xEE can be written plainly.
     */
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
        // Flag 0x07 sets bits 0 to 2, so the next three items are literal bytes.
        assertArrayEquals("literals, flag bits low first", "abc".getBytes(), decompress(0x07, 'a', 'b', 'c'));
        // Bit 3 of 0x07 is clear, so 0xEE 0xF0 is a match: 0xEE with the high nibble of 0xF0 gives
        // position 0xFEE, and its low nibble 0 plus 3 gives length 3, copying the 'abc' just
        // written there.
        assertArrayEquals("a match copies from the ring position 0xFEE on, 3 bytes at least",
                "abcabc".getBytes(), decompress(0x07, 'a', 'b', 'c', 0xEE, 0xF0));
        // Flag 0x00 makes the first item a match; 0x00 0x01 gives position 0 and length 1 + 3 = 4
        // of a ring that starts zeroed, so four zero bytes.
        assertArrayEquals("the ring starts zeroed", new byte[] {0, 0, 0, 0}, decompress(0x00, 0x00, 0x01));
    }

    @Test
    public void onlyAnSlhBangHeaderIsDecompressed() {
        // Only the header 'slh!' unpacks; with 'slh.' unpack returns the very same array, as
        // assertSame checks.
        byte[] stored = {'s', 'l', 'h', '.', 1, 2};
        assertSame(stored, Phone.call(screen, "unpack", (Object) stored));
        // After the 4-byte header the stream follows; flag 0x03 makes 'x' and 'y' literals.
        byte[] packed = {'s', 'l', 'h', '!', 0x03, 'x', 'y'};
        assertArrayEquals("xy".getBytes(), (byte[]) Phone.call(screen, "unpack", (Object) packed));
    }

    @Test
    public void mapsAndSpriteSetsComeWholeFromTheJar() {
        byte[] map = (byte[]) Phone.call(screen, "loadCompressed", "/map/1");
        int w = map[0], h = map[1];
        assertEquals(24, w);
        assertEquals(20, h);
        assertEquals("a wall in the corner", -1, map[2]);
        // The two size bytes are followed by two bytes a tile, so 2 + 2 * 24 * 20 = 962 is where
        // the bytes after the tiles begin; both zero mean no transforms.
        int end = 2 + 2 * w * h;
        assertEquals("no transforms", 0, map[end] | map[end + 1]);
        Object set = Phone.call(p.type("game.Game"), "getCachedFile", "/spr/0");
        // Modes 0 to 3 with four directions give Sprite.setState's 16 poses, indexed mode * 4 +
        // dir - 1; the message names the other two.
        assertEquals("the player has a pose a mode and direction, the run and the defeat", 18,
                ((Object[]) Phone.get(set, "poses")).length);
    }
}
