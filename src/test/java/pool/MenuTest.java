/*
 * Checks the start-up and the menu of the one MIDlet that Phone starts per JVM, by pressing keys
 * on the live canvas and reading its fields. One test loads a trig table directly instead. Menu
 * entries are addressed by menuPos, a multiple of 2000 from 0 to 6000: 0 starts a game, 2000
 * changes difficulty, 4000 shows the keys and 6000 exits.
 */
package pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static PoolCanvas game;

    @BeforeClass
    public static void startMidlet() {
        game = Phone.start();
    }

    @Test
    public void startLoadsTheTrigTableAndHudAndShowsTheMenu() {
        // Entries are whole numbers scaled so ±100 stands for ±1, indexed by degree; sinTable
        // peaks at index 0 and cosTable at 90.
        assertEquals(100, game.trig.sinTable[0]);
        assertEquals(100, game.trig.cosTable[90]);
        assertEquals(-100, game.trig.sinTable[180]);
        assertEquals(-100, game.trig.cosTable[270]);
        // Each of these indexes holds a loaded image once start-up ends.
        for (int image : new int[] {17, 18, 19, 20, 21, 23}) {
            assertNotNull("image " + image, game.sp[image]);
        }
        assertTrue(game.inMenu);
        assertTrue(Phone.gameIn("showMenu"));
    }

    /**
     * The timeout turns an endless read of a file that has no closing # into a failure instead of
     * a hang.
     */
    @Test(timeout = 10000)
    public void aTrigTableWithoutItsClosingHashIsReadToTheEnd() {
        TrigTable table = new TrigTable();
        table.loadTable("/effect/unterminated.txt");
        // These are the values read from that resource file at cosTable[1] and sinTable[2].
        assertEquals(2, table.cosTable[1]);
        assertEquals(100, table.sinTable[2]);
    }

    @Test
    public void oneAndFourMoveTheHighlightWrappingAtBothEnds() {
        // Steps down to 4000 first, wherever earlier tests left the highlight.
        while (game.menuPos != 4000) {
            Phone.move(Phone.KEY_4);
        }
        // KEY_4 goes down by 2000 and wraps from 6000 to 0; KEY_1 goes up and wraps from 0 to
        // 6000.
        assertEquals(6000, Phone.move(Phone.KEY_4));
        assertEquals(0, Phone.move(Phone.KEY_4));
        assertEquals(6000, Phone.move(Phone.KEY_1));
        assertEquals(4000, Phone.move(Phone.KEY_1));
    }

    @Test
    public void choosingDifficultyCyclesOneTwoThree() {
        // Assumes difficulty 1 at the start, which CpuTest restores after changing it.
        assertEquals(1, game.difficulty);
        for (int expected : new int[] {2, 3, 1}) {
            int from = game.difficulty;
            Phone.choose(2000);
            // The new value appears on the game thread's time, so the test polls for it before
            // comparing.
            Phone.waitFor("the difficulty to change", () -> game.difficulty != from);
            assertEquals(expected, game.difficulty);
        }
    }

    @Test
    public void keysShowsTheControlsUntilTheNextKey() {
        Phone.choose(4000);
        Phone.waitFor("the control list", () -> Phone.gameIn("keyResponded"));
        // Any key leaves the list. The key is held until the game clears its keyStates entry,
        // which shows the game took it.
        Phone.hold(Phone.KEY_1, "the key to be taken", () -> !game.keyStates[Phone.KEY_1]);
        Phone.waitFor("the menu", () -> Phone.gameIn("waitMe"));
        assertTrue(game.inMenu);
        // Back in waitMe, the highlight is still on the keys entry.
        assertEquals(4000, game.menuPos);
    }
}
