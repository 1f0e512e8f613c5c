/*
 * Pauses level 1 and checks the five pause items and the options icon's colour. Options, help,
 * about and the quit question's no each return to the pause (state 18). Continue returns to play
 * (state 11), and yes goes to the main menu.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    /**
     * Key 2 steps down until the item is selected, then key 5 opens it.
     */
    private static void choose(Phone p, int item, int state) {
        while (p.i("menuIndex") != item) {
            p.key(2);
        }
        p.key(5);
        p.waitFor(() -> p.state() == state, "state " + state);
    }

    @Test
    public void fiveItemsWithIconsEachReturningToThePause() throws Exception {
        Phone p = Phone.inLevel(1);
        p.pause();
        assertArrayEquals(new String[] {"Continuar", "Opciones", "Ayuda", "Acerca de", "Salir"}, (String[]) p.get("menuItems"));
        assertEquals("the options icon", 0x5050c8, p.pixel(32 + 51 + 2, 56 + 16 + 2));

        choose(p, 1, 104);
        p.key(7);
        assertEquals(18, p.state());
        choose(p, 2, 105);
        p.key(7);
        assertEquals(18, p.state());
        choose(p, 3, 106);
        p.key(7);
        assertEquals(18, p.state());
        p.waitFor(() -> ((String[]) p.get("menuItems")).length == 5, "the pause items");
        choose(p, 4, 107);
        p.key(7);
        assertEquals("no goes back to the pause", 18, p.state());
        p.waitFor(() -> ((String[]) p.get("menuItems")).length == 5, "the pause items");
        choose(p, 0, 11);

        p.pause();
        choose(p, 4, 107);
        p.key(6);
        p.waitFor(() -> p.state() == 101, "yes goes to the main menu");
    }
}
