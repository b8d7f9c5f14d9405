package pool;

import static org.junit.Assert.fail;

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
                    && ((MIDlet1) MIDletBridge.getCurrentMIDlet()).form != null);
            game = ((MIDlet1) MIDletBridge.getCurrentMIDlet()).form;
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
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses a key, holds it until the condition holds, then lets it go. */
    static void hold(int key, String what, BooleanSupplier until) {
        game.keyPressed(key);
        waitFor(what, until);
        game.keyReleased(key);
    }
}
