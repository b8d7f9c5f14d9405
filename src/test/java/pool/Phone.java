package pool;

import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts pool.MIDlet1 in MicroEmulator's headless mode, once per JVM, and plays it as a person
 * does: keys go to the running PoolCanvas, and the game's own fields are read back.
 */
final class Phone {
    static final int KEY_0 = 48, KEY_1 = 49, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, POUND = 35;

    static PoolCanvas game;
    static Thread gameThread;

    static synchronized PoolCanvas start() {
        if (game == null) {
            Thread host = new Thread(() -> Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "pool.MIDlet1"}));
            host.setDaemon(true);
            host.start();
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MIDlet1
                    && ((MIDlet1) MIDletBridge.getCurrentMIDlet()).canvas != null);
            game = ((MIDlet1) MIDletBridge.getCurrentMIDlet()).canvas;
            gameThread = game.runner;
            waitFor("the menu", () -> gameIn("showMenu"));
        }
        return game;
    }

    /** True while the game thread runs the named method of PoolCanvas. */
    static boolean gameIn(String method) {
        for (StackTraceElement e : gameThread.getStackTrace()) {
            if (e.getClassName().equals("pool.PoolCanvas") && e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 600000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; the game thread at "
                        + Arrays.toString(gameThread == null ? null : gameThread.getStackTrace()));
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses 1 or 4 in the menu once, and returns where the highlight went. */
    static int move(int key) {
        int from = game.menuPos;
        hold(key, "the highlight to move", () -> game.menuPos != from);
        return game.menuPos;
    }

    /** Moves the menu highlight to the entry at menuPos and chooses it with 0. */
    static void choose(int menuPos) {
        while (game.menuPos != menuPos) {
            move(KEY_4);
        }
        hold(KEY_0, "the choice", () -> gameIn("waitForKeysUp"));
    }

    /** From the menu or from play, a new game with the player to shoot. */
    static void newGame() {
        // # is read on the player's turn alone; until then the game may also end by itself
        waitFor("the player's turn", () -> game.inMenu || game.players[0].turn == 1 && game.waitingShot && !game.gameOver);
        if (!game.inMenu) {
            hold(POUND, "back to menu", () -> gameIn("waitKeyUp"));
        }
        waitFor("the menu", () -> gameIn("showMenu") && !gameIn("runGameLoop"));
        choose(0);
        waitFor("the table", () -> gameIn("runGameLoop"));
    }

    /**
     * Leaves the game thread on the keys screen, where it only waits for a key, so that a test
     * can work the canvas's rules on a table of its own. The table and pockets are loaded.
     */
    static PoolCanvas park() {
        start();
        choose(4000);
        waitFor("the keys screen", () -> gameIn("keyResponded"));
        game.loadTable();
        game.initPockets();
        return game;
    }

    /** On a parked game: the balls back in their rack and a new round's state. */
    static void rack() {
        for (int i = 0; i < 16; i++) {
            game.initBall(i);
        }
        game.resetRound();
    }

    /** Presses a key, holds it until the condition holds, then lets it go. */
    static void hold(int key, String what, BooleanSupplier until) {
        game.keyPressed(key);
        waitFor(what, until);
        game.keyReleased(key);
        waitFor("the key to be let go", () -> !gameIn("waitForKeysUp") && !gameIn("waitKeyUp"));
    }
}
