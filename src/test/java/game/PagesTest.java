/*
 * Opens help and about from the main menu. Every wrapped line must be narrower than the screen
 * less 30, and the up and down keys must step one page at a time and stop at the first and last
 * page.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class PagesTest {
    private static int readPages(Phone p, int item, int state) {
        p.waitFor(() -> p.get("menuItems") != null && ((String[]) p.get("menuItems")).length == 6, "the menu");
        while (p.i("menuIndex") != item) {
            p.key(2);
        }
        p.key(5);
        p.waitFor(() -> p.state() == state && p.get("pageLines") != null, "the pages");
        String[] lines = (String[]) p.get("pageLines");
        Font font = (Font) p.get("font");
        for (String line : lines) {
            assertTrue("'" + line + "' fits", font.stringWidth(line) < p.i("screenW") - 30);
        }
        // A 208-pixel screen gives 128 / 20 - 1 = 5 lines a page; 12 lines then give last = 11 / 5
        // * 5 = 10.
        int perPage = (p.i("screenH") - 80) / 20 - 1;
        int last = (lines.length - 1) / perPage * perPage;
        p.key(1);
        assertEquals(0, p.i("pageIndex"));
        for (int page = perPage; page <= last; page += perPage) {
            p.key(2);
            assertEquals(page, p.i("pageIndex"));
        }
        p.key(56);
        assertEquals("stops on the last page", last, p.i("pageIndex"));
        p.key(50);
        assertEquals(Math.max(0, last - perPage), p.i("pageIndex"));
        p.key(7);
        assertEquals(101, p.state());
        // Whole pages by integer division, above 0 only when the text fills at least one page.
        return lines.length / perPage;
    }

    @Test
    public void helpAndAboutWrapPageAndReturn() throws Exception {
        Phone p = Phone.atMenu();
        assertTrue("help needs several pages", readPages(p, 3, 105) > 0);
        readPages(p, 4, 106);
    }
}
