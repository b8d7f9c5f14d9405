/*
 * Plays whole turns through the one MIDlet that Phone starts. Keys are pressed and released on the
 * live canvas while the test thread polls the game's fields and the game thread's stack until each
 * expected step arrives. Every test begins with Phone.newGame, which goes back to the menu if
 * needed and racks a fresh table with the player to shoot. Helpers take a miss, snapshot the
 * pocketed flags, wait out a game's end and pin a ball in place while the game thread keeps
 * running.
 */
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
        // KEY_4 is held until the aim point sits at y 208.
        Phone.hold(Phone.KEY_4, "the aim at the bottom", () -> game.cue.y == 208);
        // The key is let go as soon as waitingShot drops, so the charge stops building.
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
            // Round 0 keeps firstShot set so the phone takes its opening-shot path, and round 1
            // clears it.
            game.players[1].firstShot = round == 0;
            missDown();
            // showFoulMessage on the game thread's stack means the shot has been judged and the
            // turn is about to pass.
            Phone.waitFor("the miss to be judged", () -> Phone.gameIn("showFoulMessage"));
            boolean[] before = pocketed();
            Phone.waitFor("the phone's shot", () -> game.cpuFired);
            // Whatever the phone tries while thinking, the real table's pocketed flags are
            // unchanged when it fires.
            assertArrayEquals(before, pocketed());
            assertTrue(game.obj[0].speed > 0);
            assertEquals(1, game.players[1].turn);
            // firstShot is cleared once the phone has shot, in both rounds.
            assertFalse(game.players[1].firstShot);
        }
    }

    @Test
    public void playNowRacksTheBallsAndThePlayerShootsFirst() {
        Phone.newGame();
        for (int i = 0; i < 16; i++) {
            assertFalse(game.obj[i].pocketed);
        }
        // The opening spots in the game's units: ball 1 at (6600, 3600), ball 15 at (9000, 7600),
        // the cue ball on y 16600, and pocket 5 at x 14900.
        assertEquals(6600, game.obj[1].x);
        assertEquals(3600, game.obj[1].y);
        assertEquals(9000, game.obj[15].x);
        assertEquals(7600, game.obj[15].y);
        assertEquals(16600, game.obj[0].y);
        assertEquals(14900, game.pockets[5].x);
        assertEquals(1, game.players[0].turn);
        assertEquals(0, game.shooter);
    }

    @Test
    public void aimKeysMoveTheAimPointFivePixelsInsideTheTable() {
        Phone.newGame();
        int x = game.cue.x;
        Phone.hold(Phone.KEY_5, "the aim to move left", () -> game.cue.x < x);
        // The aim may move several steps while the key is held, so only the step size is checked:
        // a move of 15 leaves remainder 0.
        assertEquals(0, (x - game.cue.x) % 5);
        // Holding past the edges stops at y 0 and x 176, the aim's top and right limits.
        Phone.hold(Phone.KEY_1, "the aim at the top", () -> game.cue.y == 0);
        Phone.hold(Phone.KEY_6, "the aim at the right", () -> game.cue.x == 176);
    }

    @Test
    public void sevenChargesAndItsReleaseBreaksTheRack() {
        Phone.newGame();
        int[] x = new int[16];
        int[] y = new int[16];
        for (int i = 1; i < 16; i++) {
            x[i] = game.obj[i].x;
            y[i] = game.obj[i].y;
        }
        // Power 105 is the full charge, and letting the key go at that value fires the break.
        Phone.hold(Phone.KEY_7, "a full charge", () -> game.cue.power == 105);
        Phone.waitFor("the cue ball to run", () -> game.obj[0].speed > 0);
        // firstHit stays -1 until the cue ball touches a ball.
        Phone.waitFor("the first contact", () -> game.firstHit != -1);
        Phone.waitFor("the balls to stop", () -> game.allBallsStopped());
        int moved = 0;
        for (int i = 1; i < 16; i++) {
            RealPocket ball = game.obj[i];
            // inside the cushions, or in a middle pocket's mouth
            assertTrue("ball " + i, ball.pocketed
                    || ball.x >= 3000 && ball.x <= 14600 && ball.y >= 2000 && ball.y <= 18900);
            // Counts the balls whose spot changed; more than five moved shows that the break
            // spread the rack.
            if (ball.x != x[i] || ball.y != y[i]) {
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
        // No ball pocketed and no own ball hit make the shot a miss.
        assertEquals(-1, game.pocketedBall);
        assertFalse(game.ownBallHit);
        // The turns swap: the phone takes 1 and the player drops to 0.
        Phone.waitFor("the phone's turn", () -> game.players[1].turn == 1);
        assertEquals(0, game.players[0].turn);
    }

    /** Waits for the game to end, checks who won, and that the message held before the menu. */
    private static void endsWith(int winner) {
        // chivince stays -1 until a result is set, so both checks together mean the end is
        // decided.
        Phone.waitFor("the game to end", () -> game.gameOver && game.chivince != -1);
        long end = System.currentTimeMillis();
        assertEquals(winner, game.chivince);
        Phone.waitFor("the menu", () -> game.inMenu);
        // More than three seconds between the decided end and the menu shows that the end message
        // was held on screen.
        assertTrue(System.currentTimeMillis() - end > 3000);
    }

    @Test
    public void pocketingTheEightOnTheEightWins() {
        Phone.newGame();
        game.players[0].group = 0;
        game.players[1].group = 1;
        // With balls 1 to 7 pocketed the player's solids are cleared, and the game's own loop then
        // raises onEightBall.
        for (int i = 1; i < 8; i++) {
            game.obj[i].pocketed = true;
        }
        Phone.waitFor("the player on the eight", () -> game.onEightBall);
        // the cue ball left of the aim point, the 8 on the line to the right middle pocket
        place(0, 6000, 10400);
        place(8, 11000, 10400);
        // Letting go at power 35 or more fires toward the 8. A pocketed 8 while on the eight gives
        // player 0 the game.
        Phone.hold(Phone.KEY_7, "the cue to charge", () -> game.cue.power >= 35);
        endsWith(0);
    }

    /** Puts a ball at rest at a spot, until the game thread's own frame keeps it there. */
    private static void place(int ball, int x, int y) {
        Phone.waitFor("the ball in its place", () -> {
            // Written again on every poll, since the game thread may move the ball between writes;
            // the spot is read back 300 ms later.
            game.obj[ball].x = x;
            game.obj[ball].y = y;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return game.obj[ball].x == x && game.obj[ball].y == y;
        });
    }

    @Test
    public void poundGoesBackToTheMenuHoldingItsMessageEveryTime() {
        for (int round = 0; round < 2; round++) {
            Phone.newGame();
            // Pressing # on the player's turn abandons the game, and waitKeyUp on the stack shows
            // the game took the key.
            Phone.hold(Phone.POUND, "back to menu", () -> Phone.gameIn("waitKeyUp"));
            // An abandoned game ends with chivince 3, and the second round shows the message still
            // holds over three seconds.
            endsWith(3);
        }
        Phone.newGame();
        // After two abandoned games, a new game still racks ball 1 on its spot and gives the
        // player the turn.
        assertEquals(6600, game.obj[1].x);
        assertEquals(1, game.players[0].turn);
    }
}
