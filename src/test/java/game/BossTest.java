/*
 * Drives level 5's boss fight through the running game. Each bite takes one of the boss's three
 * hp, and at two hp an aim follows the player and strikes. The last hit sets the frame delay to
 * 200 for the slow fall, and the victory screen puts it back to 70. Helpers get past the dialogs,
 * pin the boss in place and bite from a fixed tile. The tests then check the credits and the saved
 * record, and that direct checkHits calls take one hp per attack and none once the boss has
 * fallen.
 */
package game;

import static game.Phone.n;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {
    /** Level 5 past its dialogs, with the boss made to stand at (176, 136) */
    private static Object bossLevel(Phone p) {
        // Key 5 answers each dialog (state 14) until play (state 11) reaches load phase 5.
        p.waitFor(() -> {
            if (p.state() == 14) {
                p.key(5);
            }
            return p.state() == 11 && p.i("loadPhase") == 5;
        }, "the fight after the dialogs");
        Object boss = p.sprite(4);
        assertEquals(13, n(boss, "type"));
        // With legs null, Sprite.update no longer calls stepSprite for this type 13 sprite, so the
        // boss stays where it is placed.
        Phone.set(boss, "legs", null);
        Phone.set(boss, "x", 176);
        Phone.set(boss, "y", 136);
        return boss;
    }

    /** The player put at tile (10, 9), facing the boss, bites once */
    private static void bite(Phone p) {
        p.pause();
        p.call("resetScrollTo", 10, 9, true);
        Phone.call(p.player(), "turn", 4);
        p.key(7);
        // Read before key 5, so the wait below compares against the hp from before the bite.
        int hp = p.i("bossHp");
        p.key(5);
        p.waitFor(() -> p.i("bossHp") < hp, "the boss hit");
        // Sprite.update sends the player from mode 2 back to 0 after more than 4 updates, so the
        // next bite starts a fresh attack.
        p.waitFor(() -> n(p.player(), "mode") != 2, "the bite over");
        assertEquals("one hp for one bite", hp - 1, p.i("bossHp"));
    }

    @Test
    public void theBossTakesAnHpABiteAimsAtTwoAndFallsInSlowMotion() throws Exception {
        Phone p = Phone.inLevel(5);
        p.waitFor(() -> p.state() == 14, "the first dialog");
        assertTrue(p.is("bossActive"));
        assertEquals("F: the portrait on the right", 0xf0dcc8, p.pixel(150, 140));
        p.key(5);
        p.waitFor(() -> p.state() == 14 && p.is("talkLeft"), "the second dialog");
        assertEquals("T: the portrait on the left", 0xf0dcc8, p.pixel(30, 140));
        Object boss = bossLevel(p);
        assertEquals("three hp marks", 0xdc143c, p.pixel(67, 194));

        bite(p);
        assertEquals(0xdc143c, p.pixel(52, 194));
        assertFalse("two marks left", p.pixel(67, 194) == 0xdc143c);
        // At 2 hp, Sprite.update lets the aim follow while timer & 63 is below 48, and at 63
        // strikes if the aim is near the player's centre; holding key 2 makes aimY grow past 150
        // as it follows.
        p.waitFor(() -> p.i("aimX") == 152 && p.i("aimY") == 144, "the aim on the player");
        p.hold(2, 5);
        p.waitFor(() -> p.i("aimY") > 150, "the aim following the player");
        // The strike calls hurtPlayer, which deactivates the player in mode 5; after more than 15
        // updates inactive the player's update takes one life, here from 2 to 1.
        p.waitFor(() -> p.i("lifeCount") == 1, "the aim striking the player below it");

        p.waitFor(() -> (Boolean) Phone.get(p.player(), "active"), "the respawn");
        bite(p);
        bite(p);
        // Once bossDefeated is set, the player's type 0 update enters mode 6, and after more than
        // 15 updates it sets frameDelay 70 and loads the victory.
        assertEquals("the slow motion", 200, p.i("frameDelay"));
        assertFalse((Boolean) Phone.get(boss, "active"));
        p.waitFor(() -> p.state() == 103, "the victory");
        assertEquals(70, p.i("frameDelay"));
    }

    @Test
    public void theCreditsRollAtNormalSpeedAndConfirmSavesTheScore() throws Exception {
        Phone p = Phone.inLevel(5);
        bossLevel(p);
        // The score of 40 shows up as the last byte of the saved record; bossHp forced to 1 lets
        // the second bite end the fight.
        p.set("score", 40);
        bite(p);
        p.set("bossHp", 1);
        bite(p);
        p.waitFor(() -> p.state() == 103 && p.get("pageLines") != null, "the victory");
        assertEquals(70, p.i("frameDelay"));
        p.waitFor(() -> p.i("frameTick") > 60, "the credits, faded in");
        int y = p.i("creditsY");
        p.frames(5);
        assertTrue("the credits roll", p.i("creditsY") < y);
        assertEquals("over the victory picture", 0xe6be3c, p.pixel(88, 40));
        p.key(5);
        p.waitFor(() -> p.state() == 101, "the main menu");
        assertEquals(40, ((int[]) p.get("levelScores"))[4]);
        // The first byte is followed by one score byte a level, so level 5's 40 lands last.
        assertArrayEquals(new byte[] {5, 0, 0, 0, 0, 40}, Phone.savedRecord());
        assertEquals("the menu at normal speed", 70, p.i("frameDelay"));
    }

    @Test
    public void anAttackTakesOneHpAndTheFallenBossNoMore() throws Exception {
        Phone p = Phone.inLevel(5);
        Object boss = bossLevel(p);
        p.pause();
        Class<?> game = p.type("game.Game");
        Object me = p.player();
        // Two checkHits calls per attack; the second leaves hp unchanged, so each pass proves one
        // hp per attack: 3 to 2, then 1, then 0.
        for (int hp = 2; hp >= 0; hp--) {
            Phone.call(me, "setState", (byte) 2);
            Phone.call(game, "checkHits", 180, 140, 4, 4);
            Phone.call(game, "checkHits", 180, 140, 4, 4);
            assertEquals(hp, p.i("bossHp"));
        }
        assertEquals(200, p.i("frameDelay"));
        assertTrue(p.is("bossDefeated"));
        assertFalse((Boolean) Phone.get(boss, "active"));
        // A fresh attack on the fallen boss still leaves hp at 0.
        Phone.call(me, "setState", (byte) 2);
        Phone.call(game, "checkHits", 180, 140, 4, 4);
        assertEquals("the fallen boss is hit no more", 0, p.i("bossHp"));
    }
}
