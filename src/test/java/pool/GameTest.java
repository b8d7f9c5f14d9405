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
        Phone.hold(Phone.KEY_7, "the game to take the charge", () -> !game.waitingShot);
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
        // round 0 plays the phone's first shot of a game, unsimulated; round 1 sets the phone as
        // after that shot, and it simulates
        for (int round = 0; round < 2; round++) {
            Phone.newGame();
            game.drivers[1].dirty = round == 0;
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

    @Test
    public void playNowRacksTheBallsAndThePlayerShootsFirst() {
        Phone.newGame();
        for (int i = 0; i < 16; i++) {
            assertFalse(game.obj[i].pocketed);
        }
        assertEquals(6600, game.obj[1].maxx);
        assertEquals(3600, game.obj[1].maxy);
        assertEquals(9000, game.obj[15].maxx);
        assertEquals(7600, game.obj[15].maxy);
        assertEquals(16600, game.obj[0].maxy);
        assertEquals(14900, game.cutoff[5].minX);
        assertEquals(1, game.drivers[0].count);
        assertEquals(0, game.djGuidaVecchio);
    }

    @Test
    public void aimKeysMoveTheAimPointFivePixelsInsideTheTable() {
        Phone.newGame();
        int x = game.cue.width;
        Phone.hold(Phone.KEY_5, "the aim to move left", () -> game.cue.width < x);
        assertEquals(0, (x - game.cue.width) % 5);
        Phone.hold(Phone.KEY_1, "the aim at the top", () -> game.cue.height == 0);
        Phone.hold(Phone.KEY_6, "the aim at the right", () -> game.cue.width == 176);
    }

    @Test
    public void sevenChargesAndItsReleaseBreaksTheRack() {
        Phone.newGame();
        int[] x = new int[16];
        int[] y = new int[16];
        for (int i = 1; i < 16; i++) {
            x[i] = game.obj[i].maxx;
            y[i] = game.obj[i].maxy;
        }
        Phone.hold(Phone.KEY_7, "a full charge", () -> game.cue.color == 105);
        Phone.waitFor("the cue ball to run", () -> game.obj[0].speed > 0);
        Phone.waitFor("the first contact", () -> game.firstHit != -1);
        Phone.waitFor("the balls to stop", () -> game.allBallsStopped());
        int moved = 0;
        for (int i = 1; i < 16; i++) {
            RealPocket ball = game.obj[i];
            // inside the cushions, or in a middle pocket's mouth
            assertTrue("ball " + i, ball.pocketed
                    || ball.maxx >= 3000 && ball.maxx <= 14600 && ball.maxy >= 2000 && ball.maxy <= 18900);
            if (ball.maxx != x[i] || ball.maxy != y[i]) {
                moved++;
            }
        }
        assertTrue(moved > 5);
    }

    @Test
    public void aMissChangesTheTurn() {
        Phone.newGame();
        missDown();
        Phone.waitFor("the miss to be judged", () -> Phone.gameIn("showFoulMessage"));
        assertEquals(-1, game.pocketedBall);
        assertFalse(game.ownBallHit);
        Phone.waitFor("the phone's turn", () -> game.drivers[1].count == 1);
        assertEquals(0, game.drivers[0].count);
    }

    /** Waits for the game to end, checks who won, and that the message held before the menu. */
    private static void endsWith(int winner) {
        Phone.waitFor("the game to end", () -> game.gameOver && game.chivince != -1);
        long end = System.currentTimeMillis();
        assertEquals(winner, game.chivince);
        Phone.waitFor("the menu", () -> game.inMenu);
        assertTrue(System.currentTimeMillis() - end > 3000);
    }

    @Test
    public void pocketingTheEightOnTheEightWins() {
        Phone.newGame();
        game.drivers[0].index = 0;
        game.drivers[1].index = 1;
        for (int i = 1; i < 8; i++) {
            game.obj[i].pocketed = true;
        }
        Phone.waitFor("the player on the eight", () -> game.onEightBall);
        // the cue ball left of the aim point, the 8 on the line to the right middle pocket
        place(0, 6000, 10400);
        place(8, 11000, 10400);
        Phone.hold(Phone.KEY_7, "the cue to charge", () -> game.cue.color >= 35);
        endsWith(0);
    }

    /** Puts a ball at rest at a spot, until the game thread's own frame keeps it there. */
    private static void place(int ball, int x, int y) {
        Phone.waitFor("the ball in its place", () -> {
            game.obj[ball].maxx = x;
            game.obj[ball].maxy = y;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return game.obj[ball].maxx == x && game.obj[ball].maxy == y;
        });
    }

    @Test
    public void poundGoesBackToTheMenuHoldingItsMessageEveryTime() {
        for (int round = 0; round < 2; round++) {
            Phone.newGame();
            Phone.hold(Phone.POUND, "back to menu", () -> Phone.gameIn("waitKeyUp"));
            endsWith(3);
        }
        Phone.newGame();
        assertEquals(6600, game.obj[1].maxx);
        assertEquals(1, game.drivers[0].count);
    }
}
