/*
 * Drives the phone's shot planning directly on the parked canvas. Each test hands the turn to the
 * phone and shapes the rack. It then calls startCpuTurn or pickShotAngle on the test thread and
 * checks the heading, the cue ball's speed, or that the table is unchanged. The game field is
 * static and shared with the JVM's other test classes, so a setting a test changes beyond the rack
 * is set back at its end.
 */
package pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The phone's shot planning, worked on the running canvas while its thread waits. */
public class CpuTest extends ParkedGame {
    @Before
    public void phonesTurn() {
        // JUnit runs ParkedGame's newRack before this method, so these lines override the fresh
        // round's turns: player 0 is off turn and player 1, the phone, is on turn and shooting.
        game.players[0].turn = 0;
        game.players[1].turn = 1;
        game.shooter = 1;
    }

    @Test
    public void firstShotOfAGameHeadsAtTheMeanOfItsTargets() {
        game.players[1].firstShot = true;
        game.obj[0].x = 4000;
        game.obj[0].y = 15000;
        long x = 0;
        long y = 0;
        for (int i = 1; i < 16; i++) {
            x += game.obj[i].x;
            y += game.obj[i].y;
        }
        // The means are integer means of the fifteen object balls. atan2 of (dx, -dy) makes 0
        // degrees point to smaller y and 90 to larger x, which is the heading convention this
        // check assumes.
        double expected = Math.toDegrees(Math.atan2(x / 15 - 4000, 15000 - y / 15));
        game.startCpuTurn();
        // Wraps the difference into -180..179 so headings near 0 and 360 compare: angle 359
        // against expected 1 gives (358 + 540) % 360 - 180 = -2.
        double off = ((game.obj[0].angle - expected) % 360 + 540) % 360 - 180;
        assertEquals("heading " + game.obj[0].angle + " for " + expected, 0, off, 3);
        assertTrue(game.obj[0].speed > 0);
    }

    @Test
    public void thinkingLeavesTheTableAsItFoundIt() {
        game.players[0].group = 0;
        game.players[1].group = 1;
        for (int i = 9; i < 15; i++) {
            // With balls 9 to 14 gone, ball 15 is the phone's only stripe left to play.
            game.obj[i].pocketed = true;
        }
        // the phone's last ball waits at the mouth of the top left pocket, the cue ball behind it
        game.obj[15].x = 3900;
        game.obj[15].y = 2600;
        game.obj[0].x = 4900;
        game.obj[0].y = 3600;
        boolean[] pocketed = new boolean[16];
        int[] places = new int[32];
        // A snapshot taken before thinking. Any simulation that startCpuTurn runs must leave every
        // flag and coordinate as it found them, or these arrays differ.
        read(pocketed, places);
        game.startCpuTurn();
        boolean[] pocketedAfter = new boolean[16];
        int[] placesAfter = new int[32];
        read(pocketedAfter, placesAfter);
        assertArrayEquals(pocketed, pocketedAfter);
        assertArrayEquals(places, placesAfter);
        assertTrue(game.obj[0].speed > 0);
    }

    private static void read(boolean[] pocketed, int[] places) {
        for (int i = 0; i < 16; i++) {
            pocketed[i] = game.obj[i].pocketed;
            // Stores x at 2i and y at 2i+1, so ball 3 fills places[6] and places[7].
            places[2 * i] = game.obj[i].x;
            places[2 * i + 1] = game.obj[i].y;
        }
    }

    @Test
    public void aimErrorKeepsTheHeadingOnTheTable() {
        for (int difficulty = 1; difficulty <= 3; difficulty++) {
            game.difficulty = difficulty;
            for (int i = 0; i < 30; i++) {
                for (int heading = 0; heading <= 1; heading++) {
                    int angle = game.pickShotAngle(heading);
                    // Aim error may only leave the heading as it is or take it two degrees lower
                    // with wrap: 0 becomes 0 or 358, and 1 becomes 1 or 359.
                    assertTrue(difficulty + ": " + angle, angle == heading || angle == heading + 358);
                }
            }
        }
        // Restores the default, because MenuTest expects difficulty 1 on the shared canvas.
        game.difficulty = 1;
    }
}
