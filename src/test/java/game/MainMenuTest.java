/*
 * Checks the main menu's keys and its more-games item. The first test answers the sound question
 * and waits for the title bar to slide in, since keys do nothing before that. The second writes a
 * JAD with a URL_ECAP_GMG attribute, captures System.out and waits for that URL to be printed
 * after choosing item 1.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void titleBarSlidesInThenArrowsAndDigitsMoveSkippingMoreGames() throws Exception {
        Phone p = Phone.start();
        p.waitFor(() -> p.state() == 96, "the sound question");
        p.key(7);
        p.waitFor(() -> p.state() == 101, "the main menu");
        p.key(2);
        assertEquals("keys wait for the sliding bar", 0, p.i("menuIndex"));
        p.waitFor(() -> p.i("logoY") <= p.i("screenH") - 50, "the bar in place");
        // Pairs of key and expected index: 2, 4, 54 and 56 go down and 1, 3, 50 and 52 go up,
        // wrapping at both ends and skipping item 1 without the URL, so 0 goes down to 2 and 2
        // goes up to 0.
        int[][] moves = {{2, 2}, {56, 3}, {4, 4}, {54, 5}, {2, 0}, {1, 5}, {50, 4}, {3, 3}, {52, 2}, {1, 0}};
        for (int[] m : moves) {
            p.key(m[0]);
            assertEquals("after key " + m[0], m[1], p.i("menuIndex"));
        }
    }

    @Test
    public void moreGamesOpensTheDistributorsUrl() throws Exception {
        File jad = new File("target/dog-url.jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: DOG\nMIDlet-Vendor: DOG\nMIDlet-Version: 1.0\nMIDlet-1: DOG, , game.DOGMIDlet\n"
                    + "MIDlet-Jar-URL: dog.jar\nMIDlet-Jar-Size: " + new File(Phone.JAR).length() + "\n"
                    + "URL_ECAP_GMG: http://localhost:8080/juegos\n");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Phone p = Phone.start(jad.getAbsolutePath(), false);
            Phone.atMenu(p);
            p.key(2);
            assertEquals("more games is there", 1, p.i("menuIndex"));
            p.key(5);
            p.waitFor(() -> out.toString().contains("http://localhost:8080/juegos"), "the platform request");
        } finally {
            System.setOut(old);
        }
    }
}
