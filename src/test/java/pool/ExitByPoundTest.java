package pool;

import org.junit.Test;

/** A JVM of its own, as the MIDlet ends. */
public class ExitByPoundTest {
    @Test
    public void poundInTheMenuEndsTheMidlet() {
        ExitTest.exitsBy(() -> Phone.hold(Phone.POUND, "the exit", () -> Phone.gameIn("waitKeyUp")));
    }
}
