package pool;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    /** Ends the MIDlet from the menu by the given means, and sees it go. */
    static void exitsBy(Runnable means) {
        PoolCanvas game = Phone.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        means.run();
        Phone.waitFor("the game thread to end", () -> !Phone.gameThread.isAlive());
        assertNull(game.runner);
        assertNull(game.keyStates);
        Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void choosingExitEndsTheMidlet() {
        exitsBy(() -> Phone.choose(6000));
    }
}
