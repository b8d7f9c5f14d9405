package pool;

import org.junit.Before;
import org.junit.BeforeClass;

/** Tests on the running canvas while its thread waits on the keys screen, each from a new rack. */
abstract class ParkedGame {
    static PoolCanvas game;

    @BeforeClass
    public static void parkTheGame() {
        game = Phone.park();
    }

    @Before
    public void newRack() {
        Phone.rack();
    }
}
