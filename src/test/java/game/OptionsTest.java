/*
 * Checks the options screen. Keys 3 and 4 turn sound off and on, OK (key 6) keeps the choice and
 * sets the music to match, and back (key 7) restores the value from before the screen opened.
 * Music state 400, the MMAPI Player STARTED state, marks the music playing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void okKeepsTheChoiceAndBackRestoresIt() throws Exception {
        Phone p = Phone.atMenu();
        p.key(2);
        p.key(5);
        p.waitFor(() -> p.state() == 104 && p.get("menuItems") != null, "the options");
        assertEquals("Sonido", ((String[]) p.get("menuItems"))[0]);
        p.key(3);
        assertFalse(p.is("soundOn"));
        p.key(4);
        assertTrue(p.is("soundOn"));
        p.key(52);
        p.key(6);
        assertEquals(101, p.state());
        assertFalse("OK keeps sound off", p.is("soundOn"));
        assertTrue("and stops the music", p.musicState() != 400);

        p.waitFor(() -> p.get("menuItems") != null && ((String[]) p.get("menuItems")).length == 6, "the menu");
        p.key(5);
        p.key(54);
        assertTrue(p.is("soundOn"));
        p.key(7);
        assertEquals(101, p.state());
        assertFalse("back restores sound off", p.is("soundOn"));

        p.key(5);
        p.key(4);
        p.key(6);
        assertTrue(p.is("soundOn"));
        assertEquals("OK with sound on starts the music", 400, p.musicState());
    }
}
