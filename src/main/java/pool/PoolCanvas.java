/*
 * Runs an eight-ball pool game against a computer opponent on a full-screen canvas whose single
 * thread is started by the constructor. run loads images and a trig table, then loops through the
 * intro, the menu and the game loop until exitRequested, and finally asks the MIDlet to be
 * destroyed. All drawing goes to an off-screen buffer of at most 176 by 208 pixels, which paint
 * copies to the screen. Ball positions, pockets and scroll are kept in hundredths of a pixel. Each
 * game frame moves the balls in obj, resolves ball contacts and cushion bounces, and lets
 * updateTurn judge shots, fouls and turn changes. The CPU plans a shot by copying obj into
 * oggetti, playing candidate shots on obj with simulating set, and restoring obj after each
 * candidate.
 */
package pool;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game state lives in plain fields shared by the game thread in run and by keyPressed and
 * keyReleased, which only write keyStates; the game thread polls those flags, often in busy loops.
 */
public class PoolCanvas extends FullCanvas implements Runnable {
    boolean registered = false;
    /**
     * Cleared by key 0 or key 5 in handleInput or by registered in showIntro; run shows the intro
     * only while both this and demo are true.
     */
    boolean demandaServizio = true;
    /**
     * When true, endTurn ends the game once two balls of player 0's group are pocketed, and
     * showMenu blinks a demo label.
     */
    boolean demo = false;
    /**
     * Set by endTurn's demo check and cleared by resetRound and showMenu; while true the game-over
     * path keeps drawing turned on.
     */
    boolean proviamo = false;
    /**
     * Milliseconds of credit that waitMe carries from frame to frame; a negative balance means
     * frames are running late.
     */
    long timeBalance = 0L;
    /**
     * msAccum sums frame times until it passes 1000, then fps takes the count of frames drawn in
     * that span and frameCount starts over.
     */
    int msAccum = 0;
    int fps = 0;
    int frameCount = 0;
    /**
     * Offsets that centre the buffer on screens larger than 176 by 208, set in initScreen and used
     * only by paint.
     */
    int xOff = 0;
    int yOff = 0;
    // current and target table scroll, in hundredths of a pixel
    int scrollX = 0;
    int scrollY = 0;
    int targetScrollX = 0;
    int targetScrollY = 0;
    int scrolly1 = 0;
    int eventoX = 0;
    int eventoY = 0;
    /**
     * The game loop in runGameLoop runs while this is true; it is set by the play-now menu item
     * and cleared by the pound key and by resetRound.
     */
    boolean playing = false;
    /**
     * Ensures loadImage draws the title and loading images only once, at the first progress
     * update.
     */
    boolean titleShown = false;
    /**
     * Percent of loading still to do; drawProgress fills the bar to 100 minus this value.
     */
    int loadRemaining = 0;
    /**
     * After a shot, updateFrame keeps drawing the cue at the strike point (strokeX, strokeY) for
     * this many frames, counting down from 10.
     */
    int strokeFrames = 10;
    int strokeX = 0;
    int strokeY = 0;
    /**
     * Counts frames of the end-of-game message in endTurn up to 30; resetRound zeroes it only once
     * it has reached 30.
     */
    int endMessageFrames = 0;
    int foulMessageFrames = 0;
    boolean nineSvelto = false;
    int sbatte = 0;
    boolean traccia = false;
    int empirico = 0;
    /**
     * Sprite slot drawn as the table each frame; slot 0 holds the table image from loadTable.
     */
    int tableSprite = 0;
    /**
     * Cycled 1, 2, 3 by the menu; pickShotAngle reads it to decide how often the CPU's aim is put
     * off by 2 degrees.
     */
    int difficulty = 1;
    /**
     * Selected menu row: 0 play now, 2000 difficulty, 4000 keys, 6000 exit; handleInput wraps it
     * within 0 to 6000.
     */
    int menuPos = 0;
    int accordo = 7;
    boolean piegaLaR = false;
    /**
     * Mean position, in hundredths, of the CPU's target balls, written by computeAverage for the
     * CPU's first shot.
     */
    int targetX = 0;
    int targetY = 0;
    /**
     * Ball numbers, stored as decimal strings, pocketed during the current real shot; simulation
     * adds nothing, and cleanup empties it.
     */
    Vector insaccate = new Vector();
    /**
     * Scratch list that computeAverage fills and empties within a single call.
     */
    Vector fullOrLine = new Vector();
    /**
     * Ball numbers the CPU will try to hit, filled by collectTargets and cleared by planCpuShot
     * once a scoring shot is found.
     */
    Vector targets = new Vector();
    boolean gameOver = false;
    /**
     * Game result: -1 while undecided, 0 when the human wins, 1 when the CPU wins, 3 when the
     * pound key quits to the menu; endTurn picks its message from this value.
     */
    int chivince = -1;
    /**
     * Index into players of the slot whose turn is 1, refreshed at the start of each updateTurn.
     */
    int shooter;
    /**
     * Set by assignGroup when groups are handed out this shot; evaluateShot opens the table again
     * if it is set together with a scratch.
     */
    boolean groupsSet = false;
    /**
     * True from the CPU's fire until its shot has been evaluated, so updateTurn plans only one CPU
     * shot per turn.
     */
    boolean cpuFired = false;
    /**
     * True while no shot is under way; updateTurn reports a foul and swaps turns only when this is
     * false, and both outcomes set it back to true.
     */
    boolean waitingShot = true;
    boolean eightPocketed = false;
    boolean onEightBall = false;
    /**
     * Number of the first ball the cue ball touched in the real shot, or -1; simFirstHit plays the
     * same role inside CPU simulation.
     */
    int firstHit = -1;
    int simFirstHit = -1;
    boolean ownBallHit = false;
    int pocketedBall = -1;
    boolean ownPocketed = false;
    int cueFoul = -1;
    boolean scratch = false;
    boolean inPocket = false;
    /**
     * True while the CPU simulates candidate shots; checkPocketed, checkCollisions and
     * evaluateShot then skip the real shot bookkeeping and score the candidate instead.
     */
    boolean simulating = false;
    /**
     * Slot 0 is the human and slot 1 the CPU, which planCpuShot reads. group is -1 open, 0 or 1,
     * or 2 on the eight. turn 1 marks whose turn it is.
     */
    Slot[] players = new Slot[2];
    /**
     * aimBase is the first candidate angle for a target; bestAngle and bestPower hold the chosen
     * candidate that planCpuShot fires.
     */
    int aimBase = 0;
    int bestPower = 0;
    int bestAngle = 0;
    int camper = 0;
    /**
     * Score of the current simulated candidate, adjusted by checkPocketed and by planCpuShot's
     * result checks.
     */
    int shotScore = 0;
    int dnbSvelta = 0;
    /**
     * True while all balls are at rest and the shooter can aim; drawPowerBar clears it on firing
     * and updateTurn sets it again when the balls stop.
     */
    boolean aiming = true;
    /**
     * Each ball has 15 sprite slots starting at 30 + ball * 15, of which offsets 8 and 9 are
     * loaded; ball 15 uses slots 263 and 264, inside the 300-slot sp array.
     */
    int ballSpriteBase = 30;
    /**
     * When false, each loadImage call also redraws the loading screen; run sets it back to true
     * before the menu.
     */
    boolean skipProgress = true;
    public boolean animation = false;
    /**
     * Time of the end of the previous waitMe, against which the next frame's length is measured.
     */
    public long lastFrame;
    /**
     * Gate for drawSprite and the aiming and cue drawing; waitMe clears it to skip drawing on late
     * frames, and several paths force it true before showing a message.
     */
    public boolean drawing;
    int startWFif = 0;
    int startBOX = 0;
    int trappolOn = 0;
    int trappolOff = 0;
    public Random random = new Random();
    public int[] turnoL = new int[2];
    /**
     * The owning MIDlet, told to destroy itself by shutdown.
     */
    private final MIDlet mdl;
    /**
     * Set by the exit menu item or the pound key in the menu; ends run's main loop.
     */
    public boolean exitRequested = false;
    /**
     * graphics draws into buffer; paint copies buffer to the screen at xOff, yOff.
     */
    public Graphics graphics;
    public Image buffer;
    /**
     * Created with the field initialisers and started at the end of the constructor, so run may
     * begin before the caller gets the canvas.
     */
    public Thread runner = new Thread(this);
    /**
     * Buffer width and height in pixels, capped at 176 by 208 by initScreen.
     */
    public int w;
    public int height;
    /**
     * Pressed flags indexed by the absolute key code, so only codes from -99 to 99 have a slot.
     */
    public boolean[] keyStates = new boolean[100];
    /**
     * Image slots: 0 table, 17 title, 18 grid, 19 to 21 the group markers, 23 shown while the CPU
     * thinks, 25 loading image, and 30 onward for ball frames.
     */
    public Image[] sp = new Image[300];
    /**
     * Balls indexed by number, 0 being the cue ball; only indices 0 to 15 are used.
     */
    public RealPocket[] obj = new RealPocket[20];
    /**
     * Snapshot of obj taken before CPU simulation and written back after each candidate.
     */
    public RealPocket[] oggetti = new RealPocket[20];
    /**
     * Six pocket centres in hundredths, filled by initPockets.
     */
    public Point[] pockets = new Point[6];
    /**
     * x and y hold the aim point in table pixels, and power the shot's power.
     */
    public Counter cue;
    public byte[] buffLoad = new byte[4500];
    /**
     * True while the menu runs; handleInput reads it to choose between menu keys and game keys.
     */
    boolean inMenu = true;
    TrigTable trig = new TrigTable();

    /**
     * Hook that run calls once after initScreen; it does nothing here.
     */
    public void onInit() {}

    /**
     * Returns 0 to n: the absolute random int scaled by n / (2^31 - 1). It is computed in long so
     * n * rand cannot overflow. Example: n = 10 and rand = 1,073,741,823 give 4. n itself comes out
     * only when |nextInt()| is 2^31 - 1 or more.
     */
    public long myRand(final long n) {
        long rand = this.random.nextInt();
        if (rand < 0L) {
            rand = -rand;
        }
        return n * rand / Integer.MAX_VALUE;
    }

    /**
     * Runs first on the game thread: sizes the buffer, loads the title images, creates both player
     * slots and the HUD images, stepping loadRemaining down as it goes.
     */
    public void initScreen() {
        this.w = this.getWidth();
        this.height = this.getHeight();
        this.loadRemaining = 100;
        // A screen wider than 176 keeps a 176-pixel buffer centred by xOff; for example a
        // 240-pixel width gives xOff 32 and w 176.
        if (this.w - 176 > 0) {
            this.xOff = (this.w - 176) / 2;
            this.w = 176;
        }
        if (this.height - 208 > 0) {
            this.yOff = (this.height - 208) / 2;
            this.height = 208;
        }
        this.loadRemaining -= 20;
        this.buffer = Image.createImage(this.w, this.height);
        (this.graphics = this.buffer.getGraphics()).setColor(0, 0, 0);
        this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.loadRemaining -= 20;
        this.cue = new Counter();
        // These two images load while skipProgress is still true; loadImage's progress drawing
        // reads sp[17] and sp[25], so both must exist before skipProgress is turned off.
        this.loadImage(17, "/effect/title.png");
        this.loadImage(25, "/effect/load.png");
        this.skipProgress = false;
        this.loadRemaining -= 20;
        (this.players[0] = new Slot()).id = 0;
        this.players[0].group = -1;
        this.players[0].turn = 1;
        this.players[0].firstShot = false;
        this.loadRemaining -= 10;
        (this.players[1] = new Slot()).id = 1;
        this.players[1].group = -1;
        this.players[1].turn = 0;
        this.players[1].firstShot = true;
        this.players[1].total = 0;
        this.loadSprites();
        this.loadRemaining -= 10;
        System.out.println("InitscreenOK");
    }
    
    /**
     * Puts the game back into menu state: both slots regain their opening values, the shot
     * bookkeeping is cleared and the camera and aim point are recentred.
     */
    public void resetRound() {
        this.proviamo = false;
        // Zeroing only at 30 or more lets endTurn's hold loop run in full before the next game can
        // show its message.
        if (this.endMessageFrames >= 30) {
            this.endMessageFrames = 0;
        }
        this.menuPos = 0;
        this.playing = false;
        this.inMenu = true;
        this.waitingShot = true;
        this.cpuFired = false;
        this.players[0].id = 0;
        this.players[0].group = -1;
        this.players[0].turn = 1;
        this.players[0].firstShot = false;
        this.players[1].id = 1;
        this.players[1].group = -1;
        this.players[1].turn = 0;
        this.players[1].firstShot = true;
        // resetCueState redraws and resets balls 1 to 15, so obj must be filled by loadTable
        // before this runs.
        this.resetCueState();
        this.onEightBall = false;
        this.eightPocketed = false;
        this.foulMessageFrames = 100;
        this.shooter = 0;
        this.gameOver = false;
        this.chivince = -1;
        // Centres the camera on the cue ball: w * 50 is half the width in hundredths, so a cue
        // ball at x 9000 on a 176-wide buffer gives -9000 + 8800 = -200.
        this.scrollX = -this.obj[0].x + this.w * 50;
        this.scrollY = -this.obj[0].y + this.height * 50;
        // Puts the aim point at the middle of the 176 by 208 table area.
        this.cue.x = 88;
        this.cue.y = 104;
    }

    /**
     * Loads the HUD images drawn by endTurn: the grid in slot 18 and the group markers in 19 to
     * 21, plus slot 23 shown while the CPU plans.
     */
    public void loadSprites() {
        this.loadImage(18, "/gamepiece/griglia.png");
        this.loadImage(19, "/balls/piena.png");
        this.loadImage(20, "/balls/strisciata.png");
        this.loadImage(21, "/balls/nera.png");
        this.loadImage(23, "/effect/cless.png");
        this.loadRemaining -= 10;
    }

    /**
     * Builds the two-digit folder name, loads frames 8 and 9 of the ball and places it. Example:
     * ball 7 gives folder Ball_07 and slots 30 + 105 + 8 = 143 and 144.
     */
    public void loadBallSprites(final int ball) {
        String s = "";
        if (ball < 10) {
            s = "0" + s + ball;
        }
        else {
            s = "" + s + ball;
        }
        this.loadImage(this.ballSpriteBase + ball * 15 + 8, "/balls/Ball_" + s + "/00up.png");
        this.loadImage(this.ballSpriteBase + ball * 15 + 9, "/balls/Ball_" + s + "/00dw.png");
        this.initBall(ball);
    }

    /**
     * Loads the table image and all 16 balls, stepping the progress bar after every three balls.
     */
    public void loadTable() {
        this.loadImage(0, "/gamepiece/table.png");
        this.loadRemaining -= 10;
        try {
            this.loadBallSprites(0);
            this.loadBallSprites(1);
            this.loadBallSprites(2);
            this.loadRemaining -= 10;
            this.loadBallSprites(3);
            this.loadBallSprites(4);
            this.loadBallSprites(5);
            this.loadRemaining -= 10;
            this.loadBallSprites(6);
            this.loadBallSprites(7);
            this.loadBallSprites(8);
            this.loadRemaining -= 10;
            this.loadBallSprites(9);
            this.loadBallSprites(10);
            this.loadBallSprites(11);
            this.loadRemaining -= 10;
            this.loadBallSprites(12);
            this.loadBallSprites(13);
            this.loadBallSprites(14);
            this.loadRemaining -= 10;
            this.loadBallSprites(15);
        }
        catch (Exception ex) {}
        this.loadRemaining -= 10;
        // Ends with a full progress bar whatever value the subtractions left.
        this.loadRemaining = 0;
    }

    // Places each ball at its starting spot; coordinates are in hundredths of a pixel.
    public void initBall(final int ball) {
        try {
            if (ball == 0) {
                this.obj[ball] = new RealPocket();
                this.obj[ball].pocketed = false;
                this.obj[ball].group = 10;
                this.obj[ball].sprite = this.ballSpriteBase + ball * 15 + 8;
                this.obj[ball].number = ball;
                this.obj[ball].speed = 0;
                this.obj[ball].waiting = 0;
                this.obj[ball].angle = 0;
                this.obj[ball].minY = 0;
                // The cue ball gets a small random x from 9000 to 9100 on the baseline at y 16600;
                // the rack is on the same x.
                this.obj[ball].x = 9000 + (int) this.myRand(10L) * 10;
                this.obj[ball].y = 16600;
                this.obj[ball].frame = 8;
                this.obj[ball].animStep = 7;
                this.obj[ball].animTick = 7;
            }
            else if (ball > 0 & ball < 6) {
                this.obj[ball] = new RealPocket();
                this.obj[ball].pocketed = false;
                this.obj[ball].sprite = this.ballSpriteBase + ball * 15 + 8;
                this.obj[ball].number = ball;
                this.obj[ball].speed = 0;
                this.obj[ball].waiting = 0;
                this.obj[ball].angle = 0;
                this.obj[ball].minY = 0;
                // Rows at y 3600, 4600, 5600, 6600 and 7600 hold 5, 4, 3, 2 and 1 balls spaced
                // 1200 apart, each row shifted 600 to the right, so every row is centred on x 9000
                // and ball 15 forms the apex nearest the cue ball.
                this.obj[ball].x = 6600 + (ball - 1) * 1200;
                this.obj[ball].y = 3600;
                this.obj[ball].frame = 8;
                this.obj[ball].animStep = 7;
                this.obj[ball].animTick = 7;
            }
            else if (ball > 5 & ball < 10) {
                this.obj[ball] = new RealPocket();
                this.obj[ball].pocketed = false;
                this.obj[ball].sprite = this.ballSpriteBase + ball * 15 + 8;
                this.obj[ball].number = ball;
                this.obj[ball].speed = 0;
                this.obj[ball].waiting = 0;
                this.obj[ball].angle = 0;
                this.obj[ball].minY = 0;
                this.obj[ball].x = 7200 + (ball - 6) * 1200;
                this.obj[ball].y = 4600;
                this.obj[ball].frame = 8;
                this.obj[ball].animStep = 7;
                this.obj[ball].animTick = 7;
            }
            else if (ball > 9 & ball < 13) {
                this.obj[ball] = new RealPocket();
                this.obj[ball].pocketed = false;
                this.obj[ball].sprite = this.ballSpriteBase + ball * 15 + 8;
                this.obj[ball].number = ball;
                this.obj[ball].speed = 0;
                this.obj[ball].waiting = 0;
                this.obj[ball].angle = 0;
                this.obj[ball].minY = 0;
                this.obj[ball].x = 7800 + (ball - 10) * 1200;
                this.obj[ball].y = 5600;
                this.obj[ball].frame = 8;
                this.obj[ball].animStep = 7;
                this.obj[ball].animTick = 7;
            }
            else if (ball > 12 & ball < 15) {
                this.obj[ball] = new RealPocket();
                this.obj[ball].pocketed = false;
                this.obj[ball].sprite = this.ballSpriteBase + ball * 15 + 8;
                this.obj[ball].number = ball;
                this.obj[ball].speed = 0;
                this.obj[ball].waiting = 0;
                this.obj[ball].angle = 0;
                this.obj[ball].minY = 0;
                this.obj[ball].x = 8400 + (ball - 13) * 1200;
                this.obj[ball].y = 6600;
                this.obj[ball].frame = 8;
                this.obj[ball].animStep = 7;
                this.obj[ball].animTick = 7;
            }
            else if (ball == 15) {
                this.obj[ball] = new RealPocket();
                this.obj[ball].pocketed = false;
                this.obj[ball].sprite = this.ballSpriteBase + ball * 15 + 8;
                this.obj[ball].number = ball;
                this.obj[ball].speed = 0;
                this.obj[ball].waiting = 0;
                this.obj[ball].angle = 0;
                this.obj[ball].minY = 0;
                this.obj[ball].x = 9000 + (ball - 15) * 1200;
                this.obj[ball].y = 7600;
                this.obj[ball].frame = 8;
                this.obj[ball].animStep = 7;
                this.obj[ball].animTick = 7;
            }
            // Group numbers are 0 for balls 1 to 7, 1 for balls 9 to 15 and 2 for the 8. The cue
            // ball keeps the 10 set above. These are compared with players[].group, where 2 means
            // that player has cleared their group and is on the eight.
            if (ball <= 7 & ball != 0) {
                this.obj[ball].group = 0;
            }
            if (ball >= 9) {
                this.obj[ball].group = 1;
            }
            if (ball == 8) {
                this.obj[ball].group = 2;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Despite its name, runs every game frame: it applies the demo limit, plays the end-of-game
     * message and reset when gameOver is set, and draws the column of pocketed balls and the
     * shooter's group marker.
     */
    public void endTurn() {
        if (this.demo) {
            int n = 0;
            // Counts pocketed balls 0 to 14 of player 0's group; the count is checked only while
            // that player has a group.
            for (int i = 0; i < 15; ++i) {
                if (this.players[0].group != -1 && this.players[0].group == this.obj[i].group & this.obj[i].pocketed) {
                    if (++n >= 2) {
                        this.proviamo = true;
                        // Setting i to 14 makes the loop end after this pass once two such balls
                        // are found.
                        i = 14;
                    }
                }
            }
            if (this.proviamo) {
                this.gameOver = true;
                this.resetFrameTimer();
                this.drawing = true;
                this.drawLabel(0, 3000, 5000, "demo version");
            }
        }
        if (this.gameOver) {
            if (this.demo & this.proviamo) {
                this.resetFrameTimer();
                this.drawing = true;
            }
            else {
                this.resetFrameTimer();
            }
            // drawLabel writes through drawText, which ignores the drawing flag, but drawing is
            // set so the following refresh calls actually repaint.
            if (this.chivince == 0) {
                this.drawing = true;
                this.drawLabel(0, 3000, 5000, "you win");
            }
            else if (this.chivince == 1) {
                this.drawing = true;
                this.drawLabel(0, 3000, 5000, "phone wins");
            }
            else if (this.chivince == 3) {
                this.drawing = true;
                this.drawLabel(0, 3000, 5000, "back to menu");
            }
            // Holds the end message, one 120 ms frame per step, until endMessageFrames reaches 30.
            while (this.endMessageFrames < 30) {
                ++this.endMessageFrames;
                this.refresh();
                this.waitMe(120);
            }
            // resetRound clears playing, so runGameLoop exits after this frame and run returns to
            // the menu.
            this.resetRound();
        }
        for (int j = 0; j < 16; ++j) {
            if (this.obj[j].pocketed) {
                // Pocketed balls are stacked at x 160 px, one row of 12 px per ball number, moving
                // vertically with the camera.
                this.drawSprite(this.obj[j].sprite, 16000, j * 1200 + 100 + this.scrollY);
            }
        }
        // The grid sits at the buffer's bottom-left corner; the group marker goes 15 px above it,
        // and 19 + group gives slot 19, 20 or 21 for groups 0, 1 and 2.
        this.drawSprite(18, 200, this.height * 100 - this.sp[18].getHeight() * 100);
        if (this.players[this.shooter].group != -1) {
            this.drawSprite(19 + this.players[this.shooter].group, 100, this.height * 100 - this.sp[18].getHeight() * 100 - 1500);
        }
    }

    /**
     * Loads one image into slot; a failure prints a line and leaves the slot as it was, which is
     * null if it was never loaded.
     */
    public void loadImage(final int slot, final String path) {
        try {
            this.sp[slot] = Image.createImage(path);
        }
        catch (Exception ex) {
            System.out.println("oooooooooooooooooooooo");
        }
        // While skipProgress is false each load repaints the loading screen at once, drawing the
        // title and loading images only on the first call.
        if (!this.skipProgress) {
            this.drawing = true;
            if (!this.titleShown) {
                this.drawSprite(17, (this.w - this.sp[17].getWidth()) / 2 * 100, 1000);
                this.drawSprite(25, (this.w - this.sp[25].getWidth()) / 2 * 100, this.height * 100 / 2);
                this.titleShown = true;
            }
            this.drawProgress();
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Bar outline 10 px tall, 50 px above the bottom. Example: loadRemaining 40 on a 176-wide
     * buffer fills 60 * 155 / 100 = 93 px.
     */
    public void drawProgress() {
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawRect(10, this.height - 50, this.w - 20, 10);
        this.graphics.setColor(255, 0, 0);
        this.graphics.fillRect(11, this.height - 49, (100 - this.loadRemaining) * (this.w - 21) / 100, 9);
        this.graphics.setColor(0, 0, 0);
    }

    /**
     * Always draws in white, whatever the drawing flag says, and leaves the buffer colour set to
     * white.
     */
    public void drawText(final String text, final int x, final int y, final boolean centred) {
        this.graphics.setColor(255, 255, 255);
        if (!centred) {
            this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // Centred on the buffer; the x argument is ignored here.
            this.graphics.drawString(text, this.w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void clearKeys() {
        for (int i = 0; i <= this.keyStates.length - 1; ++i) {
            try {
                this.keyStates[i] = false;
            }
            catch (NullPointerException ex) {}
        }
    }

    /**
     * Positions are in hundredths of a pixel. Nothing is drawn while drawing is false, which is
     * how waitMe's frame skipping takes effect.
     */
    public void drawSprite(final int slot, final int x, final int y) {
        if (this.drawing) {
            this.graphics.drawImage(this.sp[slot], x / 100, y / 100, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Copies the buffer to the screen at the centring offsets; the black fill under it is done
     * only while skipProgress is false.
     */
    protected void paint(final Graphics graphics) {
        if (this.drawing) {
            graphics.setColor(0, 0, 0);
            this.graphics.setColor(0, 0, 0);
            if (!this.skipProgress) {
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
            graphics.drawImage(this.buffer, this.xOff, this.yOff, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Negative key codes share a slot with their absolute value, so a code and its negative cannot
     * be told apart.
     */
    protected void keyPressed(final int keyCode) {
        this.keyStates[Math.abs(keyCode)] = true;
    }

    /**
     * Consumes the first pressed flag it finds, clearing just that one, and reports whether any
     * key was down.
     */
    public boolean keyResponded() {
        boolean pressed = false;
        for (int i = 0; i < this.keyStates.length; ++i) {
            if (this.keyStates[i]) {
                this.keyStates[i] = false;
                pressed = true;
                break;
            }
        }
        return pressed;
    }

    protected void keyReleased(final int keyCode) {
        this.keyStates[Math.abs(keyCode)] = false;
    }

    /**
     * Each row's y is its base plus (height * 100 / 14 - 1000) * 10. For height 208 that extra is
     * (1485 - 1000) * 10 = 4850, so the rows start near 58 px and sit 20 px apart.
     */
    public void showControls() {
        this.drawLabel(0, 700, 1000 + (this.height * 100 / 14 - 1000) * 10, "up - 1");
        this.drawLabel(0, 700, 3000 + (this.height * 100 / 14 - 1000) * 10, "down - 4");
        this.drawLabel(0, 700, 5000 + (this.height * 100 / 14 - 1000) * 10, "left - 5");
        this.drawLabel(0, 700, 7000 + (this.height * 100 / 14 - 1000) * 10, "right - 6");
        this.drawLabel(0, 700, 9000 + (this.height * 100 / 14 - 1000) * 10, "shot - 7");
        this.drawLabel(0, 700, 11000 + (this.height * 100 / 14 - 1000) * 10, "back-exit - #");
    }

    /**
     * Polled once per frame. In play, keys 1, 4, 5 and 6 move the aim point 5 px, key 7 builds
     * power and pound quits to the menu. In the menu, 1 and 4 move the selection and 0 chooses it;
     * indices 1 to 5 are checked as alternatives alongside the digits.
     */
    public void handleInput() {
        if (this.demandaServizio) {
            // 48 and 53 are the values of KEY_NUM0 and KEY_NUM5, so either key leaves the intro
            // screen.
            if (this.keyStates[48]) {
                this.demandaServizio = false;
            }
            if (this.keyStates[53]) {
                this.demandaServizio = false;
            }
        }
        if (!this.inMenu) {
            if (this.keyStates[KEY_NUM7]) {
                this.resetFrameTimer();
                this.drawing = true;
                // Adds 7 per frame while below 100, so the charge tops out at 105.
                if (this.cue.power < 100) {
                    this.cue.power += 7;
                }
            }
            if (this.keyStates[KEY_NUM1] | this.keyStates[1]) {
                this.cue.y -= 5;
            }
            if (this.keyStates[KEY_NUM4] | this.keyStates[2]) {
                this.cue.y += 5;
            }
            if (this.keyStates[KEY_NUM5] | this.keyStates[3]) {
                this.cue.x -= 5;
            }
            if (this.keyStates[KEY_NUM6] | this.keyStates[4]) {
                this.cue.x += 5;
            }
            if (this.keyStates[KEY_POUND]) {
                // Blocks until pound is released so the same press is not read again by the menu.
                this.waitKeyUp(KEY_POUND);
                this.gameOver = true;
                this.chivince = 3;
                this.playing = false;
            }
        }
        else {
            if (this.keyStates[KEY_NUM1] | this.keyStates[1]) {
                // Steps of 2000 wrap at both ends; waitForKeysUp then blocks until release, so
                // each press moves one row.
                this.menuPos -= 2000;
                if (this.menuPos < 0) {
                    this.menuPos = 6000;
                }
                this.waitForKeysUp();
            }
            if (this.keyStates[KEY_NUM4] | this.keyStates[2]) {
                this.menuPos += 2000;
                if (this.menuPos > 6000) {
                    this.menuPos = 0;
                }
                this.waitForKeysUp();
            }
            if (this.keyStates[KEY_POUND]) {
                this.waitKeyUp(KEY_POUND);
                this.inMenu = false;
                this.exitRequested = true;
            }
            if (this.keyStates[KEY_NUM0] | this.keyStates[5]) {
                this.waitForKeysUp();
                if (this.menuPos == 0) {
                    this.inMenu = false;
                    // The title and loading images are dropped to free memory before the table and
                    // balls are loaded; showMenu loads the title again on return.
                    this.sp[17] = null;
                    this.sp[25] = null;
                    System.gc();
                    this.loadTable();
                    this.initPockets();
                    this.playing = true;
                }
                if (this.menuPos == 2000) {
                    ++this.difficulty;
                    if (this.difficulty > 3) {
                        this.difficulty = 1;
                    }
                }
                if (this.menuPos == 4000) {
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(0, 0, this.w, this.height);
                    this.showControls();
                    this.drawing = true;
                    this.repaint();
                    // Spins until any key is pressed, then waits for all keys to be released
                    // before redrawing the title.
                    while (!this.keyResponded()) {}
                    this.waitForKeysUp();
                    this.drawing = true;
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(0, 0, this.w, this.height);
                    this.drawSprite(17, (this.w - this.sp[17].getWidth()) / 2 * 100, 100);
                    this.repaint();
                }
                if (this.menuPos == 6000) {
                    this.inMenu = false;
                    this.exitRequested = true;
                }
            }
        }
    }

    /**
     * Spins on each key in turn until it is released; this depends on keyReleased running on
     * another thread.
     */
    public void waitForKeysUp() {
        for (int i = 0; i < this.keyStates.length; ++i) {
            while (this.keyStates[i]) {}
        }
    }

    /**
     * Stops and redraws every object ball still on the table, setting frame 8; the cue ball is not
     * touched.
     */
    public void resetBalls() {
        for (int i = 1; i < 16; ++i) {
            if (!this.obj[i].pocketed) {
                this.obj[i].frame = 8;
                this.obj[i].angle = 0;
                this.obj[i].speed = 0;
                this.drawBall(i);
            }
        }
    }

    /**
     * (aimX, aimY) is the aim point in pixels and (ballX, ballY) the ball in hundredths. The result
     * is 0 when they coincide. With the aim point clamped to 176 by 208, each difference stays
     * within 20800, so the squared sum stays near 7.4e8, under int range.
     */
    public int angleBetween(final int aimX, final int aimY, final int ballX, final int ballY) {
        int angle = 0;
        final int dx = aimX * 100 - ballX;
        final int dy = aimY * 100 - ballY;
        final int length = TrigTable.isqrt(dx * dx + dy * dy);
        if (length != 0) {
            // -dy is passed because screen y grows downward, so an aim point above the ball counts
            // as positive; moveBall matches this by subtracting the sine part from y.
            angle = this.trig.angleOf(-dy * 100 / length, dx * 100 / length);
        }
        return angle;
    }

    public void waitKeyUp(final int keyCode) {
        while (this.keyStates[keyCode]) {}
    }

    /**
     * Draws 11 single-pixel dots from the ball toward the aim point, each a tenth of the gap
     * further on. Example: a 5000-hundredths gap places dots 5 px apart.
     */
    public void drawAimGuide(final int aimX, final int aimY, final int ballX, final int ballY) {
        if (!this.drawing) {
            return;
        }
        final int dx = aimX * 100 - ballX;
        final int dy = aimY * 100 - ballY;
        int x = ballX;
        int y = ballY;
        this.graphics.setColor(200, 200, 200);
        for (int i = 0; i <= 10; ++i) {
            this.graphics.drawLine(x / 100 + this.scrollX / 100, y / 100 + this.scrollY / 100, x / 100 + this.scrollX / 100, y / 100 + this.scrollY / 100);
            x += dx / 10;
            y += dy / 10;
        }
    }

    /**
     * (unitX, unitY) is the unit direction from ball to aim point scaled to 100, so unitX * k / 100
     * is k pixels along it. The cue is drawn behind the ball: shaft from 5 to 80 pixels back, butt
     * from 80 to 100. It is pulled back a further pullBack pixels, at most 35 from updateFrame.
     */
    public void drawCue(final int aimX, final int aimY, final int ballX, final int ballY, final int pullBack) {
        if (!this.drawing) {
            return;
        }
        final int dx = aimX * 100 - ballX;
        final int dy = aimY * 100 - ballY;
        int unitX = 0;
        int unitY = 0;
        int offsetX = 0;
        int offsetY = 0;
        // An aim point exactly on the ball's centre leaves no direction, so nothing is drawn.
        if (this.trig.abs(dx) + this.trig.abs(dy) != 0) {
            final int length = TrigTable.isqrt(dx * dx + dy * dy);
            if (length != 0) {
                unitX = dx * 100 / length;
                unitY = dy * 100 / length;
            }
            // Shifting every point back by pullBack pixels along the cue's line makes the cue draw
            // back as power builds.
            offsetX = -unitX * pullBack / 100 + this.scrollX / 100;
            offsetY = -unitY * pullBack / 100 + this.scrollY / 100;
            this.graphics.setColor(30, 30, 30);
            // Two dark lines offset a few pixels from the shaft give a shadow beneath the cue.
            this.graphics.drawLine(offsetX + (ballX - unitX * 8) / 100 - 2, offsetY + (ballY - unitY * 8) / 100 - 2, offsetX + (ballX - unitX * 90) / 100 - 5, offsetY + (ballY - unitY * 90) / 100 - 5);
            this.graphics.drawLine(offsetX + (ballX - unitX * 8) / 100 - 2, offsetY + (ballY - unitY * 8) / 100 - 2, offsetX + (ballX - unitX * 90) / 100 - 4, offsetY + (ballY - unitY * 90) / 100 - 4);
            this.graphics.setColor(50, 10, 0);
            // Four lines each nudged one pixel to a side build a shaft about 3 px thick from 5 to
            // 80 pixels behind the ball.
            this.graphics.drawLine(offsetX + (ballX - unitX * 5) / 100, offsetY + (ballY - unitY * 5) / 100, offsetX + (ballX - unitX * 80) / 100 - 1, offsetY + (ballY - unitY * 80) / 100);
            this.graphics.setColor(150, 70, 0);
            this.graphics.drawLine(offsetX + (ballX - unitX * 5) / 100, offsetY + (ballY - unitY * 5) / 100, offsetX + (ballX - unitX * 80) / 100, offsetY + (ballY - unitY * 80) / 100 - 1);
            this.graphics.setColor(200, 100, 0);
            this.graphics.drawLine(offsetX + (ballX - unitX * 5) / 100, offsetY + (ballY - unitY * 5) / 100, offsetX + (ballX - unitX * 80) / 100, offsetY + (ballY - unitY * 80) / 100 + 1);
            this.graphics.setColor(150, 70, 0);
            this.graphics.drawLine(offsetX + (ballX - unitX * 5) / 100, offsetY + (ballY - unitY * 5) / 100, offsetX + (ballX - unitX * 80) / 100 + 1, offsetY + (ballY - unitY * 80) / 100);
            this.graphics.setColor(20, 20, 20);
            // The butt, from 80 to 100 pixels back, is drawn the same way in darker greys.
            this.graphics.drawLine(offsetX + (ballX - unitX * 80) / 100, offsetY + (ballY - unitY * 80) / 100 - 1, offsetX + (ballX - unitX * 100) / 100, offsetY + (ballY - unitY * 100) / 100 - 1);
            this.graphics.setColor(50, 50, 50);
            this.graphics.drawLine(offsetX + (ballX - unitX * 80) / 100 - 1, offsetY + (ballY - unitY * 80) / 100, offsetX + (ballX - unitX * 100) / 100 - 1, offsetY + (ballY - unitY * 100) / 100);
            this.graphics.setColor(100, 100, 100);
            this.graphics.drawLine(offsetX + (ballX - unitX * 80) / 100 + 1, offsetY + (ballY - unitY * 80) / 100, offsetX + (ballX - unitX * 100) / 100 + 1, offsetY + (ballY - unitY * 100) / 100);
            this.graphics.setColor(50, 50, 50);
            this.graphics.drawLine(offsetX + (ballX - unitX * 80) / 100, offsetY + (ballY - unitY * 80) / 100 + 1, offsetX + (ballX - unitX * 100) / 100, offsetY + (ballY - unitY * 100) / 100 + 1);
            this.graphics.setColor(100, 100, 200);
            // Two short diagonals form a small cross 7 pixels behind the ball, at the cue tip.
            this.graphics.drawLine(offsetX + (ballX - unitX * 7) / 100 + 1, offsetY + (ballY - unitY * 7) / 100 + 1, offsetX + (ballX - unitX * 7) / 100 - 1, offsetY + (ballY - unitY * 7) / 100 - 1);
            this.graphics.setColor(100, 100, 200);
            this.graphics.drawLine(offsetX + (ballX - unitX * 7) / 100 - 1, offsetY + (ballY - unitY * 7) / 100 + 1, offsetX + (ballX - unitX * 7) / 100 + 1, offsetY + (ballY - unitY * 7) / 100 - 1);
        }
    }

    // Paces frames to the given period in ms; clears drawing when running behind so frames are
    // skipped.
    public void waitMe(final int period) {
        final int elapsed = (int)(System.currentTimeMillis() - this.lastFrame);
        long spun = 0L;
        // timeBalance carries the gap between the target period and the real frame time across
        // frames. Example with period = 120: a 100 ms frame adds 20, which is spun off below. A
        // 150 ms frame leaves -30, so drawing turns false and frames are skipped until the balance
        // is positive again.
        this.timeBalance += period - elapsed;
        this.msAccum += elapsed;
        // Once more than a second has passed, fps takes the number of frames drawn in that span.
        if (this.msAccum > 1000) {
            this.msAccum -= 1000;
            this.fps = this.frameCount;
            this.frameCount = 0;
        }
        if (this.timeBalance > 0L) {
            if (this.drawing) {
                final long start = System.currentTimeMillis();
                // Only a frame that was drawn spins away its credit; a skipped frame keeps the
                // credit and just turns drawing back on.
                while (this.timeBalance - spun > 0L) {
                    spun = System.currentTimeMillis() - start;
                }
                this.timeBalance -= spun;
            }
            this.drawing = true;
        }
        else {
            this.drawing = false;
        }
        // lastFrame is taken after the spin, so the next frame's elapsed time excludes it.
        this.lastFrame = System.currentTimeMillis();
        if (this.drawing) {
            ++this.frameCount;
        }
    }

    /**
     * mdl is stored before the thread starts, so shutdown can always reach it.
     */
    public PoolCanvas(final MIDlet1 mdl) {
        this.mdl = mdl;
        this.runner.start();
    }

    /**
     * Draws one 8 by 6 block per unit of power, each raised 0.6 px more and shifting from green to
     * red, then fires the cue ball when key 7 is let go.
     */
    public void drawPowerBar() {
        if (!this.drawing) {
            return;
        }
        int i = 0;
        while (i < this.cue.power) {
            int color = i;
            if (color >= 100) {
                color = 100;
            }
            this.graphics.setColor(100 + color * 15 / 10, 200 - color * 6 / 10, 3);
            // Example: at power 50 the top block sits 6 + 30 = 36 px above the bottom of the
            // buffer.
            this.graphics.fillRect(2, this.height - 6 - color * 6 / 10, 8, 6);
            ++i;
        }
        // Releasing key 7 while aiming fires toward the aim point at speed cue.power * 12. A full
        // 105 charge gives 1260.
        if (this.aiming & !this.keyStates[KEY_NUM7]) {
            this.aiming = false;
            this.obj[0].angle = this.angleBetween(this.cue.x, this.cue.y, this.obj[0].x, this.obj[0].y);
            this.obj[0].speed = this.cue.power * 12;
        }
        else if (this.aiming & this.keyStates[KEY_NUM7]) {
            this.waitingShot = false;
            this.resetCueState();
        }
    }

    /**
     * Sprite slot is the ball's base plus its current frame; the 600 offset draws the sprite 6 px
     * up and left, so x, y acts as the centre of a ball matching the 1200 contact distance in
     * checkCollisions.
     */
    public void drawBall(final int ball) {
        final int base = this.ballSpriteBase + 15 * ball;
        this.drawSprite(this.obj[ball].frame + base, this.obj[ball].x - 600 + this.scrollX, this.obj[ball].y - 600 + this.scrollY);
    }

    public boolean allBallsStopped() {
        for (int i = 0; i < 16; ++i) {
            // A speed of 1 or less counts as stopped; moveBall's friction brings 1 down to 0 on
            // the next step.
            if (!this.obj[i].pocketed && this.obj[i].speed > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when insaccate holds a single ball or only balls of one group; on a mix it empties
     * insaccate and returns false.
     */
    public boolean pocketsSameGroup() {
        final int first = toInt(this.insaccate.firstElement());
        if (this.insaccate.size() > 1) {
            for (int i = 0; i < this.insaccate.size(); ++i) {
                if (this.obj[toInt(this.insaccate.elementAt(i))].group != this.obj[first].group) {
                    this.insaccate.removeAllElements();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * ball is a ball number and slot the shooter's. A group ball gives the shooter that group and the
     * opponent the other, but only if every ball pocketed this shot is of one group. Pocketing the 8
     * ends the game. insaccate must not be empty, since firstElement() is read here and in
     * pocketsSameGroup.
     */
    public void assignGroup(final int ball, final int slot) {
        if (!this.scratch && !this.simulating && ball != 0) {
            if (this.obj[ball].group != 2) {
                if (this.pocketsSameGroup()) {
                    this.players[slot].group = this.obj[ball].group;
                    // 1 - group gives the opponent the other of groups 0 and 1.
                    this.players[1 - slot].group = 1 - this.obj[ball].group;
                    this.groupsSet = true;
                }
            }
            else {
                this.gameOver = true;
                // The win needs the shooter on the eight, their own ball hit and the first ball
                // pocketed this shot in the shooter's group; otherwise the opponent takes the
                // game.
                if (this.onEightBall & this.ownBallHit & this.obj[toInt(this.insaccate.firstElement())].group == this.players[this.shooter].group) {
                    System.out.println("winner1");
                    this.chivince = this.shooter;
                }
                else {
                    System.out.println("winner2");
                    this.chivince = 1 - this.shooter;
                }
            }
        }
    }

    /**
     * Exactly one slot has turn 1. updateTurn reads it to pick the shooter.
     */
    public void swapTurn() {
        // Object balls are stopped and redrawn before the turn passes, and resetCueState
        // afterwards clears the shot bookkeeping.
        this.resetBalls();
        if (this.players[1].turn == 1) {
            this.players[0].turn = 1;
            this.players[1].turn = 0;
        }
        else {
            this.players[0].turn = 0;
            this.players[1].turn = 1;
        }
        this.resetCueState();
    }

    /**
     * Returns true when the shooter keeps the turn. That needs their own ball hit first, no
     * scratch, an own ball pocketed, and the 8 pocketed only if they are on the eight. slot is the
     * shooting slot.
     */
    public boolean evaluateShot(final int slot) {
        // A player on the eight (group 2) loses when pocketedBall is 0. Anyone else loses when it
        // is 8.
        if (this.players[this.shooter].group == 2) {
            if (this.pocketedBall == 0) {
                this.gameOver = true;
                this.chivince = 1 - this.shooter;
                return false;
            }
        }
        else if (this.pocketedBall == 8) {
            this.gameOver = true;
            this.chivince = 1 - this.shooter;
        }
        // On an open table the first ball pocketed this real shot decides the groups for whichever
        // slot has the turn, unless the shot was a scratch.
        if (!this.simulating && (this.players[0].group == -1 & this.players[1].group == -1) && !this.insaccate.isEmpty()) {
            if (this.players[0].turn == 1) {
                this.ownBallHit = true;
                if (!this.scratch) {
                    this.assignGroup(toInt(this.insaccate.firstElement()), this.players[0].id);
                }
            }
            else {
                this.ownBallHit = true;
                if (!this.scratch) {
                    this.assignGroup(toInt(this.insaccate.firstElement()), this.players[1].id);
                }
            }
        }
        // Only once both slots have groups are the first contact and the pocketed ball judged
        // against the shooter's group.
        if ((this.players[0].group != -1 & this.players[1].group != -1)) {
            if (this.firstHit != -1 && this.obj[this.firstHit].group == this.players[slot].group) {
                this.ownBallHit = true;
            }
            if ((this.pocketedBall != -1 & this.pocketedBall != 0) && this.obj[this.pocketedBall].group == this.players[slot].group) {
                this.ownPocketed = true;
            }
            // cueFoul is set when the cue ball drops, so it turns into a scratch for the result
            // below.
            if (this.cueFoul != -1) {
                this.scratch = true;
            }
        }
        // A scratch on the shot that handed out groups opens the table again.
        if (this.groupsSet && this.scratch) {
            this.players[0].group = -1;
            this.players[1].group = -1;
        }
        // Off the eight, a pocketed 8 loses the turn; on the eight, the 8 must have dropped to
        // keep it.
        if (!this.onEightBall) {
            return this.ownBallHit & !this.scratch & this.ownPocketed & !this.eightPocketed;
        }
        return this.ownBallHit & !this.scratch & this.ownPocketed & this.eightPocketed;
    }

    /**
     * Sets the current player's group to 2 once none of their group is left. After that the loop
     * cannot return false, so the result stays true.
     */
    public boolean checkGroupCleared() {
        if (this.players[this.shooter].group != -1) {
            for (int i = 1; i < 16; ++i) {
                // Ball 8 is skipped, and once the group is 2 no ball can match, so the method goes
                // on to return true.
                if (this.players[this.shooter].group != 2 && (i != 0 & i != 8) && this.obj[i].group == this.players[this.shooter].group && !this.obj[i].pocketed) {
                    return false;
                }
            }
            this.players[this.shooter].group = 2;
            return true;
        }
        return false;
    }

    /**
     * Shows one foul message, redraws the HUD and, outside simulation, holds the screen for 30
     * frames of about 120 ms before the turn changes.
     */
    public void showFoulMessage() {
        this.drawing = true;
        // The checks run in order, so a wrong first contact is reported before a missed pocket,
        // and a scratch is reported only when neither applies.
        if ((!this.ownBallHit & this.players[0].group != -1)) {
            this.drawLabel(0, 3000, 5000, "not own ball");
        }
        else if (this.pocketedBall == -1) {
            this.drawLabel(0, 3000, 5000, "change turn");
        }
        else if (this.scratch & !this.simulating) {
            this.drawLabel(0, 3000, 5000, "scratch");
        }
        this.endTurn();
        this.foulMessageFrames = 0;
        if (!this.simulating) {
            while (this.foulMessageFrames < 30) {
                ++this.foulMessageFrames;
                this.refresh();
                this.waitMe(120);
            }
        }
    }

    /**
     * Puts the mean position of the CPU's targets into targetX and targetY. The targets are its
     * unpocketed group, or every unpocketed object ball when it has no group. With group 2 nothing
     * is added and the old target stays. Example: balls at x 6600 and 7800 give 7200.
     */
    public void computeAverage() {
        if ((this.players[1].group != -1 & this.players[1].group != 2)) {
            for (int i = 1; i < 16; ++i) {
                if (!this.obj[i].pocketed && this.obj[i].group == this.players[1].group) {
                    // Ball numbers go into the Vector as strings and are read back with toInt.
                    this.fullOrLine.addElement(ballKey(i));
                }
            }
        }
        else if (this.players[1].group != 2) {
            for (int j = 1; j < 16; ++j) {
                if (!this.obj[j].pocketed) {
                    this.fullOrLine.addElement(ballKey(j));
                }
            }
        }
        int sumX = 0;
        int sumY = 0;
        if (!this.fullOrLine.isEmpty()) {
            for (int k = 0; k < this.fullOrLine.size(); ++k) {
                sumX += this.obj[toInt(this.fullOrLine.elementAt(k))].x;
                sumY += this.obj[toInt(this.fullOrLine.elementAt(k))].y;
            }
            // The list cannot be empty inside this branch, so the size is always nonzero here.
            if (!(this.fullOrLine.size() == 0)) {
                this.targetX = sumX / this.fullOrLine.size();
                this.targetY = sumY / this.fullOrLine.size();
            }
            this.fullOrLine.removeAllElements();
        }
    }

    /**
     * Clears the per-shot bookkeeping and, after a real scratch, puts the cue ball back on its
     * spot before clearing the scratch.
     */
    public void resetCueState() {
        this.resetBalls();
        this.cleanup();
        this.groupsSet = false;
        this.firstHit = -1;
        this.ownBallHit = false;
        this.pocketedBall = -1;
        this.ownPocketed = false;
        if (this.scratch & !this.simulating) {
            // put the cue ball back on its spot, shifted until it is clear of the other balls
            this.obj[0].x = 9000;
            this.obj[0].y = 16600;
            this.obj[0].speed = 0;
            this.obj[0].pocketed = false;
            for (int i = 1; i < 16; ++i) {
                if (!this.obj[i].pocketed) {
                    // Each pass moves the cue ball 1200 to the right until it is 1200 or more from
                    // ball i. Example: a ball at x 9500 on the same y gives distances 500, then
                    // 1700, so one shift is made.
                    while (this.distance(0, i) < 1200) {
                        this.obj[0].x += 600;
                        this.obj[0].x += 600;
                    }
                    // If that pushes the cue ball past x 15000 it starts again at 9000 and moves
                    // left instead.
                    if (this.obj[0].x > 15000) {
                        this.obj[0].x = 9000;
                        while (this.distance(0, i) < 1200) {
                            this.obj[0].x -= 600;
                            this.obj[0].x -= 600;
                        }
                    }
                }
            }
            if (this.drawing) {
                this.repaint();
            }
        }
        this.cueFoul = -1;
        this.scratch = false;
    }

    /**
     * Red crosshair at the aim point: a centre pixel and four arms running from 3 to 7 px out.
     */
    public void drawAimMarker() {
        if (this.aiming && this.drawing) {
            this.graphics.setColor(250, 0, 0);
            this.graphics.drawLine(this.cue.x + this.scrollX / 100, this.cue.y + this.scrollY / 100, this.cue.x + this.scrollX / 100, this.cue.y + this.scrollY / 100);
            this.graphics.drawLine(this.cue.x + this.scrollX / 100, this.cue.y + 3 + this.scrollY / 100, this.cue.x + this.scrollX / 100, this.cue.y + 7 + this.scrollY / 100);
            this.graphics.drawLine(this.cue.x + this.scrollX / 100, this.cue.y - 3 + this.scrollY / 100, this.cue.x + this.scrollX / 100, this.cue.y - 7 + this.scrollY / 100);
            this.graphics.drawLine(this.cue.x - 3 + this.scrollX / 100, this.cue.y + this.scrollY / 100, this.cue.x - 7 + this.scrollX / 100, this.cue.y + this.scrollY / 100);
            this.graphics.drawLine(this.cue.x + 3 + this.scrollX / 100, this.cue.y + this.scrollY / 100, this.cue.x + 7 + this.scrollX / 100, this.cue.y + this.scrollY / 100);
        }
    }

    /**
     * One physics step for a ball: friction, movement along its heading, rolling animation, then
     * pocket and cushion checks.
     */
    public void moveBall(final int ball) {
        // Friction removes speed / 70 plus trig.sign(speed) each step; for speed 1000 the first
        // part is 14.
        this.obj[ball].speed -= this.obj[ball].speed / 70 + this.trig.sign(this.obj[ball].speed);
        // The old position is kept so resolveCollision can step the ball back out of an overlap.
        this.obj[ball].prevX = this.obj[ball].x;
        this.obj[ball].prevY = this.obj[ball].y;
        this.obj[ball].x += this.trig.cos(this.obj[ball].angle) * this.obj[ball].speed / 67;
        this.obj[ball].y -= this.trig.sin(this.obj[ball].angle) * this.obj[ball].speed / 67;
        // animStep 0 and 1 select frames 8 and 9, and steps 2 and 3 keep the last one; animTick
        // grows by speed / 10 and each time it passes 50 the step advances, so faster balls
        // animate faster.
        if (this.obj[ball].speed != 0) {
            if (this.obj[ball].animStep == 0) {
                this.obj[ball].frame = 8;
            }
            if (this.obj[ball].animStep == 1) {
                this.obj[ball].frame = 9;
            }
        }
        this.obj[ball].animTick += this.obj[ball].speed / 10;
        if (this.obj[ball].animTick > 50) {
            this.obj[ball].animTick = 0;
            ++this.obj[ball].animStep;
        }
        if (this.obj[ball].animStep > 3) {
            this.obj[ball].animStep = 0;
        }
        // Pockets are checked before cushions, so a ball heading into a pocket mouth is captured
        // rather than bounced.
        this.checkPocketed(ball);
        this.keepInside(ball);
    }

    /**
     * Six pockets in hundredths: four corners at about 27 and 149 px across, 14 and 194 px down,
     * and two side pockets at 19 and 157 px across, 105 px down.
     */
    public void initPockets() {
        try {
            (this.pockets[0] = new Point()).x = 2700;
            this.pockets[0].y = 1400;
            (this.pockets[1] = new Point()).x = 1900;
            this.pockets[1].y = 10500;
            (this.pockets[2] = new Point()).x = 2700;
            this.pockets[2].y = 19400;
            (this.pockets[3] = new Point()).x = 14900;
            this.pockets[3].y = 19400;
            (this.pockets[4] = new Point()).x = 15700;
            this.pockets[4].y = 10500;
            (this.pockets[5] = new Point()).x = 14900;
            this.pockets[5].y = 1400;
        }
        catch (Exception ex) {}
    }

    /**
     * Ball numbers are kept as strings in the Vectors; toInt and ballKey convert back and forth.
     */
    public int toInt(final Object o) {
        return Integer.parseInt(o.toString());
    }

    public String ballKey(final int i) {
        return Integer.toString(i);
    }

    public void cleanup() {
        this.insaccate.removeAllElements();
    }

    /**
     * A ball is taken by a pocket whose centre lies within 1100 hundredths on each axis. A real
     * shot records the ball and judges it for the win and the turn, while a simulated shot only
     * adjusts shotScore.
     */
    public void checkPocketed(final int ball) {
        for (int i = 0; i < 6; ++i) {
            if (this.trig.abs(this.obj[ball].x - this.pockets[i].x) < 1100 & this.trig.abs(this.obj[ball].y - this.pockets[i].y) < 1100 & !this.obj[ball].pocketed) {
                this.obj[ball].pocketed = true;
                this.inPocket = true;
                if (!this.simulating) {
                    this.insaccate.addElement(Integer.toString(ball));
                }
                if (!this.gameOver & !this.simulating) {
                    if (ball == 8) {
                        this.eightPocketed = true;
                        // Pocketing the 8 wins only when the shooter is on the eight, hit the 8
                        // first and has group 2. Any other pocketed 8 gives the game to the
                        // opponent.
                        if (this.onEightBall & this.firstHit == 8 & this.players[this.shooter].group == 2) {
                            this.gameOver = true;
                            this.chivince = this.shooter;
                        }
                        else {
                            this.gameOver = true;
                            this.chivince = 1 - this.shooter;
                        }
                    }
                }
                else if (this.simulating & ball == 8 & !this.onEightBall) {
                    this.shotScore = -50;
                }
                else if (this.simulating & ball == 8 & this.onEightBall) {
                    this.shotScore += 40;
                }
                if (!this.simulating) {
                    // Only the first pocketed ball of the shooter's group, or any object ball on
                    // an open table, sets pocketedBall and ownPocketed; later matching balls just
                    // replace pocketedBall.
                    if (this.pocketedBall == -1 & this.cueFoul != 1) {
                        if (this.players[this.shooter].group != -1) {
                            if (this.obj[ball].group == this.players[this.shooter].group) {
                                this.ownPocketed = true;
                                this.pocketedBall = ball;
                            }
                        }
                        else if (ball != 0) {
                            this.ownPocketed = true;
                            this.pocketedBall = ball;
                            if (this.players[this.shooter].group == 2) {
                                this.gameOver = true;
                                this.chivince = 1 - this.shooter;
                            }
                        }
                    }
                    else if (this.obj[ball].group == this.players[this.shooter].group) {
                        this.pocketedBall = ball;
                    }
                }
                // A pocketed cue ball in a real shot is a scratch; cueFoul = 1 also makes
                // evaluateShot treat it as one.
                if (ball == 0 & !this.simulating) {
                    this.shotScore = -30;
                    this.cueFoul = 1;
                    this.scratch = true;
                }
                else if (this.simulating) {
                    // In simulation, pocketing a ball after the cue ball first touched the wrong
                    // group scores -30; on an open table each pocketed ball costs 5.
                    if (this.players[this.shooter].group != -1) {
                        if (this.simFirstHit != -1 && this.obj[this.simFirstHit].group != this.players[this.shooter].group) {
                            this.shotScore = -30;
                        }
                    }
                    else {
                        this.shotScore -= 5;
                    }
                }
            }
            else {
                this.inPocket = false;
            }
        }
    }

    /**
     * Tests all 120 pairs of balls on the table, recording the cue ball's first contact in
     * firstHit, or in simFirstHit during simulation, then bounces each touching pair.
     */
    public void checkCollisions() {
        for (int i = 0; i < 15; ++i) {
            for (int j = i + 1; j < 16; ++j) {
                // A cheap 1200 box test on each axis comes before the distance check; balls touch
                // when their centres are 1150 or less apart, a little under the 1200 diameter.
                if ((!this.obj[i].pocketed & !this.obj[j].pocketed) && (this.trig.abs(this.obj[i].x - this.obj[j].x) <= 1200 & this.trig.abs(this.obj[i].y - this.obj[j].y) <= 1200) && TrigTable.isqrt((this.obj[i].x - this.obj[j].x) * (this.obj[i].x - this.obj[j].x) + (this.obj[i].y - this.obj[j].y) * (this.obj[i].y - this.obj[j].y)) <= 1150) {
                    if (!this.simulating) {
                        if (this.firstHit == -1) {
                            if (i == 0) {
                                this.firstHit = j;
                                System.out.println("--------------------->" + this.firstHit);
                            }
                            else if (j == 0) {
                                this.firstHit = i;
                                System.out.println("--------------------->" + this.firstHit);
                            }
                        }
                    }
                    else if (this.simFirstHit == -1) {
                        if (i == 0) {
                            this.simFirstHit = j;
                        }
                        else if (j == 0) {
                            this.simFirstHit = i;
                        }
                    }
                    this.resolveCollision(i, j);
                }
            }
        }
    }

    public int distance(final int a, final int b) {
        final int dx = this.obj[a].x - this.obj[b].x;
        final int dy = this.obj[a].y - this.obj[b].y;
        return TrigTable.isqrt(dx * dx + dy * dy);
    }

    public void resolveCollision(final int a, final int b) {
        // Both balls go back to their positions before this step, so the bounce is worked out from
        // where they had not yet overlapped.
        this.obj[a].collided = 1;
        this.obj[b].collided = 1;
        this.obj[a].x = this.obj[a].prevX;
        this.obj[a].y = this.obj[a].prevY;
        this.obj[b].x = this.obj[b].prevX;
        this.obj[b].y = this.obj[b].prevY;
        // (dx, dy) points from ball b to ball a. It is passed to angleOf as (-dy, dx) scaled to
        // length 100, the same pattern angleBetween and aimAngleTo use. backAngle is lineAngle
        // turned by 180 degrees. A zero distance is forced to 1 so the divisions cannot fail.
        final int dx = this.obj[a].x - this.obj[b].x;
        final int dy = this.obj[a].y - this.obj[b].y;
        int length = TrigTable.isqrt(dx * dx + dy * dy);
        if (length == 0) {
            length = 1;
        }
        final int normalX = -(dy * 100) / length;
        final int normalY = dx * 100 / length;
        final int lineAngle = this.trig.angleOf(normalX, normalY);
        final int backAngle = (int) this.trig.mod(lineAngle + 180, 360L);
        final int angleA = this.obj[a].angle;
        final int relativeA = (int) this.trig.mod(this.trig.angleDiff(angleA, backAngle), 360L);
        final int angleB = this.obj[b].angle;
        final int relativeB = (int) this.trig.mod(this.trig.angleDiff(angleB, lineAngle), 360L);
        // Ball a's heading is measured against backAngle and ball b's against lineAngle. Each is
        // split into an along-line part vx and a cross part vy, scaled by speed / 100.
        this.obj[a].velocity.vx = this.trig.cos(relativeA) * this.obj[a].speed / 100;
        this.obj[a].velocity.vy = -this.trig.sin(relativeA) * this.obj[a].speed / 100;
        this.obj[b].velocity.vx = this.trig.cos(relativeB) * this.obj[b].speed / 100;
        this.obj[b].velocity.vy = -this.trig.sin(relativeB) * this.obj[b].speed / 100;
        // Each new speed mixes one component from each ball. Ball a takes its own vx with b's vy,
        // and b takes its vx with a's vy. Each new heading is then turned back by the angle its
        // parts were measured against.
        final int speedA = TrigTable.isqrt(this.obj[a].velocity.vx * this.obj[a].velocity.vx + this.obj[b].velocity.vy * this.obj[b].velocity.vy);
        final int speedB = TrigTable.isqrt(this.obj[b].velocity.vx * this.obj[b].velocity.vx + this.obj[a].velocity.vy * this.obj[a].velocity.vy);
        // A ball left with zero speed keeps angle -1, which does not move it, since moveBall
        // scales movement by speed.
        int newAngleA = -1;
        int newAngleB = -1;
        if (speedA != 0) {
            newAngleA = (int) this.trig.mod(this.trig.angleOf(this.obj[b].velocity.vy * 100 / speedA, this.obj[a].velocity.vx * 100 / speedA) + backAngle, 360L);
        }
        if (speedB != 0) {
            newAngleB = (int) this.trig.mod(this.trig.angleOf(this.obj[a].velocity.vy * 100 / speedB, this.obj[b].velocity.vx * 100 / speedB) + lineAngle, 360L);
        }
        this.obj[a].speed = speedA;
        this.obj[b].speed = speedB;
        this.obj[a].angle = newAngleA;
        this.obj[b].angle = newAngleB;
    }

    /**
     * Called by keepInside for every ball still on the table; it does nothing here.
     */
    public void hookBall(final int ball) {}

    /**
     * Bounces a ball off the four cushions and clamps it back inside the rail. Near the corners
     * and the side-pocket gap (y 9700 to 11100) no cushion applies, and checkPocketed runs
     * instead.
     */
    public void keepInside(final int ball) {
        if (!this.obj[ball].pocketed) {
            this.hookBall(ball);
            // The bottom cushion spans x 3500 to 14000, past which the corner pockets lie; the
            // ball's heading is reflected and y is pinned to 18900.
            if ((this.obj[ball].y > 18900 & this.obj[ball].x > 3500) & this.obj[ball].x < 14000) {
                this.obj[ball].angle = this.trig.reflect(360, this.obj[ball].angle);
                this.obj[ball].y = 18900;
            }
            else {
                this.checkPocketed(ball);
            }
            if ((this.obj[ball].y < 2000 & this.obj[ball].x > 3500) & this.obj[ball].x < 14000) {
                this.obj[ball].angle = this.trig.reflect(180, this.obj[ball].angle);
                this.obj[ball].y = 2000;
            }
            else {
                this.checkPocketed(ball);
            }
            // Example: a ball at x 2500, y 10400 is in the side gap, so it does not bounce, and
            // checkPocketed finds pocket (1900, 10500) within 1100 on both axes.
            if (this.obj[ball].x < 3300 & (this.obj[ball].y > 1900 & this.obj[ball].y < 9700 | this.obj[ball].y > 11100 & this.obj[ball].y < 18800)) {
                this.obj[ball].angle = this.trig.reflect(90, this.obj[ball].angle);
                this.obj[ball].x = 3300;
            }
            else {
                this.checkPocketed(ball);
            }
            if (this.obj[ball].x > 14200 & (this.obj[ball].y > 1900 & this.obj[ball].y < 9700 | this.obj[ball].y > 11100 & this.obj[ball].y < 18800)) {
                this.obj[ball].angle = this.trig.reflect(270, this.obj[ball].angle);
                this.obj[ball].x = 14200;
            }
            else {
                this.checkPocketed(ball);
            }
        }
    }

    /**
     * Frees the balls and the table image, reloads the title, then redraws the menu each frame
     * until a choice clears inMenu.
     */
    public void showMenu() {
        if (this.inMenu) {
            for (int i = 0; i < 16; ++i) {
                this.obj[i] = null;
                System.gc();
            }
            this.sp[0] = null;
            System.gc();
            this.loadImage(17, "/effect/title.png");
            this.proviamo = false;
            int swingDir = 1;
            int swing = 0;
            int demoBlink = 0;
            while (this.inMenu) {
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.w, this.height);
                this.eventoX = 100;
                this.eventoY = 100;
                this.drawSprite(17, (this.w - this.sp[17].getWidth()) / 2 * 100, 100);
                this.handleInput();
                // swingDir 1 counts swing up and 0 counts it down, flipping at 5 and -5.
                if (swingDir != 0) {
                    ++swing;
                }
                else {
                    --swing;
                }
                // swing goes between -5 and 5, moving the selected item up to 5 px sideways.
                if (swing >= 5 | swing <= -5) {
                    swingDir = ((swingDir == 0) ? 1 : 0);
                }
                if (this.demo) {
                    // demoBlink draws the label on counts 1 to 9 and resets after 20, so it shows
                    // for 9 of every 21 frames.
                    if (++demoBlink < 10) {
                        this.drawLabel(0, this.w * 100 - 6000, this.height * 100 - 4000, "demo");
                    }
                    else if (demoBlink > 20) {
                        demoBlink = 0;
                    }
                }
                if (this.menuPos == 0) {
                    this.drawLabel(0, 1000 + swing * 100, 4000, "play now");
                    this.drawLabel(0, 1000, 6000, "difficulty  " + this.difficulty);
                    this.drawLabel(0, 1000, 8000, "keys");
                    this.drawLabel(0, 1000, 10000, "exit");
                }
                else if (this.menuPos == 2000) {
                    this.drawLabel(0, 1000, 4000, "play now");
                    this.drawLabel(0, 1000 + swing * 100, 6000, "difficulty  " + this.difficulty);
                    this.drawLabel(0, 1000, 8000, "keys");
                    this.drawLabel(0, 1000, 10000, "exit");
                }
                else if (this.menuPos == 4000) {
                    this.drawLabel(0, 1000, 4000, "play now");
                    this.drawLabel(0, 1000, 6000, "difficulty  " + this.difficulty);
                    this.drawLabel(0, 1000 + swing * 100, 8000, "keys");
                    this.drawLabel(0, 1000, 10000, "exit");
                }
                else if (this.menuPos == 6000) {
                    this.drawLabel(0, 1000, 4000, "play now");
                    this.drawLabel(0, 1000, 6000, "difficulty  " + this.difficulty);
                    this.drawLabel(0, 1000, 8000, "keys");
                    this.drawLabel(0, 1000 + swing * 100, 10000, "exit");
                }
                this.refresh();
                this.waitMe(120);
            }
        }
    }

    /**
     * Shows the register prompt until a key or registered clears demandaServizio; registered also
     * switches on demo mode.
     */
    public void showIntro() {
        while (this.demandaServizio) {
            this.handleInput();
            if (this.registered) {
                this.demandaServizio = false;
                this.demo = true;
                break;
            }
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, this.w, this.height);
            this.drawLabel(0, 3000, 5000, "press 0");
            this.drawLabel(0, 3000, 7000, "to register");
            this.drawLabel(0, 3000, 9000, "5 to exit");
            this.waitMe(120);
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Fills the trig table from a resource; run calls it before the menu, so all angle and sine
     * work has its data.
     */
    public void loadPhysicsTable() {
        this.trig.loadTable("/effect/tabella.txt");
    }

    /**
     * With a group, adds the CPU's unpocketed balls of that group, so with group 2 only ball 8
     * qualifies; with no group it adds all 15 object balls, pocketed ones included.
     */
    public void collectTargets() {
        this.targets.removeAllElements();
        for (int i = 1; i < 16; ++i) {
            if (this.players[1].group != -1) {
                if (!this.obj[i].pocketed && this.obj[i].group == this.players[1].group) {
                    this.targets.addElement(this.ballKey(i));
                }
            }
            else {
                this.targets.addElement(this.ballKey(i));
            }
        }
    }

    /**
     * Heading from the ball numbered from to the one numbered to. A zero distance is treated as 1.
     */
    public int aimAngleTo(final int from, final int to) {
        int length = this.distance(from, to);
        if (length == 0) {
            length = 1;
        }
        return this.trig.angleOf(-(100 * (this.obj[to].y - this.obj[from].y) / length), 100 * (this.obj[to].x - this.obj[from].x) / length);
    }

    public int pickShotAngle(final int angle) {
        if (this.difficulty == 1) {
            // myRand(3) is 0, 1 or 2, and 3 only rarely. The aim is therefore off by 2 degrees
            // about two times in three on difficulty 1, one time in three on difficulty 2, and
            // never on difficulty 3. The result is wrapped, so 0 or 1 becomes 358 or 359.
            if (this.myRand(3L) < 2) {
                return (int) this.trig.mod(angle - 2, 360L);
            }
        }
        else if (this.difficulty == 2) {
            if (this.myRand(3L) < 1) {
                return (int) this.trig.mod(angle - 2, 360L);
            }
        }
        else if (this.difficulty == 3) {
            return angle;
        }
        return angle;
    }

    // Simulates candidate shots at each target ball and keeps the best-scoring angle and power.
    public void planCpuShot() {
        // Draws the HUD and the thinking image before the slow simulation starts, so the screen
        // shows the CPU is at work.
        this.endTurn();
        this.drawing = true;
        this.drawSprite(23, (this.w * 100 - this.sp[23].getWidth() * 100) / 2, (this.height * 100 - this.sp[23].getHeight() * 100) / 2);
        this.repaint();
        this.refresh();
        this.waitMe(120);
        // A CPU slot on its first shot skips simulation, shoots at power 90 (speed 1800) with a
        // heading from angleBetween, then clears the flag.
        if (!this.players[1].firstShot) {
            // Takes a snapshot of all 16 balls into oggetti, creating the entries on first use.
            for (int i = 0; i < 16; ++i) {
                if (this.oggetti[i] == null) {
                    this.oggetti[i] = new RealPocket();
                }
                this.oggetti[i].angle = this.obj[i].angle;
                this.oggetti[i].pocketed = this.obj[i].pocketed;
                this.oggetti[i].sprite = this.obj[i].sprite;
                this.oggetti[i].collided = this.obj[i].collided;
                this.oggetti[i].x = this.obj[i].x;
                this.oggetti[i].y = this.obj[i].y;
                this.oggetti[i].prevX = this.obj[i].prevX;
                this.oggetti[i].prevY = this.obj[i].prevY;
                this.oggetti[i].speed = this.obj[i].speed;
                this.oggetti[i].waiting = this.obj[i].waiting;
                this.oggetti[i].minY = this.obj[i].minY;
                this.oggetti[i].angle = this.obj[i].angle;
                this.oggetti[i].animTick = this.obj[i].animTick;
                this.oggetti[i].frame = this.obj[i].frame;
                this.oggetti[i].animStep = this.obj[i].animStep;
                this.oggetti[i].state = this.obj[i].state;
                this.oggetti[i].velocity = this.obj[i].velocity;
                this.oggetti[i].number = this.obj[i].number;
                this.oggetti[i].group = this.obj[i].group;
            }
            int chosenAngle = 0;
            this.collectTargets();
            for (int j = 0; j < this.targets.size(); ++j) {
                // Candidates aim at -5, -3, -1 and +1 degrees from the straight line to each
                // target. Power is random from 10 to 50, and the simulated speed is power * 20, as
                // the real shot's.
                this.aimBase = this.aimAngleTo(0, toInt(this.targets.elementAt(j))) - 5;
                for (int k = 0; k <= 6; k += 2) {
                    this.shotScore = 0;
                    this.simFirstHit = -1;
                    // The result is wrapped into 0 to 359 before the range checks that follow.
                    int angle = (int) this.trig.mod(this.aimBase + k, 360L);
                    if (angle > 360) {
                        angle -= 360;
                    }
                    if (angle < 0) {
                        angle = 360 + angle;
                    }
                    // Every candidate starts from the snapshot, so earlier candidates leave no
                    // trace on the table.
                    for (int l = 0; l < 16; ++l) {
                        this.obj[l].angle = this.oggetti[l].angle;
                        this.obj[l].pocketed = this.oggetti[l].pocketed;
                        this.obj[l].sprite = this.oggetti[l].sprite;
                        this.obj[l].collided = this.oggetti[l].collided;
                        this.obj[l].x = this.oggetti[l].x;
                        this.obj[l].y = this.oggetti[l].y;
                        this.obj[l].prevX = this.oggetti[l].prevX;
                        this.obj[l].prevY = this.oggetti[l].prevY;
                        this.obj[l].speed = this.oggetti[l].speed;
                        this.obj[l].waiting = this.oggetti[l].waiting;
                        this.obj[l].minY = this.oggetti[l].minY;
                        this.obj[l].angle = this.oggetti[l].angle;
                        this.obj[l].animTick = this.oggetti[l].animTick;
                        this.obj[l].frame = this.oggetti[l].frame;
                        this.obj[l].animStep = this.oggetti[l].animStep;
                        this.obj[l].state = this.oggetti[l].state;
                        this.obj[l].velocity = this.oggetti[l].velocity;
                        this.obj[l].number = this.oggetti[l].number;
                        this.obj[l].group = this.oggetti[l].group;
                    }
                    this.obj[0].angle = angle;
                    this.cue.power = 10 + (int) this.myRand(40L);
                    this.obj[0].speed = this.cue.power * 20;
                    this.resetFrameTimer();
                    boolean running = true;
                    // The candidate plays out without drawing until every ball stops, or stops
                    // early once the first contact is a ball outside the CPU's group.
                    while (running && !this.allBallsStopped()) {
                        for (int ball = 0; ball < 16; ++ball) {
                            if (!this.obj[ball].pocketed) {
                                this.moveBall(ball);
                            }
                        }
                        this.checkCollisions();
                        if ((this.simFirstHit != -1 && this.obj[this.simFirstHit].group != this.players[1].group) | j == this.targets.size()) {
                            running = false;
                        }
                    }
                    // Only a candidate that touched some ball is scored; pocketedBall and
                    // eightPocketed are written only by real shots, so their current values are
                    // read here.
                    if (this.simFirstHit != -1) {
                        if (!this.onEightBall && !this.eightPocketed) {
                            if (this.obj[this.simFirstHit].pocketed) {
                                this.shotScore += 10;
                            }
                            else if (this.pocketedBall != -1 && this.pocketedBall != 0 && this.pocketedBall != 8 && this.obj[this.pocketedBall].pocketed) {
                                this.shotScore += 5;
                            }
                        }
                        else if (!this.onEightBall & this.eightPocketed) {
                            this.shotScore -= 100;
                        }
                        else if (this.onEightBall & this.eightPocketed) {
                            this.shotScore += 100;
                        }
                    }
                    int fallbackAngle = 0;
                    int fallbackPower = 0;
                    // A candidate whose first contact is a CPU group ball, or that scored 0,
                    // becomes the fallback when the CPU has a group and pocketedBall is not 8; on
                    // an open table every candidate does.
                    if ((((this.simFirstHit != -1 && this.obj[this.simFirstHit].group == this.players[1].group) | this.shotScore == 0) & this.players[1].group != -1)) {
                        if (this.pocketedBall != 8) {
                            fallbackAngle = angle;
                            fallbackPower = this.cue.power;
                        }
                    }
                    else if (this.players[1].group == -1) {
                        fallbackAngle = angle;
                        fallbackPower = this.cue.power;
                    }
                    // The first candidate scoring above 0 is kept, k ends this target's candidates
                    // and targets is cleared, so no later target is tried. Otherwise zero-score
                    // or open-table candidates overwrite the fallback each time, so the last one
                    // tried wins.
                    if (this.shotScore > 0) {
                        this.bestAngle = angle;
                        this.targets.removeAllElements();
                        System.out.println(String.valueOf(fallbackAngle) + " " + fallbackPower);
                        chosenAngle = angle;
                        k = 6;
                        this.bestPower = this.cue.power;
                        System.out.println("endevaluate----------------");
                    }
                    else if (this.shotScore == 0 | this.players[1].group == -1) {
                        chosenAngle = fallbackAngle;
                        this.bestPower = fallbackPower;
                    }
                    // Restores the snapshot after each candidate, so the real shot starts from the
                    // position the CPU saw.
                    for (int ball = 0; ball < 16; ++ball) {
                        this.obj[ball].pocketed = this.oggetti[ball].pocketed;
                        this.obj[ball].sprite = this.oggetti[ball].sprite;
                        this.obj[ball].collided = this.oggetti[ball].collided;
                        this.obj[ball].x = this.oggetti[ball].x;
                        this.obj[ball].y = this.oggetti[ball].y;
                        this.obj[ball].prevX = this.oggetti[ball].prevX;
                        this.obj[ball].prevY = this.oggetti[ball].prevY;
                        this.obj[ball].speed = this.oggetti[ball].speed;
                        this.obj[ball].waiting = this.oggetti[ball].waiting;
                        this.obj[ball].minY = this.oggetti[ball].minY;
                        this.obj[ball].angle = this.oggetti[ball].angle;
                        this.obj[ball].animTick = this.oggetti[ball].animTick;
                        this.obj[ball].frame = this.oggetti[ball].frame;
                        this.obj[ball].animStep = this.oggetti[ball].animStep;
                        this.obj[ball].state = this.oggetti[ball].state;
                        this.obj[ball].velocity = this.oggetti[ball].velocity;
                        this.obj[ball].number = this.oggetti[ball].number;
                        this.obj[ball].group = this.oggetti[ball].group;
                    }
                }
            }
            this.aimBase = this.bestAngle;
            this.cue.power = this.bestPower;
            this.obj[0].angle = chosenAngle;
            // The difficulty error is applied last. Speed is cue.power * 20, so powers 10 to 50
            // give 200 to 1000.
            this.obj[0].angle = this.pickShotAngle(chosenAngle);
            this.obj[0].speed = this.cue.power * 20;
        }
        else {
            // The first CPU shot aims at the mean position of its targets, read in pixels from
            // targetX and targetY, at power 90.
            this.computeAverage();
            this.cue.power = 90;
            this.cue.x = this.targetX / 100;
            this.cue.y = this.targetY / 100;
            this.obj[0].angle = this.angleBetween(this.cue.x, this.cue.y, this.obj[0].x, this.obj[0].y);
            this.obj[0].speed = this.cue.power * 20;
            this.players[1].firstShot = false;
        }
        // simulating is cleared before the real shot runs, so checkPocketed and checkCollisions
        // record into the real bookkeeping again.
        this.simulating = false;
        this.resetCueState();
        this.waitingShot = false;
        // cpuFired marks that the CPU has fired. updateTurn does not plan again until the
        // shot is evaluated and the flag is cleared.
        this.cpuFired = true;
        this.resetFrameTimer();
        this.drawing = true;
    }

    /**
     * simulating is set before planning, so the ball moves made while searching leave the real
     * shot bookkeeping untouched.
     */
    public void startCpuTurn() {
        this.simulating = true;
        this.nineSvelto = false;
        this.planCpuShot();
    }

    /**
     * Per-frame work for the human's turn: read keys, keep the aim point on the table, draw the
     * aim marker, guide and cue, then handle charging and firing.
     */
    public void updateFrame() {
        this.handleInput();
        this.clampCue();
        this.drawAimMarker();
        if (this.aiming) {
            this.drawAimGuide(this.cue.x, this.cue.y, this.obj[0].x, this.obj[0].y);
            // The cue is pulled back power / 3 pixels, at most 35 for a full charge of 105.
            this.drawCue(this.cue.x, this.cue.y, this.obj[0].x, this.obj[0].y, this.cue.power / 3);
            this.strokeFrames = 10;
            this.strokeX = this.obj[0].x;
            this.strokeY = this.obj[0].y;
        }
        else if (this.strokeFrames > 0) {
            this.drawCue(this.cue.x, this.cue.y, this.strokeX, this.strokeY, 0);
            --this.strokeFrames;
        }
        this.drawPowerBar();
    }

    /**
     * Runs once per frame. It picks the shooter from players[].turn and lets the human aim or the
     * CPU fire once the balls stop. Each shot is evaluated when all balls have stopped again.
     */
    public void updateTurn() {
        if (this.players[0].turn == 1) {
            this.shooter = 0;
        }
        else if (this.players[1].turn == 1) {
            this.shooter = 1;
        }
        if (!this.gameOver) {
            if (this.shooter == 0) {
                this.updateFrame();
                this.onEightBall = this.checkGroupCleared();
            }
            else if (this.allBallsStopped() & !this.cpuFired) {
                this.onEightBall = this.checkGroupCleared();
                this.cue.power = 0;
                this.drawPowerBar();
                this.refresh();
                this.startCpuTurn();
                this.cue.power = 0;
                this.onEightBall = this.checkGroupCleared();
            }
            // After a shot, aiming becomes true on the frame the balls stop, and the shot is
            // judged once on that frame.
            if (!this.aiming) {
                this.aiming = this.allBallsStopped();
                if (this.aiming) {
                    if (this.shooter == 0) {
                        this.cue.power = 0;
                    }
                    // A failed shot with a shot under way shows the foul and passes the turn;
                    // otherwise the shooter keeps the turn with fresh bookkeeping.
                    if ((!this.evaluateShot(this.shooter) & !this.waitingShot)) {
                        this.showFoulMessage();
                        if (this.shooter == 1) {
                            this.cpuFired = false;
                        }
                        this.swapTurn();
                        this.waitingShot = true;
                    }
                    else {
                        this.resetCueState();
                        this.waitingShot = true;
                        this.cpuFired = false;
                    }
                }
            }
            else {
                this.aiming = this.allBallsStopped();
            }
        }
        else if (this.chivince == 0) {
            this.players[0].total += this.players[1].total;
        }
        else if (this.chivince == 1) {
            this.players[0].total -= this.players[1].total;
        }
    }

    /**
     * Returns the fastest unpocketed ball, the lowest number on ties, or ball 0 when nothing
     * moves, so the camera then rests on the cue ball.
     */
    public short findFastestBall() {
        int topSpeed = 0;
        short fastest = 0;
        for (short i = 0; i <= 15; ++i) {
            if (!this.obj[i].pocketed && this.obj[i].speed > topSpeed) {
                topSpeed = this.obj[i].speed;
                fastest = i;
            }
        }
        return fastest;
    }

    /**
     * Main game loop: each frame sets a camera target, moves and collides the balls, draws them,
     * runs the turn logic and the HUD, then paces itself to 120 ms.
     */
    public void runGameLoop() {
        if (this.playing) {
            this.inMenu = false;
            this.cue.x = 88;
            this.cue.y = 104;
            while (this.playing) {
                if (this.drawing) {
                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(0, 0, this.w, this.height);
                }
                final short fastestBall = this.findFastestBall();
                // The camera targets the fastest ball, centring it in the view.
                this.targetScrollX = -this.obj[fastestBall].x + this.w * 50;
                this.targetScrollY = -this.obj[fastestBall].y + this.height * 50;
                // While the human aims, an aim point beyond the visible edge pushes the camera
                // target toward it.
                if (this.aiming && this.shooter == 0) {
                    if (this.cue.y < -this.targetScrollY / 100) {
                        this.targetScrollY = -this.obj[0].y + this.height * 50 + (this.height - this.cue.y) * 80;
                    }
                    if (this.cue.y > this.height) {
                        this.targetScrollY = -this.obj[0].y + this.height * 50 - this.cue.y * 80;
                    }
                    if (-this.cue.x > this.targetScrollX / 100) {
                        this.targetScrollX = this.w * 50 - this.cue.x * 100;
                    }
                    if (this.cue.x > this.w) {
                        this.targetScrollX = this.w * 50 - this.cue.x * 100;
                    }
                }
                // Clamps the target to 0 down to -(176 - w) * 100; a 128-wide buffer gives -4800
                // to 0, and a full 176-wide buffer allows no scroll.
                if (this.targetScrollX < -100 * (176 - this.w)) {
                    this.targetScrollX = -100 * (176 - this.w);
                }
                if (this.targetScrollX > 0) {
                    this.targetScrollX = 0;
                }
                if (this.targetScrollY < -100 * (208 - this.height)) {
                    this.targetScrollY = -100 * (208 - this.height);
                }
                if (this.targetScrollY > 0) {
                    this.targetScrollY = 0;
                }
                // The view moves a tenth of the way to its target each frame, giving a smooth
                // follow.
                this.scrollX += (this.targetScrollX - this.scrollX) / 10;
                this.scrollY += (this.targetScrollY - this.scrollY) / 10;
                if (this.drawing) {
                    this.graphics.setColor(20, 120, 50);
                    this.graphics.fillRect(0, 0, this.w, this.height);
                }
                this.drawSprite(this.tableSprite, this.scrollX, this.scrollY);
                for (int i = 0; i < 16; ++i) {
                    if (!this.obj[i].pocketed) {
                        this.moveBall(i);
                    }
                }
                this.checkCollisions();
                for (int j = 0; j < 16; ++j) {
                    if (!this.obj[j].pocketed) {
                        this.drawBall(j);
                    }
                }
                this.updateTurn();
                this.endTurn();
                this.refresh();
                this.waitMe(120);
            }
        }
    }

    /**
     * Paints only on frames waitMe allowed, blocking until the repaint is done.
     */
    public void refresh() {
        if (this.drawing) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Keeps the aim point on the 176 by 208 table area, in pixels.
     */
    public void clampCue() {
        if (this.cue.x > 176) {
            this.cue.x = 176;
        }
        if (this.cue.x < 0) {
            this.cue.x = 0;
        }
        if (this.cue.y > 208) {
            this.cue.y = 208;
        }
        if (this.cue.y < 0) {
            this.cue.y = 0;
        }
    }

    /**
     * Restarting the clock makes the next waitMe count time from now, so time spent blocked
     * elsewhere is not counted as a late frame.
     */
    public void resetFrameTimer() {
        this.lastFrame = System.currentTimeMillis();
    }

    /**
     * Body of the game thread: loads everything, then alternates between the menu and the game
     * until exit is requested.
     */
    public void run() throws NullPointerException {
        this.loadRemaining -= 20;
        this.initScreen();
        this.loadRemaining -= 20;
        this.onInit();
        this.loadPhysicsTable();
        this.loadRemaining = 0;
        this.clearKeys();
        this.skipProgress = true;
        this.resetFrameTimer();
        this.drawing = true;
        // showMenu returns once a choice clears inMenu; only the play choice leaves playing set,
        // and runGameLoop runs until the round resets.
        while (!this.exitRequested) {
            if (this.demandaServizio & this.demo) {
                this.showIntro();
            }
            this.showMenu();
            if (this.playing) {
                this.runGameLoop();
            }
        }
        this.shutdown();
    }
    
    /**
     * Drops the thread reference and the image and key arrays, then tells the MIDlet it is
     * destroyed.
     */
    void shutdown() {
        this.runner = null;
        this.releaseImages();
        this.mdl.notifyDestroyed();
    }

    public void releaseImages() {
        this.sp = null;
        this.keyStates = null;
    }

    /**
     * n is not used; x and y are in hundredths and become pixels for a white, left-aligned string,
     * drawn whatever the drawing flag says.
     */
    public void drawLabel(final int n, final int x, final int y, final String text) {
        this.drawText(text, x / 100, y / 100, false);
    }
}
