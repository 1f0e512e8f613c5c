/*
 * Walks the exit from the main menu: key 1 wraps the index from 0 to the last item, 5, and key 5
 * opens the question (state 107). No (key 7) returns to the menu, and yes (press 6) ends the
 * MIDlet, after which the state reads -1.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
        Phone p = Phone.atMenu();
        p.key(1);
        assertEquals(5, p.i("menuIndex"));
        p.key(5);
        p.waitFor(() -> p.state() == 107 && p.get("pageLines") != null, "the question");
        assertEquals("¿Salir del juego?", ((String[]) p.get("pageLines"))[0]);
        p.key(7);
        p.menuReady();
        p.key(3);
        p.key(5);
        p.waitFor(() -> p.state() == 107, "the question");
        p.press(6);
        p.waitFor(() -> MIDletBridge.getCurrentMIDlet() != p.midlet, "the MIDlet ended");
        assertEquals(-1, p.state());
    }
}
