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
        assertEquals(100, game.cos.sinTable[0]);
        assertEquals(100, game.cos.cosTable[90]);
        assertEquals(-100, game.cos.sinTable[180]);
        assertEquals(-100, game.cos.cosTable[270]);
        for (int image : new int[] {17, 18, 19, 20, 21, 23}) {
            assertNotNull("image " + image, game.sp[image]);
        }
        assertTrue(game.inMenu);
        assertTrue(Phone.gameIn("showMenu"));
    }
}
