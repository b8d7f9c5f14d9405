/*
 * Calls the canvas's rule methods directly on a parked table. Balls are moved by setting their
 * coordinates, and the rule methods run on the test thread. Each test starts from ParkedGame's new
 * rack. Tests with several cases call newRack between them so that flags from one case do not
 * carry into the next. Player 0 is the player and player 1 the phone; group 0 is solids, 1
 * stripes, 2 on the eight, and -1 an open table.
 */
package pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the turns rest on, worked on the running canvas while its thread waits. */
public class RulesTest extends ParkedGame {
    /** Groups as after a first clean pocket: the player solids, the phone stripes. */
    private static void groups() {
        game.players[0].group = 0;
        game.players[1].group = 1;
    }

    /** The ball rolls into the top left pocket on a real shot. */
    private static void pocket(int ball) {
        game.obj[ball].x = 2800;
        game.obj[ball].y = 1500;
        // checkPocketed finds the ball within the corner pocket's reach at (2800, 1500) and marks
        // it; with the 8 it can decide the game at once.
        game.checkPocketed(ball);
    }

    /**
     * Sets the first ball the cue touched, pockets the listed balls, then asks evaluateShot(0)
     * whether player 0 keeps the turn. With no balls listed, nothing is pocketed.
     */
    private static boolean shot(int firstHit, int... pocketed) {
        game.firstHit = firstHit;
        for (int ball : pocketed) {
            pocket(ball);
        }
        return game.evaluateShot(0);
    }

    @Test
    public void onlyAnOwnBallPocketedCleanlyKeepsTheTurn() {
        groups();
        // Solid 1 hit first and pocketed keeps the turn; each later case gets a new rack and the
        // groups again.
        assertTrue("own ball", shot(1, 1));
        newRack();
        groups();
        assertFalse("miss", shot(-1));
        newRack();
        groups();
        // Hitting stripe 9 first is a foul even though solid 1 drops, and ownBallHit records it.
        assertFalse("wrong first ball", shot(9, 1));
        assertFalse(game.ownBallHit);
        newRack();
        groups();
        // The cue ball, ball 0, dropping along with the own ball is a scratch.
        assertFalse("scratch", shot(1, 1, 0));
        assertTrue(game.scratch);
    }

    @Test
    public void aCleanFirstPocketGivesTheGroupsAndAMixedOneLeavesTheTableOpen() {
        // Solid 3 hit first and pocketed gives player 0 solids and the phone stripes.
        assertTrue(shot(3, 3));
        assertEquals(0, game.players[0].group);
        assertEquals(1, game.players[1].group);
        newRack();
        // Solid 3 and stripe 11 dropping in one shot leave both players at -1.
        shot(3, 3, 11);
        assertEquals(-1, game.players[0].group);
        assertEquals(-1, game.players[1].group);
    }

    @Test
    public void theEightWinsOnlyOnTheEightAfterHittingItFirst() {
        // Group 2 with onEightBall puts the player on the eight, so the 8 hit first and pocketed
        // wins: chivince 0.
        game.players[0].group = 2;
        game.onEightBall = true;
        game.firstHit = 8;
        pocket(8);
        assertTrue(game.gameOver);
        assertEquals(0, game.chivince);
        newRack();
        // With the groups still to clear, the same 8 loses, and chivince names the phone, 1.
        groups();
        game.firstHit = 8;
        pocket(8);
        assertTrue(game.gameOver);
        assertEquals(1, game.chivince);
    }

    @Test
    public void clearingTheGroupPutsThePlayerOnTheEight() {
        groups();
        for (int i = 1; i < 7; i++) {
            game.obj[i].pocketed = true;
        }
        // Six of the seven solids down is not cleared; the seventh sets the group to 2.
        assertFalse(game.checkGroupCleared());
        game.obj[7].pocketed = true;
        assertTrue(game.checkGroupCleared());
        assertEquals(2, game.players[0].group);
    }

    @Test
    public void aScratchedCueBallGoesBackToItsSpotClearOfTheBalls() {
        // Ball 5 sits on the cue ball's spot, so the replaced cue ball must move off that spot.
        game.obj[5].x = 9000;
        game.obj[5].y = 16600;
        pocket(0);
        game.resetCueState();
        assertFalse(game.obj[0].pocketed);
        assertEquals(16600, game.obj[0].y);
        for (int i = 1; i < 16; i++) {
            // 1150 is the clearance checked against every ball, in the units that distance
            // returns.
            assertTrue("ball " + i, game.distance(0, i) >= 1150);
        }
    }

    private static void roll(int ball, int x, int y, int angle) {
        game.obj[ball].x = x;
        game.obj[ball].y = y;
        game.obj[ball].angle = angle;
        // keepInside applies the cushions and pockets to the ball at its current spot and heading.
        game.keepInside(ball);
    }

    @Test
    public void cushionsTurnTheBallBackOntoTheTable() {
        // Past the bottom cushion at heading 180, the ball is clamped to y 18900 and turned to 0;
        // past the right cushion at 90, it is clamped to x 14200 and turned to 270.
        roll(1, 9000, 19000, 180);
        assertEquals(18900, game.obj[1].y);
        assertEquals(0, game.obj[1].angle);
        roll(2, 14300, 5000, 90);
        assertEquals(14200, game.obj[2].x);
        assertEquals(270, game.obj[2].angle);
        assertFalse(game.obj[1].pocketed || game.obj[2].pocketed);
    }

    @Test
    public void pocketsTakeBallsInTheCornersAndThroughTheMiddleGaps() {
        // At the corner the ball drops. At x 3200 on the middle pocket's row it is neither pushed
        // back nor taken, and at x 2900 it drops.
        roll(1, 2800, 1500, 315);
        assertTrue(game.obj[1].pocketed);
        roll(2, 3200, 10400, 270);
        assertEquals("no cushion at the middle pocket", 3200, game.obj[2].x);
        assertFalse(game.obj[2].pocketed);
        roll(2, 2900, 10400, 270);
        assertTrue(game.obj[2].pocketed);
    }
}
