/*
 * Runs one round of a puzzle game on a 128-pixel-square screen. Falling pieces sit in a fixed pool
 * of fifteen slots; moveSlots moves each one every tick in polar coordinates around the screen
 * centre and hands it to a GameBoard, which decides when a piece lands, clears matches or leaves
 * the board stuck. update drives play from keypad input, while setMode plus advanceTick replay
 * scripted demo boards. Level-indexed tables, built by the first resetGame, set spawn delay, slot
 * threshold, fall speed and special-piece chance. Scoring feeds a combo meter that resolveCombo
 * turns into a spiralling piece; save and load use the same field order, and paint draws
 * everything from sprite strips.
 */
package com.nokia.mid.appl.tpop;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClockGame implements GlobalDefs {

    public Random random;


    TriplePop midlet;


    /**
     * Top-left pixel of the five-digit score readout.
     */
    int counterX;


    int counterY;


    /**
     * Top-left pixel of the HH:MM:SS readout, which is 42 pixels wide, so starting at x 84 it ends
     * at 126.
     */
    int clockX;


    int clockY;


    /**
     * Pixel strips indexed 0 to 6, all 4444 ARGB: 0 piece icons (78 px wide, 6x6 tiles), 1 badge
     * overlays, 2 score markers, 3 digits, 4 combo bar, 5 pause banner, 6 end banner.
     */
    public static short[][] sprites;


    public static int[][] spriteOffsets;


    /**
     * Copy of sprite 0 taken in loadSpriteSet(0); restoreBoardSprite copies it back so tile swaps
     * never stack.
     */
    short[] spriteBackup;


    public short[] shade;


    /**
     * Scratch buffer for one 6x6 tile during swapTiles.
     */
    short[] temp = new short[36];


    public static Image background;

    // Each slot: x, y, kind, fall speed, spawn type, direction, radius | angle
    private int[][] slots;


    /**
     * True where the matching slot row is unused; freeSlots keeps the count so save and canSpawn
     * need not scan.
     */
    private boolean[] slotFree;


    private int freeSlots;


    private GameBoard board = null;


    /**
     * Level tables have 51 entries so they can be indexed directly by level 1 to 50; resetGame
     * never fills entry 0.
     */
    int[] delayTable;


    byte[] thresholdTable;


    int[] fallSpeedTable;


    int[] specialChanceTable;


    /**
     * Demo script chosen by setMode; advanceTick branches on it.
     */
    public byte mode = 0;


    public int level = 1;


    /**
     * Spawn delay counter: spawnItem sets it from delayTable and decayCooldown takes 400 per
     * moveSlots pass; canSpawn waits for it to reach zero or below.
     */
    public int cooldown = 0;


    /**
     * Frame counter; updateClock counts ten ticks as one second and advanceTick uses it to time
     * demo steps.
     */
    public int tick;


    public int score = 0;


    /**
     * Combo meter, capped at 8 by addScore so it can index barWidths; resolveCombo spends it.
     */
    public int pendingCombo = 0;


    /**
     * Pixel widths of the combo bar fill for meter values 0 to 8.
     */
    public static final int[] barWidths = {0, 7, 13, 21, 27, 35, 42, 49, 55};


    public int hours = 0;


    public int minutes = 0;


    public int seconds = 0;


    /**
     * One entry per degree in 8.8 fixed point, so 256 means 1.0; filled by resetGame.
     */
    public static int[] sinTable = new int[360];


    public static int[] cosTable = new int[360];


    /**
     * Static, so the level tables and shade row are built only while it is false; update does
     * nothing until it is set.
     */
    public static boolean initialized = false;


    public boolean finished = false;


    /**
     * Ticks left before isFinished reports true; update counts it down once finished is set.
     */
    public int finishCountdown = 0;


    public boolean paused = false;


    static int[] taylorCoeffs = { 65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776 };


    /**
     * Only the bar sprite (4) is loaded here. The other sprites come later from loadSpriteSet,
     * which is why paint checks sprites 5 and 6 for null.
     */
    public static void loadSprites(TriplePop midlet) {
        sprites = new short[7][];
        spriteOffsets = new int[7][2];
        sprites[4] = midlet.decodePixels(516, spriteOffsets[4], null, true);
    }


    /**
     * Sizes the fifteen-slot pool and the level tables; resetGame fills their contents.
     */
    public ClockGame(TriplePop midlet) {
        this.midlet = midlet;
        random = new Random();
        slots = new int[15][7];
        slotFree = new boolean[15];
        freeSlots = 15;
        delayTable = new int[51];
        thresholdTable = new byte[51];
        fallSpeedTable = new int[51];
        specialChanceTable = new int[51];
        shade = new short[128];
        counterX = 2;
        counterY = 2;
        clockX = 84;
        clockY = 2;
        board = new GameBoard(this);
    }


    /**
     * Loads sprite strips in groups, each case filling different indices, so every group that
     * paint or the draw helpers read must be loaded first. Case 0 also keeps the backup of the
     * icon strip that swapTiles relies on.
     */
    public void loadSpriteSet(int n) {
        switch(n) {
            case 0:
                sprites[0] = midlet.decodePixels(752, spriteOffsets[0], null, false);
                spriteBackup = new short[sprites[0].length];
                System.arraycopy(sprites[0], 0, spriteBackup, 0, spriteBackup.length);

            break;
            case 2:
                sprites[5] = midlet.decodePixels(1864, spriteOffsets[5], null, false);
                sprites[1] = midlet.decodePixels(170, spriteOffsets[1], null, false);

            break;
            case 3:
                sprites[2] = midlet.decodePixels(635, spriteOffsets[2], null, false);

            break;
            case 1:
                sprites[3] = midlet.decodePixels(652, spriteOffsets[3], null, false);
                sprites[6] = midlet.decodePixels(1948, spriteOffsets[6], null, false);
        }
    }


    /**
     * Clears slots, board, clock and score, then sets the starting level from difficulty: 0 gives
     * level 1, 1 gives 10, 2 gives 20, anything else 1.
     */
    public void resetGame() {
        if (!initialized) {
            // The field level is the loop counter on purpose, because levelFactor reads it. It
            // ends at 51 and is set again from the difficulty below.
            for (level = 1; level < 51; level++) {
                // Delay starts at 7500 at level 1 and, since levelFactor halves by level 15, is
                // near 5000 there, tending toward 2500.
                delayTable[level] =
                        levelCurveReversed(2500 << 16, 7500 << 16, 1, 15) >> 16;
                // Slot threshold: 5 at level 1, about 10 by level 14, tending toward 15.
                thresholdTable[level] =
                        (byte) (levelCurve( 5 << 16, 15 << 16, 1, 14) >> 16);
                // Fall speed in 16.16: 5 << 15 is 2.5 pixels per tick at level 1, about 4.25 at
                // level 25, tending toward 6.
                fallSpeedTable[level] = levelCurve(
                        5 << 15, 6 << 16, 1, 25);
                // Special-type chance per thousand: 0 up to level 10, about 150 at level 20.
                specialChanceTable[level] = levelCurve(
                        0, 300 << 16, 10, 20) >> 16;
            }

            for (int n = 0; n < 360; n++) {
                // 1143 / 65536 is about pi/180, turning degrees into 16.16 radians; the >> 8 keeps
                // 8.8 results, so 90 degrees gives about 256.
                sinTable[n] = sinFixed(fixedMul(n << 16, 1143)) >> 8;
                cosTable[n] = cosFixed(fixedMul(n << 16, 1143)) >> 8;
            }

            for (int n = 0; n < 128; n++) {
                shade[n] = (short) TriplePop.packColor(8, 0, 0, 0);
            }
        }
        // Cleared during the reset so update returns false until the new state is complete.
        initialized = false;

        for (int n = 0; n < 15; n++) {
            slotFree[n] = true;
        }
        freeSlots = 15;

        board.reset();
        finished = false;
        finishCountdown = 0;
        pendingCombo = 0;
        paused = false;

        tick = 1;
        seconds = 0;
        minutes = 0;
        hours = 0;
        score = 0;

        switch (midlet.difficulty) {
            case 0:
                level = 1;

            break;
            case 1:
            case 2:
                level = 10 * midlet.difficulty;

            break;
            default:
                level = 1;
        }
        initialized = true;
    }


    /**
     * Builds a scripted demo board for advanceTick: each listed case resets the board and places
     * fixed cells, and some also queue a slot. Modes 11 to 14 preload the combo meter with 2, 4, 6
     * or 8 and a spiralling piece of kind 8 to 11. Unlisted modes keep the current board.
     */
    void setMode(int i) {
        mode = (byte) i;
        tick = 1;
        switch (i) {
            case 1:
                board.reset();
                board.placeCell(7, 6, 0);
                board.placeCell(7, 5, 1);

            break;
            case 2:
                board.reset();

                board.placeCell(7, 6, 0);
                board.placeCell(7, 5, 1);
                board.placeCell(8, 7, 0);
                board.placeCell(8, 8, 0);
                board.placeCell(8, 9, 1);

            break;
            case 4:
                board.reset();

                board.placeCell(7, 6, 0);
                board.placeCell(7, 5, 0);

                board.placeCell(6, 7, 1);
                board.placeCell(7, 8, 2);
                board.placeCell(8, 7, 3);
                // aux 0x28010e packs radius 40 (0x28) in the high half and angle 270 (0x10e) in
                // the low half; moveSlots recomputes x and y from these, so the given position
                // only matters until the first move.
                addSlot(
                        0, -54, 0,
                        getFallSpeed(), 1, 0, 0x28010e, false);

            break;
            case 6:
                board.reset();

                board.placeCell(7, 6, 4);
                board.placeCell(7, 5, 4);
                board.placeCell(8, 5, 4);

                board.placeCell(8, 6, 1);
                board.placeCell(8, 7, 1);
                addSlot(
                        0, -54, 1,
                        getFallSpeed(), 1, 0, 0x28010e, false);

            break;
            case 7:
                board.reset();

                board.placeCell(7, 6, 4);
                board.placeCell(7, 5, 6);

                board.placeCell(8, 6, 1);
                board.placeTimedCell(8, 5, 3, true);

            break;
            case 11:
            case 12:
            case 13:
            case 14:
                if (i == 11) {
                    pendingCombo = 2;
                } else if (i == 12) {
                    pendingCombo = 4;
                } else if (i == 13) {
                    pendingCombo = 6;
                } else {
                    pendingCombo = 8;
                }
                board.reset();

                board.placeCell(7, 6, 0);
                board.placeCell(7, 5, 1);
                board.placeCell(8, 7, 0);
                board.placeCell(8, 8, 0);
                board.placeCell(8, 9, 2);
                board.placeTimedCell(6, 7, 3, true);
                addSlot(
                        0, -54, 8 + (i - 11),
                        getFallSpeed(), 1, 0, 0x280000, false);

            break;
            case 99:
                board.reset();

                board.placeCell(7, 6, 4);
                board.placeCell(6, 7, 4);
                board.placeCell(8, 7, 4);
                board.placeCell(7, 8, 4);

                board.placeCell(7, 5, 1);
                board.placeCell(9, 7, 1);
                board.placeCell(7, 9, 1);
                board.placeCell(5, 7, 1);

        }
    }


    /**
     * Slot coordinates are read with restored true because save wrote them already in 16.16. Any
     * read failure is swallowed, leaving whatever was read so far, and the game is always left
     * paused.
     */
    public void load(ByteArrayInputStream stream) {
        resetGame();
        try {
            int count = TriplePop.readInt(stream);
            for (int i = 0; i < count; i++) {
                addSlot(

                        TriplePop.readInt(stream),

                        TriplePop.readInt(stream),

                        TriplePop.readInt(stream),

                        TriplePop.readInt(stream),

                        TriplePop.readInt(stream),

                        TriplePop.readInt(stream),

                        TriplePop.readInt(stream), true);
            }

            score = TriplePop.readInt(stream);

            level = TriplePop.readInt(stream);

            pendingCombo = TriplePop.readInt(stream);

            hours = TriplePop.readInt(stream);

            minutes = TriplePop.readInt(stream);

            seconds = TriplePop.readInt(stream);

            updateClock();

            finished = TriplePop.readInt(stream) == 1;

            finishCountdown = TriplePop.readInt(stream);

            board.load(stream);
        }
        catch (Exception e) {
        }


        pause();
    }


    /**
     * Only occupied slots are written, preceded by their count, so load refills them into the
     * lowest free slots in order.
     */
    public void save(ByteArrayOutputStream stream) {

        TriplePop.writeInt(15 - freeSlots, stream);
        for (int n = 0; n < 15; n++) {
            int[] slot = slots[n];
            if (!slotFree[n]) {
                for (int i = 0; i < 7; i++) {

                    TriplePop.writeInt(slot[i], stream);
                }
            }
        }

        TriplePop.writeInt(score, stream);

        TriplePop.writeInt(level, stream);

        TriplePop.writeInt(pendingCombo, stream);

        TriplePop.writeInt(hours, stream);

        TriplePop.writeInt(minutes, stream);

        TriplePop.writeInt(seconds, stream);

        TriplePop.writeInt(finished ? 1 : 0, stream);

        TriplePop.writeInt(finishCountdown, stream);

        board.save(stream);
        pause();
    }


    /**
     * colorIndex 1 swaps icon tiles 0 and 12, and 2 swaps 1 and 12; any other value leaves the
     * stock strip restored from the backup.
     */
    public void restoreTiles() {
        restoreBoardSprite();
        switch (midlet.colorIndex) {
            case 1:
                swapTiles(0, 12);

            break;
            case 2:
                swapTiles(1, 12);
        }
    }


    public void resume() {
        paused = false;
    }


    public void pause() {
        paused = true;
    }


    /**
     * Returns false only before the first reset completes. While finished it only counts down
     * finishCountdown, and while paused nothing moves and tick stays put. Key groups 1/4/7, 3/6/9
     * and 2/5/8 are checked in that order with one action per tick; key 12 pauses only when none
     * of them is held, and with no key the board's rotation stops.
     */
    public boolean update() {
        if (!initialized) {
            return false;
        }
        if (finished) {
            finishCountdown--;
            return true;
        }
        if (paused) {
            return true;
        }
        if (midlet.keyPressed[1]
                || midlet.keyPressed[4]
                || midlet.keyPressed[7]) {
            board.rotateRight();
        } else if (midlet.keyPressed[3]
                   || midlet.keyPressed[6]
                   || midlet.keyPressed[9]) {
            board.rotateLeft();
        } else if (midlet.keyPressed[2]
                   || midlet.keyPressed[5]
                   || midlet.keyPressed[8]) {
            resolveCombo();
        } else {
            if (midlet.keyPressed[12]) {
                midlet.pauseGame();
            } else {
                board.stopRotation();
            }
        }
        // The clock reads tick after the increment, so the first second appears at tick 10.
        tick++;
        updateClock();
        moveSlots();

        return true;
    }


    /**
     * Returns false when a key press is consumed or when the pre-increment tick reaches endtick
     * (50 by default, 80 for modes 11 to 14); with tick starting at 1 from setMode, the 50th call
     * of mode 1 returns false. Unlisted modes only advance the clock.
     */
    public boolean advanceTick() {
        int endtick = 50;
        if (midlet.consumeKeyPresses()) {
            return false;
        }
        updateClock();
        switch (mode) {
            case 1:
            case 4:
            case 7:
                moveSlots();

            break;
            case 11:
            case 12:
            case 13:
            case 14:
                endtick = 80;
                // falls through to the shared rotation demo
            case 2:
                if (tick < 25) {
                    board.rotateLeft();
                } else if (tick < 50) {
                    board.rotateRight();
                }
                moveSlots();

            break;
            case 6:
                if (tick < 7) {
                    board.rotateRight();
                }
                moveSlots();

            break;
            case 99:
                // endtick stays one ahead of tick, so this mode runs until a key is pressed. The
                // meter ramps 0 to 8 and back every 18 ticks, e.g. tick 12 gives 8 - 3 = 5, and
                // rotation flips every 25 ticks.
                endtick = tick + 1;
                if (tick % 18 < 9) {
                    pendingCombo = tick % 9;
                } else {
                    pendingCombo = 8 - tick % 9;
                }
                if (tick % 50 < 25) {
                    board.rotateLeft();
                } else {
                    board.rotateRight();
                }

        }
        if (tick++ >= endtick)
            return false;
        return true;
    }


    /**
     * Ten ticks make a second; minutes wrap at 60 and hours at 99, so each field fits two digits.
     */
    private final void updateClock() {
        if (tick % 10 == 0) {
            seconds = (seconds + 1) % 60;
        }
        if (tick % 600 == 0) {
            minutes = (minutes + 1) % 60;
        }
        if (tick % 36000 == 0) {
            hours = (hours + 1) % 99;
        }
    }


    /**
     * A win ends at once; a loss waits out its 20-tick countdown.
     */
    public final boolean isFinished() {
        return (finished) && (finishCountdown <= 0);
    }


    /**
     * Digit d sits at column d*6 of the 63-pixel-wide digit strip, 6x10, with a 3-pixel colon at
     * column 60. Each pair peels off tens then units, e.g. 47 gives 4, then 47 - 40 = 7.
     */
    private void drawClock(DirectGraphics g, Graphics g2) {
        short[] digits = sprites[3];
        int dx = clockX;

        for (int exp = 10, num = hours, i = 0; i < 2; i++) {
            int digit = num / exp;
            g.drawPixels(
                    digits, true, digit * 6, 63,
                    dx, clockY, 6, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dx += 6;
            num -= exp * digit;
            exp /= 10;
        }
        g.drawPixels(
                digits, true, 60, 63, dx, clockY, 3, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        dx += 3;
        for (int exp = 10, num = minutes, i = 0; i < 2; i++) {
            int digit = num / exp;
            g.drawPixels(
                    digits, true, digit * 6, 63,
                    dx, clockY, 6, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dx += 6;
            num -= exp * digit;
            exp /= 10;
        }
        g.drawPixels(
                digits, true, 60, 63, dx, clockY, 3, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        dx += 3;
        for (int exp = 10, num = seconds, i = 0; i < 2; i++) {
            int digit = num / exp;
            g.drawPixels(
                    digits, true, digit * 6, 63,
                    dx, clockY, 6, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            num -= exp * digit;
            exp /= 10;
            dx += 6;
        }
    }


    /**
     * Adds 5 per cleared cell and raises level by at most one when score passes level * 75, capped
     * at 50; at level 1 with 70 points, clearing 3 gives 85 and level 2. The meter gains cleared -
     * 3, topped at 8, so three cells add nothing and fewer lower it. Returns the points for this
     * clear.
     */
    public int addScore(int cleared) {
        this.score += cleared * 5;
        if (score > level * 75) {
            level++;
            if (level > 50) {
                level = 50;
            }
        }

        int inc = cleared - 3;

        if ((pendingCombo + inc) > 8)
            inc = 8 - pendingCombo;
        pendingCombo += inc;

        return cleared * 5;
    }


    /**
     * Draws score as five zero-padded digits, highest place first, e.g. 1234 as 0 1 2 3 4.
     */
    private void drawScore(DirectGraphics g, Graphics g2) {
        short[] digits = sprites[3];
        int score = this.score;
        for (int exp = 10000, i = 0; i < 5; i++) {
            int digit = score / exp;
            g.drawPixels(
                    digits, true, digit * 6, 63,
                    counterX + i * 6, counterY, 6, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            score -= exp * digit;
            exp /= 10;
        }
    }


    /**
     * A meter of 0 or 1 does nothing; 2-3, 4-5, 6-7 and 8 or more choose piece kind 8, 9, 10 or
     * 11, which moveSlots spirals inward. The meter then empties and a sound plays.
     */
    public void resolveCombo() {

        int com = 0;

        if ((pendingCombo != 0) && (pendingCombo != 1)) {

            if (pendingCombo <= 3) {
                com = 0;
            } else if (pendingCombo <= 5) {
                com = 1;
            } else if (pendingCombo <= 7) {
                com = 2;
            } else if (pendingCombo >= 8) {
                com = 3;
            }
        } else {
            return;
        }
        pendingCombo = 0;
        spawnPiece(8 + com, pickType(), getFallSpeed());
        midlet.playSound(2);
    }


    /**
     * Claims the lowest free slot; when all fifteen are taken the piece is dropped with no signal.
     * Non-restored x and y are whole pixels relative to the screen centre and are shifted into
     * 16.16 here.
     */
    void addSlot(int x, int y, int kind, int fallSpeed, int spawnType, int dir, int aux, boolean restored) {

        int[] slot = null;
        for (int n = 0; n < 15; n++) {
            if (slotFree[n]) {
                slot = slots[n];
                slotFree[n] = false;
                freeSlots--;

                break;
            }
        }
        if (slot == null) {
            return;
        }
        int i = 0;

        // Restored slots already hold 16.16 coordinates
        if (restored) {

            slot[i++] = x;

            slot[i++] = y;
        } else {

            slot[i++] = x << 16;

            slot[i++] = y << 16;
        }

        slot[i++] = kind;

        slot[i++] = fallSpeed;

        slot[i++] = spawnType;

        slot[i++] = dir;

        slot[i] = aux;
    }


    /**
     * Ordinary pieces start on a circle of radius 90 around the centre at a random degree from 0
     * to 359. dir names the edge they lie beyond, with y growing downward: 225-314 top (0), 315-44
     * right (1), 45-134 bottom (2), 135-224 left (3).
     */
    public void spawnPiece(int kind, int spawnType, int fallSpeed) {
        if ((spawnType != 4) && (kind < 8)) {

            int angle = randomInt(359);
            int y = (90 * sinTable[angle]) >> 8;
            int x = (90 * cosTable[angle]) >> 8;
            int dir;
            if ((angle >= 45) && (angle < 135)) {
                dir = 2;
            } else if ((angle >= 135) && (angle < 225)) {
                dir = 3;
            } else if ((angle >= 225) && (angle < 315)) {
                dir = 0;
            } else {
                dir = 1;
            }
            addSlot(x, y, kind, fallSpeed, spawnType, dir, 0x5a0000 | angle, false);
        } else {

            int screenY = randomBetween(48, 80);
            int screenX = 0;
            int dir;
            if (coinFlip()) {
                screenX = -32;
                dir = 3;
            } else {
                screenX = 160;
                dir = 1;
            }
            addSlot(
                    screenX - 64, screenY - 64, kind, fallSpeed, spawnType, dir, 0x5a0000 | 10 * randomInt(35), false);
        }
    }


    /**
     * detected is the number of occupied slots; spawning waits for the cooldown and for fewer
     * pieces than the level's threshold, e.g. at most 4 in flight at level 1, where the threshold
     * is 5.
     */
    public boolean canSpawn(int detected) {
        if (cooldown <= 0) {
            if (detected < thresholdTable[level])
                return true;
        }
        return false;
    }


    public void spawnItem() {
        // At level 1 the delay of 7500 needs 19 decays of 400 before the next spawn.
        cooldown = getDelay();
        spawnPiece(pickKind(), pickType(), getFallSpeed());
    }


    public void finish(boolean win) {
        finished = true;
        if (win) {
            finishCountdown = 0;
        } else {
            finishCountdown = 20;
        }
        midlet.playSound(4);

    }


    /**
     * Slot positions are centre-relative 16.16, so adding 64 gives screen pixels; a piece beyond
     * an edge shows as a triangle marker instead of its icon. The overlays need sprites 5 and 6
     * loaded and are skipped otherwise.
     */
    public void paint(Graphics g2) {
        DirectGraphics g = DirectUtils.getDirectGraphics(g2);

        g2.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        board.paint(g2, g);

        for (int n = 0; n < 15; n++) {
            int x;
            int y;
            int i;
            if (!slotFree[n]) {
                int[] slot = slots[n];
                x = (slot[0] >> 16) + 64;
                y = (slot[1] >> 16) + 64;
                if ((i = distanceOffScreen(x, y, slot[5])) > 0) {
                    drawTriangle(g, i, x, y, slot);
                } else {
                    drawIcon(g, slot[2], x, y);
                }
            }
        }
        drawScore(g, g2);
        drawClock(g, g2);

        drawBar(g, g2, 36, 121, pendingCombo);

        if (finished) {
            if (sprites[6] != null) {
                drawShade(g);
                g.drawPixels(
                        sprites[6], true, 0, 95, 17, 54, 95, 20, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
        if (paused) {
            if (sprites[5] != null) {
                drawShade(g);
                g.drawPixels(
                        sprites[5], true, 0, 101, 14, 55, 101, 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
    }


    /**
     * Draws the 55x5 frame from row 0 of the bar strip, then clips to barWidths[fill] and draws
     * the three-row fill from offset 275 (row 5 of the 55-wide strip) one pixel lower. The clip is
     * then reset to the full 128x128 screen.
     */
    public static void drawBar(DirectGraphics g,
                               Graphics g2, int x, int y, int fill) {
        g.drawPixels(
                sprites[4], true, 0, 55, x, y, 55, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        g2.setClip(x, y, barWidths[fill], 5);
        g.drawPixels(
                sprites[4], false, 275, 55, x, y + 1, 55, 3, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        g2.setClip(0, 0, 128, 128);
    }


    /**
     * Repeats the single shade row over all 128 screen lines.
     */
    private void drawShade(DirectGraphics g) {
        for (int y = 0; y < 128; y++) {
            g.drawPixels(
                    shade, true, 0, 128, 0, y, 128, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }


    /**
     * Returns how far x or y lies past the screen, checking x first, or 0 when the point is on
     * screen; e.g. x = -10 gives 10.
     */
    private int distanceOffScreen(int x, int y, int dest) {
        if (x < 0) {
            return -x;
        }
        if (x > 128) {
            return x - 128;
        }
        if (y < 0) {
            return -y;
        }
        if (y > 128) {
            return y - 128;
        }
        return 0;
    }


    // Off-screen indicator at the screen edge, larger the closer the piece is
    private void drawTriangle(DirectGraphics g, int distFromEdge, int x, int y, int[] slot) {
        // A piece 6 pixels out gets 8; beyond 28 it stays 0, which puts the triangle wholly
        // outside the screen.
        int thickness = 0;
        if (distFromEdge <= 4) {
            thickness = 9;
        } else if (distFromEdge <= 8) {
            thickness = 8;
        } else if (distFromEdge <= 12) {
            thickness = 7;
        } else if (distFromEdge <= 16) {
            thickness = 6;
        } else if (distFromEdge <= 20) {
            thickness = 5;
        } else if (distFromEdge <= 24) {
            thickness = 4;
        } else if (distFromEdge <= 28) {
            thickness = 3;
        }

        int ax = 0;
        int bx = 0;
        int cx = 0;
        int ay = 0;
        int by = 0;
        int cy = 0;
        // dir picks the edge; the triangle is clamped along that edge to the piece's position and
        // reaches further inward as thickness grows.
        switch (slot[5]) {
            case 0:
                if (x < 0) {
                    x = 0;
                }
                if (x > 128) {
                    x = 128;
                }
                ay = thickness - 9;
                ax = x;
                bx = ax + 13;
                cx = ax + 7;
                by = cy = ay;
                cy += 8;

            break;
            case 1:
                ax = bx = cx = 128 - thickness;
                ax += 7;
                bx += 7;
                ay = y;
                if (ay < 0) {
                    ay = 0;
                }
                if (ay > 128) {
                    ay = 128;
                }
                by = ay + 14;
                cy = ay + 7;

            break;
            case 2:
                if (x < 0) {
                    x = 0;
                }
                if (x > 128) {
                    x = 128;
                }
                by = 128 - thickness;
                ay = cy = by + 8;
                by += 1;
                ax = x;
                bx = ax + 7;
                cx = ax + 13;

            break;
            case 3:
                if (y < 0) {
                    y = 0;
                }
                if (y > 128) {
                    y = 128;
                }
                bx = cx = ax = thickness - 9;
                bx += 8;
                ay = y;
                by = ay + 7;
                cy = ay + 15;

            break;
            default:
                return;
        }
        int type = slot[2];
        // The colour is one 4444 ARGB pixel from the piece's icon (row 0, column 3), widened to
        // opaque 8888 by moving each 4-bit channel into the top nibble of its byte.
        short packedcolor = sprites[0][type * 6 + 3];

        g.fillTriangle(
                ax, ay, bx, by, cx, cy,
                (-1 << 24) +
                ((packedcolor >> 8 & 0xf) << 20) +
                ((packedcolor >> 4 & 0xf) << 12) +
                ((packedcolor & 0xf) << 4)
                );

    }


    /**
     * Draws the 6x6 tile for type from the 78-pixel-wide icon strip, with its top-left corner 2
     * pixels up and left of x, y.
     */
    public static void drawIcon(DirectGraphics g, int type, int x, int y) {

        g.drawPixels(
                sprites[0], true, type * 6, 78, x - 2, y - 2, 6, 6, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }


    /**
     * Badges 1 to 4 overlay a 6x6 tile from the 24-pixel-wide badge strip; 0, or 5 and above, draw
     * the icon alone.
     */
    public static void drawBadge(DirectGraphics g, int type, int x, int y, int badge) {

        drawIcon(g, type, x, y);
        if (badge > 0) {
            if (badge < 5) {

                g.drawPixels(sprites[1], true,
                             (badge - 1) * 6, 24, x - 2, y - 2, 6, 6, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
    }


    /**
     * Needs loadSpriteSet(0) to have run so that the backup exists.
     */
    public void restoreBoardSprite() {
        System.arraycopy(spriteBackup, 0, sprites[0], 0, spriteBackup.length);
    }


    /**
     * Exchanges two 6x6 tiles in the icon strip pixel by pixel through temp, with a row stride of
     * 78. It starts from the backup, so only the latest swap is in effect.
     */
    public void swapTiles(int a, int b) {
        restoreBoardSprite();

        short[] bsrc = sprites[0];

        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                temp[x + y * 6] = bsrc[b * 6 + x + y * 78];
                bsrc[b * 6 + x + y * 78] = bsrc[a * 6 + x + y * 78];
                bsrc[a * 6 + x + y * 78] = temp[x + y * 6];
            }
        }
    }


    /**
     * Maps points to an 11x11 marker: 15 gives type 0 and each further 5 the next type, up to 35
     * for type 4; more than 35 draws nothing.
     */
    public static void drawMarker(DirectGraphics g, int points, int x, int y) {
        int type = (points / 5) - 3;
        if (type > 4)
            return;
        else
            g.drawPixels(
                    sprites[2], true, type * 11, 55, x, y, 11, 11, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }


    public static int absValue(int number) {
        return (number < 0) ? (-number) : number;
    }


    // 16.16 fixed-point multiplication
    public static final int fixedMul(int a, int b) {
        // The long product keeps all bits before 16 fraction bits are dropped; e.g. 1.5 * 2.0 is
        // 98304 * 131072 >> 16 = 196608.
        return (int) (((long) a * (long) b) >> 16);
    }


    // 16.16 fixed-point division
    public static final int fixedDiv(int a, int b) {
        // Shifting a up 32 and the quotient down 16 keeps 16 fraction bits; e.g. 3.0 / 2.0 gives
        // 98304.
        return (int) ((((long) a << 32) / (long) b) >> 16);
    }


    /**
     * Rounds a 16.16 value to the nearest whole, halves away from zero, by testing the 0.5 bit:
     * 1.5 (98304) becomes 2.0 and -1.5 becomes -2.0.
     */
    public static int roundToWhole(int x) {
        if (x > 0) {
            if ((x & 65536 / 2) != 0) {
                return ((x + 65536) >> 16) << 16;
            } else {
                return (x >> 16) << 16;
            }
        } else {
            x = -x;
            if ((x & 65536 / 2) != 0) {
                x = ((x + 65536) >> 16) << 16;
            } else {
                x = (x >> 16) << 16;
            }

            return -x;
        }
    }


    // Polynomial approximation on an angle in fixed-point radians, folded into the first quadrant
    public static int sinFixed(int x) {
        int sign = 1;

        // 102943 / 65536 is about 1.5708, a quarter turn, and the other bounds are two, three and
        // four quarters; each branch mirrors or shifts x and records the sign.
        if ((x > 102943) && (x <= 205887)) {
            x = 205887 - x;
        } else if ((x > 205887)
                   && (x <= 308830)) {
            x -= 205887;
            sign = -1;
        } else if (x > 308830) {
            x = 411774 - x;
            sign = -1;
        }


        // Evaluates x * (1 + xx * (-10882 + 498 * xx) / 65536), i.e. about x - 0.166 x^3 + 0.0076
        // x^5.
        int xx = fixedMul(x, x);
        int lo = fixedMul(498, xx) - 10882;
        int hi = fixedMul(lo, xx) + 65536;
        return sign * fixedMul(hi, x);
    }


    // Polynomial approximation on an angle in fixed-point radians, folded into the first quadrant
    public static int cosFixed(int x) {
        int sign = 1;

        if ((x > 102943) && (x <= 205887)) {
            x = 205887 - x;
            sign = -1;
        } else if ((x > 102943) && (x <= 308830)) {
            x -= 205887;
            sign = -1;
        } else if (x > 308830) {
            x = 411774 - x;
        }


        // Evaluates about 1 - 0.497 x^2 + 0.0355 x^4 on the folded angle.
        int xx = fixedMul(x, x);
        int lo = fixedMul(2328, xx) - 32551;
        int taylorResult = fixedMul(lo, xx) + 65536;
        return (taylorResult) * sign;
    }


    // Taylor series of e^x in 16.16 fixed point
    public static int expFixed(int x) {

        int xx = fixedMul(x, x);
        int xxx = fixedMul(xx, x);
        int x4 = fixedMul(xx, xx);
        int x5 = fixedMul(x4, x);
        int x6 = fixedMul(x4, xx);
        int x7 = fixedMul(x6, x);
        int x8 = fixedMul(x4, x4);


        // Adds each power n from 2 to 8 divided by taylorCoeffs[n]; entries 2 to 7 are n! in
        // 16.16, e.g. 393216 is 6 << 16.
        return 65536 + x +
                     fixedDiv(xx, taylorCoeffs[2]) +
                     fixedDiv(xxx, taylorCoeffs[3]) +
                     fixedDiv(x4, taylorCoeffs[4]) +
                     fixedDiv(x5, taylorCoeffs[5]) +

                     fixedDiv(x6, taylorCoeffs[6]) +
                     fixedDiv(x7, taylorCoeffs[7]) +
                     fixedDiv(x8, taylorCoeffs[8]);
    }


    /**
     * Runs once per moveSlots pass, so 400 per call sets how fast delayTable values run out.
     */
    public void decayCooldown() {
        if (cooldown > 0) {
            cooldown -= 400;
        }
    }


    /**
     * Widens the kind range with level: only 0 below level 1, 0-1 at level 1, 0-2 at level 2, 0-3
     * from level 3; from level 8, randomInt(4) gives one chance in five of kind 4.
     */
    public int pickKind() {
        if (level < 1) {

            return 0;
        } else if (level < 2) {

            return randomBetween(0, 1);
        } else if (level < 3) {

            return randomBetween(0, 2);
        } else if (level >= 8) {
            if (randomInt(4) == 0) {

                return 4;
            }
        }

        return randomBetween(0, 3);
    }


    public int pickType() {
        // At level 20, where the table holds about 150, roughly 15% of spawns get type 4, which
        // spawnPiece and moveSlots give the side-entering wave motion.
        if (randomInt(1000) < specialChanceTable[level]) {

            return 4;
        } else {

            return 1;
        }
    }


    public final int getFallSpeed() {
        return fallSpeedTable[level];
    }


    public final int getDelay() {
        return delayTable[level];
    }


    /**
     * Gives start while level <= a and moves toward end as level grows.
     */
    int levelCurve(int start, int end, int a, int b) {
        return end + fixedMul(levelFactor(a, b), start - end);
    }


    /**
     * Takes end first. Gives start while level <= a and moves toward end as level grows.
     */
    int levelCurveReversed(int end, int start, int a, int b) {
        return end + fixedMul(levelFactor(a, b), start - end);
    }


    /**
     * Returns 1.0 up to level a, then e^(-0.693 (level - a) / (b - a)) in 16.16, since 45426 /
     * 65536 is about ln 2; the factor halves every b - a levels past a.
     */
    int levelFactor(int a, int b) {
        if (level <= a) {
            return 65536;
        }
        return expFixed(
                fixedMul(fixedDiv((level - a) << 16, (b - a) << 16), -45426));
    }


    /**
     * Returns 0 to b inclusive, e.g. randomInt(1) gives 0 or 1.
     */
    public final int randomInt(int b) {
        return (absValue(random.nextInt()) % (b + 1));
    }


    /**
     * Inclusive at both ends.
     */
    public final int randomBetween(int a, int b) {
        return (randomInt(b - a) + a);
    }


    public boolean coinFlip() {
        return (randomInt(1) == 0);
    }


    /**
     * Advances every occupied slot, then lets the board settle and may spawn. aux holds the radius
     * in its high 16 bits, read as 16.16, and the angle in degrees in its low 16.
     */
    public void moveSlots() {
        for (int n = 0; n < 15; n++) {
            if (slotFree[n]) {
                continue;
            }
            int radius;
            int[] slot = slots[n];
            radius = slot[6] & ~0xffff;
            int angle = slot[6] & 0xffff;
            // Combo kinds spiral in: one pixel less radius and 10 degrees more angle each tick.
            if (slot[2] >= 8) {

                radius -= 0x10000;
                // radius >> 8 is 8.8 and the table is 8.8, so the product is 16.16 again; e.g.
                // radius 40 at angle 0 gives x = 10240 * 256 = 40 << 16.
                slot[0] = (radius >> 8) * cosTable[angle];

                slot[1] = (radius >> 8) * sinTable[angle];

                angle += 10;
                if (angle > 359) {
                    angle = 0;
                }
            } else {
                switch (slot[4])
                {
                    case 4:

                        // Wave motion: y swings up to 64 pixels each way (256 * 0x4000 = 64 << 16)
                        // while x drifts half a pixel per tick toward the centre column.
                        slot[1] = sinTable[angle] * 0x4000;
                        if (slot[0] > 0)
                            slot[0] -= 32768;
                        else
                            slot[0] += 32768;
                        angle += 10;
                        if (angle > 359) {
                            angle = 0;
                        }

                    break;
                    default:

                        // Other pieces slide straight toward the centre by their fall speed.
                        radius -= slot[3];
                        slot[0] = (radius >> 8) * cosTable[angle];

                        slot[1] = (radius >> 8) * sinTable[angle];
                }
            }
            // Repacking keeps only the whole-pixel part of the radius.
            slot[6] = radius & ~0xffff | angle;
            // dropPiece returning true frees the slot.
            if (board.dropPiece(slot)) {

                slotFree[n] = true;
                freeSlots++;
            }
            // A stuck board ends the game as a loss and skips the remaining slots and the spawn
            // step.
            if (board.isStuck()) {
                finish(false);

                return;
            }
        }
        board.checkMatches();
        board.tick();
        decayCooldown();
        // 15 - freeSlots is the number of pieces still in flight.
        if (canSpawn(15 - freeSlots)) {
            spawnItem();
        }
    }

}
