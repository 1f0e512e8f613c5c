package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    private static int musicState(Phone p) {
        return (Integer) Phone.call(Phone.get(p.get("music"), "playerAm"), "getState");
    }

    @Test
    public void okKeepsTheChoiceAndBackRestoresIt() throws Exception {
        Phone p = Phone.atMenu();
        p.key(2);
        p.key(5);
        p.waitFor(() -> p.state() == 104 && p.get("menuItems") != null, "the options");
        assertEquals("Sonido", ((String[]) p.get("menuItems"))[0]);
        p.key(4);
        assertTrue(p.is("soundOn"));
        p.key(3);
        assertFalse(p.is("soundOn"));
        p.key(54);
        p.key(6);
        assertEquals(101, p.state());
        assertTrue("OK keeps sound on", p.is("soundOn"));
        assertEquals("and starts the music", 400, musicState(p));

        p.waitFor(() -> p.get("menuItems") != null && ((String[]) p.get("menuItems")).length == 6, "the menu");
        p.key(5);
        p.key(52);
        assertFalse(p.is("soundOn"));
        p.key(7);
        assertEquals(101, p.state());
        assertTrue("back restores sound on", p.is("soundOn"));

        p.key(5);
        p.key(3);
        p.key(6);
        assertFalse(p.is("soundOn"));
        assertTrue("OK with sound off stops the music", musicState(p) != 400);
    }
}
