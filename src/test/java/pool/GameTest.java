package pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Games played through the running MIDlet, as a player does. */
public class GameTest {
    static PoolCanvas game;

    @BeforeClass
    public static void startMidlet() {
        game = Phone.start();
    }

    /** From the opening spot, a soft shot straight down hits only the bottom cushion. */
    private static void missDown() {
        Phone.hold(Phone.KEY_4, "the aim at the bottom", () -> game.cue.height == 208);
        Phone.hold(Phone.KEY_7, "the cue to charge", () -> game.cue.color > 0);
    }

    private static boolean[] pocketed() {
        boolean[] pocketed = new boolean[16];
        for (int i = 0; i < 16; i++) {
            pocketed[i] = game.obj[i].pocketed;
        }
        return pocketed;
    }

    @Test
    public void aMissHandsTheTurnToThePhoneWhichThinksAndFires() {
        // the first game of a session may see the phone's first, unsimulated shot; the second
        // game's phone simulates
        for (int round = 0; round < 2; round++) {
            Phone.newGame();
            missDown();
            Phone.waitFor("the miss to be judged", () -> Phone.gameIn("showFoulMessage"));
            boolean[] before = pocketed();
            Phone.waitFor("the phone's shot", () -> game.canaglialesta);
            assertArrayEquals(before, pocketed());
            assertTrue(game.obj[0].speed > 0);
            assertEquals(1, game.drivers[1].count);
            assertFalse(game.drivers[1].dirty);
        }
    }
}
