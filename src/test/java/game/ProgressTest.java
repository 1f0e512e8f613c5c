/*
 * Checks that the first start writes a default progress record, that saveProgress writes changed
 * values, and that a restart which keeps the record stores reads them back.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void createdAtFirstStartSavedAndReadAtTheNext() throws Exception {
        Phone p = Phone.start();
        p.waitFor(() -> p.state() == 96, "the sound question");
        // Byte 0 holds the highest unlocked level, and the next five bytes hold one score for each
        // level.
        assertArrayEquals("one level, no scores", new byte[] {1, 0, 0, 0, 0, 0}, Phone.savedRecord());

        p.set("maxLevelUnlocked", 3);
        ((int[]) p.get("levelScores"))[1] = 85;
        p.call("saveProgress");
        assertArrayEquals(new byte[] {3, 0, 85, 0, 0, 0}, Phone.savedRecord());

        // Passing true keeps the record stores, so the new run reads the saved record.
        Phone again = Phone.start(Phone.JAR, true);
        again.waitFor(() -> again.state() == 96, "the sound question");
        assertEquals(3, again.i("maxLevelUnlocked"));
        assertArrayEquals(new int[] {0, 85, 0, 0, 0}, (int[]) again.get("levelScores"));
    }
}
