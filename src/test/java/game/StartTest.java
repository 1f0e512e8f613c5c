/*
 * Checks the start sequence: the logo, then the sound question, then the main menu, with the left
 * soft key turning the sound and music on and the right soft key leaving them off.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenSoundQuestionThenMenuWithMusic() throws Exception {
        Phone p = Phone.start();
        assertEquals("the logo first", 100, p.state());
        assertTrue(p.get("logoImage") != null);
        p.waitFor(() -> p.state() == 96 && p.get("pageLines") != null, "the sound question");
        assertEquals("¿Activar el sonido?", ((String[]) p.get("pageLines"))[0]);
        p.key(6);
        p.waitFor(() -> p.state() == 101, "the main menu");
        assertTrue(p.is("soundOn"));
        // 400 is the STARTED state of a Mobile Media API Player.
        assertEquals("the menu music plays", 400, p.musicState());
    }

    @Test
    public void rightSoftKeyLeavesTheSoundOff() throws Exception {
        Phone p = Phone.start();
        p.waitFor(() -> p.state() == 96, "the sound question");
        p.key(7);
        p.waitFor(() -> p.state() == 101, "the main menu");
        assertFalse(p.is("soundOn"));
        // The menu music's player is not in the STARTED state.
        assertTrue(p.musicState() != 400);
    }
}
