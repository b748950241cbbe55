/*
 * Keeps a 15 by 15 board of cells that turns about its centre. Pieces are placed in empty cells
 * next to occupied ones, and same-kind groups of three or more are marked and cleared. Each cell
 * is an int[13] holding its position, its kind (slot 2), an active bit, animation stages, a life
 * timer and a next-link used to group connected cells. dropPiece rotates a piece into board space,
 * picks a landing cell and may fire a special burst. tick then advances timers, moves groups cut
 * off from the centre one step inward and, only when something moved, looks for matches. save and
 * load carry the angle and every active cell through TriplePop's int helpers, and paint draws
 * active cells turned by the current angle.
 */
package com.nokia.mid.appl.tpop;

import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

class GameBoard implements GlobalDefs
{    private static int rotationStep;
    ClockGame game;
    /**
     * Signed speed per rotate call in 16.16 form, with its whole part added to angle; static like
     * rotationStep.
     */
    private static int angularSpeed;
    /**
     * Index into ClockGame's cos and sin tables, kept in 0..359 by normalizeAngle.
     */
    private int angle;
    /**
     * Indexed [x][y]. Slots: 0 and 1 hold the position, 2 the kind, and bit 0 of 4 the active
     * flag. Slot 3 is the pending stage and 6 its tick count, 5 the points shown, 7 the burst
     * stage and 8 its tick count, 9 the life timer. Slots 10 and 11 point to the next member of
     * the cell's group, and 12 is the group role (0 none, 1 root, 2 member).
     */
    private int cells[][][] = new int[15][15][];
    /**
     * Grid positions of occupied cells under dropPiece's probe points, at most one per probe; the
     * entries are scratch rows, not cell arrays.
     */
    private int candidates[][] = new int[4][];
    private int candidateCount;
    /**
     * Empty neighbours of the candidates; four directions for each of four candidates fill all 16
     * slots.
     */
    private int matches[][] = new int[16][];
    private int matchCount;
    /**
     * Root cells of groups not joined to the centre, rebuilt every tick by findFallers.
     */
    int fallers[][] = new int[30][];
    int fallerCount;
    int group[][] = new int[30][];
    int groupSize;
    /**
     * 0 makes dropFallers return at once; 2 means fallers moved and matches must be checked.
     */
    private int state = 0;
    /**
     * Twelve reusable points for dropPiece: 0 is the piece in board space and 1 its copy used as
     * origin. Rows 2-5 are probe points, 6 and 11 are temporary offsets, and 7-10 hold the probes'
     * grid cells.
     */
    int scratch[][];
    int cellPos[] = new int[2];
    int screenPos[] = new int[2];
    /**
     * Set when a regular piece lands in a border cell of zone -1; only reset clears it.
     */
    public boolean stuck = false;
    public boolean firstMove = true;
    /**
     * Ring number of each cell, rising outward from 0 beside the centre to 6, with -1 on the
     * border and -2 at the centre. Read as zones[x][y] by dropPiece, burstZone and burstOuter.
     */
    public static final byte[][] zones = {
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, 6, 6, 5, 5, 5, 5, 5, 6, 6, -1, -1, -1 },
            { -1, -1, 6, 5, 5, 4, 4, 4, 4, 4, 5, 5, 6, -1, -1 },
            { -1, 6, 5, 4, 4, 4, 3, 3, 3, 4, 4, 4, 5, 6, -1 },
            { -1, 6, 5, 4, 3, 3, 2, 2, 2, 3, 3, 4, 5, 6, -1 },
            { -1, 5, 4, 4, 3, 2, 1, 1, 1, 2, 3, 4, 4, 5, -1 },
            { -1, 5, 4, 3, 2, 1, 0, 0, 0, 1, 2, 3, 4, 5, -1 },
            { -1, 5, 4, 3, 2, 1, 0, -2, 0, 1, 2, 3, 4, 5, -1 },
            { -1, 5, 4, 3, 2, 1, 0, 0, 0, 1, 2, 3, 4, 5, -1 },
            { -1, 5, 4, 4, 3, 2, 1, 1, 1, 2, 3, 4, 4, 5, -1 },
            { -1, 6, 5, 4, 3, 3, 2, 2, 2, 3, 3, 4, 5, 6, -1 },
            { -1, 6, 5, 4, 4, 4, 3, 3, 3, 4, 4, 4, 5, 6, -1 },
            { -1, -1, 6, 5, 5, 4, 4, 4, 4, 4, 5, 5, 6, -1, -1 },
            { -1, -1, -1, 6, 6, 5, 5, 5, 5, 5, 6, 6, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

    public GameBoard(ClockGame game)
    {
        this.game = game;
        rotationStep = ClockGame.fixedDiv(ClockGame.fixedMul(786432, 1572864), ClockGame.fixedMul(131072, 6553600) - 1572864);

        // Every cell gets its own array with a self-link, so each group list starts as a
        // one-member loop.
        for(int col = 0; col < 15; col++)
        {
            for(int row = 0; row < 15; row++)
                cells[col][row] = newCell(col, row);
        }

        // newCell already gives the centre kind 7; placeCell also sets its active bit.
        placeCell(7,7, 7); // center cell
        scratch = new int[12][2];
    }

    /**
     * Empties every cell, the centre included, and restores each self-link and role before placing
     * the centre again. Unlike a fresh board, where it starts true, firstMove ends up false.
     */
    public void reset()
    {
        for (int x = 0; x < 15; x++)
        {
            for (int y = 0; y < 15; y++)
            {
                clearCell( cells[x][y] );
                cells[x][y][10] = cells[x][y][0];
                cells[x][y][11] = cells[x][y][1];
                cells[x][y][12] = 0;
            }
        }

        placeCell(7, 7, 7); // reset center cell
        angle = 0;
        stuck = false;
        firstMove = false;
    }

    /**
     * Writes the angle, then x, y and slots 2 to 9 of each active cell. Links and roles are left
     * out because findFallers rebuilds them each tick.
     */
    public void save(ByteArrayOutputStream out)
    {
        TriplePop.writeInt(angle, out);
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 15; y++)
            {
                int[] cell = cells[x][y];
                if ((cell[4] & 1) == 1)
                    saveCell(cell, out);
            }

    }

    /**
     * Reads records until the stream is empty, so the board must be the last data in it. Cells
     * without a record keep whatever they held.
     */
    public void load(ByteArrayInputStream in)
    {
        angle = TriplePop.readInt(in);
        while (in.available() != 0)
        {
            int x = TriplePop.readInt(in);
            int y = TriplePop.readInt(in);
            loadCell(cells[x][y], in, x, y);
        }

    }

    /**
     * Sets only the kind, active bit and position; timers and animation stages keep their old
     * values.
     */
    public final void placeCell(int x, int y, int color)
    {
        int[] cell = cells[x][y];
        cell[2] = color;
        setActive(cell, true);
        cell[0] = x;
        cell[1] = y;
    }

    /**
     * Like placeCell, but the life timer starts at 20. After it runs out, updateTimers counts from
     * -300 up to 0 and then turns the cell to kind 6.
     */
    public final void placeTimedCell(int x, int y, int color, boolean flag)
    {
        placeCell(x, y, color);
        cells[x][y][9] = 20;
    }

    /**
     * Reversing direction restarts the speed at -6.0. Each further call adds rotationStep more
     * until it passes -18.0. The arithmetic shift floors negative speeds, so -6.5 turns the angle
     * by -7.
     */
    void rotateLeft()
    {
        if( angularSpeed >= 0 )
            angularSpeed = (int)(-6.0F * 65536F);

        if( angularSpeed > (int)(-18F * 65536F) )
            angularSpeed -= rotationStep;

        angle += angularSpeed >> 16;
        normalizeAngle();
    }

    /**
     * Mirror of rotateLeft; positive speeds truncate, so 6.5 turns the angle by 6.
     */
    void rotateRight()
    {
        if( angularSpeed <= 0 )
            angularSpeed = (int)(6F * 65536F);

        if( angularSpeed < (int)(18F * 65536F) )
            angularSpeed += rotationStep;

        angle += angularSpeed >> 16;
        normalizeAngle();
    }

    /**
     * Java's % keeps the sign of the dividend: -5 stays -5 and is then lifted to 355.
     */
    private void normalizeAngle()
    {
        angle %= 360;
        if(angle < 0)
            angle = 360 + angle;
    }

    /**
     * The next rotate call then restarts from 6.0 in either direction.
     */
    public void stopRotation()
    {
        angularSpeed = 0;
    }

    public void paint(Graphics graphics, DirectGraphics dg)
    {
        int points = 0;
        int markerX = -1;
        int markerY = -1;
        for(int x = 0; x < 15; x++)
            for(int y = 0; y < 15; y++)
            {
                int[] cell;
                if(((cell = cells[x][y])[4] & 1) == 1)
                {
                    screenPos[0] = (cell[0] - 7) * 6;
                    screenPos[1] = (cell[1] - 7) * 6;
                    // Rotates the offset of 6 units per cell from the centre; the shifts by 8 and
                    // 16 together divide the table product by 256, and the result is placed around
                    // (64, 64).
                    int xx = ((ClockGame.cosTable[angle] * (screenPos[0]<<8)) + (ClockGame.sinTable[angle] * (screenPos[1]<<8)));
                    int yy = ((ClockGame.cosTable[angle] * (screenPos[1]<<8)) - (ClockGame.sinTable[angle] * (screenPos[0]<<8)));
                    screenPos[0] = (xx>>16) + 64;
                    screenPos[1] = (yy>>16) + 64;

                    int px = screenPos[0];
                    int py = screenPos[1];
                    // A pending stage wins over a burst stage, and that wins over the blink. While
                    // the timer is negative, icon 6 is drawn on every third value, such as -300
                    // and -297.
                    if(cell[3] != 0)
                    {
                        ClockGame.drawBadge(dg, cell[2], px, py, cell[3]);
                        // Only the last pending cell with points in scan order keeps the marker,
                        // which is drawn once after all the cells.
                        if(cell[5] > 0)
                        {
                            points = cell[5];
                            markerX = px;
                            markerY = py;
                        }
                    } else if(cell[7] != 0)
                        ClockGame.drawBadge(dg, cell[2], px, py, cell[7]);
                    else if(cell[9] < 0 && (cell[9] % 3) == 0)
                        ClockGame.drawIcon(dg, 6, px, py);
                    else
                        ClockGame.drawIcon(dg, cell[2], px, py);
                }
            }

        if(markerX != -1)
            ClockGame.drawMarker(dg, points, markerX, markerY);
    }

    /**
     * Returns false and places nothing when no occupied cell is near the piece, or when none of
     * those has an empty neighbour.
     */
    public boolean dropPiece(int piece[])
    {
        int index = 1;
        // Turning by 359 - angle roughly undoes the board's turn, taking the piece from screen
        // offsets into board offsets.
        int reverseAngle = 359 - angle;
        scratch[0][0] = (ClockGame.cosTable[reverseAngle] * (piece[0] >> 8) + ClockGame.sinTable[reverseAngle] * (piece[1] >> 8)) >> 16;
        scratch[0][1] = (ClockGame.cosTable[reverseAngle] * (piece[1] >> 8) - ClockGame.sinTable[reverseAngle] * (piece[0] >> 8)) >> 16;
        candidateCount = 0;
        index = 1;
        // Probe points sit at -2 and +3 on each axis around the piece; row 1 keeps the unshifted
        // centre.
        scratch[index++][0] = scratch[0][0];
        scratch[index++][0] = scratch[0][0] - 2;
        scratch[index++][0] = scratch[0][0] + 3;
        scratch[index++][0] = scratch[0][0] - 2;
        scratch[index][0] = scratch[0][0] + 3;
        index = 1;
        scratch[index++][1] = scratch[0][1];
        scratch[index++][1] = scratch[0][1] - 2;
        scratch[index++][1] = scratch[0][1] - 2;
        scratch[index++][1] = scratch[0][1] + 3;
        scratch[index][1] = scratch[0][1] + 3;
        index = 2;
        // index is read before index++, so the calls get n = 2..5 and probe rows 2..5 in turn.
        addCandidateCell(index, scratch[index++], scratch[1]);
        addCandidateCell(index, scratch[index++], scratch[1]);
        addCandidateCell(index, scratch[index++], scratch[1]);
        addCandidateCell(index, scratch[index], scratch[1]);
        if(candidateCount == 0)
        {
            return false;
        }
        // Each candidate's four orthogonal neighbours that are inactive and empty become landing
        // options; duplicates are kept.
        matchCount = 0;
        int count = candidateCount;
        for(int n = 0; n < count; n++)
        {
            int candidate[] = candidates[n];
            for(int direction = 1; direction <= 4; direction++)
                addMatchCell(candidate, direction);

        }

        if(matchCount == 0)
            return false;
        // Picks the match whose centre has the smallest squared distance to the piece; if none is
        // under 100, matches[0] is used.
        int bestDistance = 100;
        int best[] = matches[0];
        for(int n = 0; n < matchCount; n++)
        {
            int match[] = matches[n];
            scratch[11][0] = 0;
            scratch[11][1] = 0;
            toOffset(match, scratch[11]);
            int distance;
            if((distance = distanceSq(scratch[1], scratch[11])) < bestDistance)
            {
                bestDistance = distance;
                best = match;
            }
        }

        int x = best[0];
        int y = best[1];
        int target[] = cells[x][y];
        // The landed piece drops any pending or burst stage and gets a 600-tick life timer.
        setActive(target, true);
        target[3] = 0;
        target[7] = 0;
        target[2] = piece[2];
        target[9] = 600;
        // Only regular kinds below 8 set stuck; kinds 8 and up take the burst branch instead.
        if(zones[x][y] == -1 && target[2] < 8)
            stuck = true;
        // Kinds 8 to 11 fire a burst pattern; any higher kind only plays the sound.
        if(target[2] >= 8)
        {
            switch(target[2])
            {
                case 8:
                    burstNeighbors(target);
                    break;

                case 9:
                    burstZone(target);
                    break;

                case 10:
                    burstChain(target);
                    break;

                case 11:
                    burstOuter(target);
                    break;

                default:
                    break;
            }
            game.midlet.playSound(1);
        } else
        if( firstMove && zones[x][y] == 3 ) // first move, piece dropped in zone 3
        {
            game.midlet.playSound(0);
            firstMove = false;
        }
        else game.midlet.playSound(5);
        return true;
    }

    public boolean isStuck()
    {
         return stuck;
    }
    
    /**
     * Snaps the probe to a grid cell. The cell is kept if it is active, not empty and not
     * bursting, and its centre lies within squared distance 46 of the piece. For a piece at (0,
     * 0), a cell 6 units to the side gives 36 and qualifies; a diagonal cell at (6, 6) gives 72
     * and does not.
     */
    private void addCandidateCell(int n, int point[], int origin[])
    {
        // Shifting to rows 7..10 gives each probe its own result row, which candidates keeps
        // pointing at.
        n += 5;
        toGrid(point, scratch[n]);
        if(!inBounds(scratch[n][0], scratch[n][1]))
            return;
        toOffset(scratch[n], scratch[6]);
        int cell[];
        if((cell = cells[scratch[n][0]][scratch[n][1]]) != null && (cell[4] & 1) == 1 && cell[2] != 5 && cell[7] == 0 && distanceSq(origin, scratch[6]) < 46)
            candidates[candidateCount++] = scratch[n];
    }

    /**
     * Splices cell into the parent's circular list right after the parent and makes it a member.
     */
    void attachTo(int cell[], int parent[])
    {
        cell[12] = 2;
        cell[10] = parent[10];
        cell[11] = parent[11];
        parent[10] = cell[0];
        parent[11] = cell[1];
    }

    /**
     * Swapping the next links of two nodes in separate loops joins them into one. The root of
     * cell's loop is demoted first, so only the root of other's loop stays a root.
     */
    void swapLinks(int cell[], int other[])
    {
        rootOf(cell)[12] = 2;
        int next[] = cells[other[10]][other[11]];
        other[10] = cell[10];
        other[11] = cell[11];
        cell[10] = next[0];
        cell[11] = next[1];
    }

    /**
     * Finds the entry with the same root as cell and shifts later entries down to close the gap.
     */
    void removeFaller(int cell[])
    {
        int root[] = rootOf(cell);
        boolean found = false;
        for(int i = 0; i < fallerCount; i++)
        {
            if(sameCell(rootOf(fallers[i]), root))
                found = true;
            if(found && i < fallerCount - 1)
                fallers[i] = fallers[i + 1];
        }

        fallerCount--;
    }

    /**
     * Neighbour at x - 1, or null when that is off the board.
     */
    int[] leftOf(int cell[])
    {
        int i = cell[0] - 1;
        int j = cell[1];
        if(inBounds(i, j))
        {
            return cells[i][j];
        } else
        {
            return null;
        }
    }

    /**
     * Neighbour at y - 1, or null when that is off the board.
     */
    int[] above(int cell[])
    {
        int i = cell[0];
        int j = cell[1] - 1;
        if(inBounds(i, j))
        {
            return cells[i][j];
        } else
        {
            return null;
        }
    }

    /**
     * A neighbour counts only once classifyCell has given it a role; the row-by-row scan has
     * already reached the left and above neighbours.
     */
    boolean hasLeft(int cell[])
    {
        int neighbor[] = leftOf(cell);
        return neighbor != null && neighbor[12] != 0;
    }

    boolean hasAbove(int cell[])
    {
        int neighbor[] = above(cell);
        return neighbor != null && neighbor[12] != 0;
    }

    /**
     * Compares the group roots of the left and above neighbours; false if either is off the board.
     */
    boolean sameRoot(int cell[])
    {
        int left[] = leftOf(cell);
        int up[] = above(cell);
        return left != null && up != null && sameCell(rootOf(left), rootOf(up));
    }

    /**
     * Follows next links until it reaches a cell with role 1; this ends because every list is a
     * loop that holds its root.
     */
    int[] rootOf(int cell[])
    {
        if(cell[12] == 1)
            return cell;
        else
            return rootOf(cells[cell[10]][cell[11]]);
    }

    void makeRoot(int cell[])
    {
        cell[10] = cell[0];
        cell[11] = cell[1];
        cell[12] = 1;
    }

    /**
     * Starts each cell inactive with a self-link and role 0; only (7, 7) gets kind 7 here.
     */
    public int[] newCell(int x, int y)
    {
        int result[] = new int[13];
        result[0] = x;
        result[1] = y;
        if(x == 7 && y == 7)
        {
            result[2] = 7;
            result[9] = 0;
        }
        result[10] = x;
        result[11] = y;
        return result;
    }

    /**
     * Writes ten ints in slot order; loadCell reads the last eight after load has read x and y.
     */
    public void saveCell(int cell[], ByteArrayOutputStream out)
    {
        TriplePop.writeInt(cell[0], out);
        TriplePop.writeInt(cell[1], out);
        TriplePop.writeInt(cell[2], out);
        TriplePop.writeInt(cell[3], out);
        TriplePop.writeInt(cell[4], out);
        TriplePop.writeInt(cell[5], out);
        TriplePop.writeInt(cell[6], out);
        TriplePop.writeInt(cell[7], out);
        TriplePop.writeInt(cell[8], out);
        TriplePop.writeInt(cell[9], out);
    }

    public void loadCell(int cell[], ByteArrayInputStream in, int x, int y)
    {
        cell[0] = x;
        cell[1] = y;
        cell[2] = TriplePop.readInt(in);
        cell[3] = TriplePop.readInt(in);
        cell[4] = TriplePop.readInt(in);
        cell[5] = TriplePop.readInt(in);
        cell[6] = TriplePop.readInt(in);
        cell[7] = TriplePop.readInt(in);
        cell[8] = TriplePop.readInt(in);
        cell[9] = TriplePop.readInt(in);
    }

    /**
     * Touches only bit 0 of slot 4, so other bits keep their values.
     */
    public void setActive(int[] cell, boolean flag)
    {
        if(flag)
            cell[4] |= 1;
        else
            cell[4] &= ~1;
    }

    /**
     * Kinds 0 to 3 are the only ones isMatch accepts as a start.
     */
    public final boolean isColored(int cell[])
    {
        int i = cell[2];
        return i == 0 || i == 1 || i == 3 || i == 2;
    }

    /**
     * Starts the pending stage at 1 unless one is already running; the centre is never marked.
     */
    public final void markPending(int cell[])
    {
        if(cell[2] == 7)
            return;
        if(cell[3] == 0)
            cell[3] = 1;
    }

    /**
     * Makes any cell except the centre, empty ones included, an active kind-6 cell in its burst
     * stage; a running stage is not restarted.
     */
    public void burst(int cell[])
    {
        if(cell[2] == 7)
            return;
        cell[2] = 6;
        setActive(cell, true);
        if(cell[7] == 0)
            cell[7] = 1;
    }

    /**
     * Runs once per tick for each active cell. Non-empty cells count a positive life timer down,
     * jump to -300 at 0, then count up and become kind 6 at 0. A pending stage that starts at 1
     * steps every third tick and clears the cell after 12 ticks; a burst stage clears it after 3.
     */
    public void updateTimers(int cell[])
    {
        if(cell[2] != 5)
        {
            if(cell[9] > 0)
            {
                cell[9]--;
                if(cell[9] == 0)
                    cell[9] = -300;
            }
            if(cell[9] < 0)
            {
                cell[9]++;
                if(cell[9] == 0)
                    cell[2] = 6;
            }
        }
        if(cell[3] > 0)
        {
            if(++cell[6] > 2)
            {
                cell[3]++;
                cell[6] = 0;
            }
            if(cell[3] > 4)
                clearCell(cell);
        }
        if(cell[7] > 0)
        {
            if(++cell[8] > 2)
            {
                cell[7]++;
                cell[8] = 0;
            }
            if(cell[7] > 1)
                clearCell(cell);
        }
    }

    /**
     * Makes the cell empty and inactive; position and group links are left as they are.
     */
    public void clearCell(int[] cell)
    {
        setActive(cell, false);
        cell[2] = 5;
        cell[3] = 0;
        cell[5] = 0;
        cell[7] = 0;
        cell[8] = 0;
        cell[9] = 0;
    }

    /**
     * Compares grid positions rather than array identity.
     */
    public final boolean sameCell(int first[], int second[])
    {
        return first[0] == second[0] && first[1] == second[1];
    }

    /**
     * Copies contents but not position, links or the points in slot 5.
     */
    public void copyCell(int target[], int source[])
    {
        target[2] = source[2];
        target[4] = source[4];
        target[3] = source[3];
        target[6] = source[6];
        target[7] = source[7];
        target[8] = source[8];
        target[9] = source[9];
    }

    /**
     * Sets state to 1 first, so dropFallers always rebuilds groups. checkMatches runs only when
     * that leaves state at 2, that is, when at least one group cut off from the centre was found
     * this tick.
     */
    public void tick()
    {
        state = 1;
        for(int y = 0; y < 15; y++)
        {
            for(int x = 0; x < 15; x++)
            {
                int cell[];
                if(((cell = cells[x][y])[4] & 1) == 1)
                {
                    boolean wasPending = cell[3] != 0;
                    boolean wasBursting = cell[7] != 0;
                    updateTimers(cell);
                    if(wasPending && cell[3] == 0)
                        state = 1;
                    if(wasBursting && cell[7] == 0)
                        state = 1;
                }
            }

        }

        dropFallers();
        if(state == 2)
            checkMatches();
    }

    /**
     * Sums the offsets of every member of the group and moves it one cell toward the centre along
     * the axis with the larger sum. A member moves only into an inactive cell, so blocked members
     * stay and the group may split; it is regrouped next tick.
     */
    private void shiftChain(int cell[])
    {
        int root[] = rootOf(cell);
        int sumX = 0;
        int sumY = 0;
        for(int current[] = root;;)
        {
            toOffset(current, cellPos);
            sumX += cellPos[0];
            sumY += cellPos[1];
            if((current = cells[current[10]][current[11]]) == root)
                break;
        }
        int direction = dominantDirection(sumX, sumY);
        int member[] = root;
        do
        {
            int target[];
            if(((target = cellAt(direction, member[0], member[1]))[4] & 1) != 1)
            {
                copyCell(target, member);
                clearCell(member);
            }
            member = cells[member[10]][member[11]];
        } while(member != root);
    }

    /**
     * Resets every link and role, then groups active cells in rows and columns 1 to 13 by scanning
     * y, then x; border cells are never grouped. Dropping the centre's group from fallers leaves
     * only groups not joined to it.
     */
    private void findFallers()
    {
        fallerCount = 0;
        for(int x = 0; x < 15; x++)
        {
            for(int y = 0; y < 15; y++)
            {
                cells[x][y][10] = cells[x][y][0];
                cells[x][y][11] = cells[x][y][1];
                cells[x][y][12] = 0;
            }

        }

        for(int y = 1; y < 14; y++)
        {
            for(int x = 1; x < 14; x++)
                if((cells[x][y][4] & 1) == 1)
                    classifyCell(cells[x][y]);

        }

        removeFaller(cells[7][7]);
    }

    /**
     * A cell joins the above group, the left group, or both. When the two groups differ, the above
     * group's faller entry is removed and both loops merge under the left group's root. A cell
     * with neither neighbour becomes a new root and faller.
     */
    private void classifyCell(int cell[])
    {
        if(hasAbove(cell))
        {
            if(hasLeft(cell))
            {
                attachTo(cell, above(cell));
                if(!sameRoot(cell))
                {
                    removeFaller(cell);
                    swapLinks(cell, leftOf(cell));
                }
            } else
            {
                attachTo(cell, above(cell));
            }
        } else
        if(hasLeft(cell))
            attachTo(cell, leftOf(cell));
        else
        {
            makeRoot(cell);
            fallers[fallerCount++] = cell;
        }
    }

    /**
     * Leaves state at 0 when nothing is cut off, or at 2 after every faller group has moved one
     * step.
     */
    private void dropFallers()
    {
        if(state == 0)
        {
            return;
        }
        findFallers();
        if(fallerCount == 0)
        {
            state = 0;
        } else
        {
            state = 2;
            for(int i = 0; i < fallerCount; i++)
                shiftChain(fallers[i]);

            game.midlet.playSound(3);
        }
    }

    /**
     * Bursts the cell and each of its four orthogonal neighbours that lies on the board.
     */
    public void burstNeighbors(int cell[])
    {
        burst(cell);
        for(int i = 1; i <= 4; i++)
        {
            int neighbor[];
            if((neighbor = cellAt(i, cell[0], cell[1])) != null)
                burst(neighbor);
        }

    }

    /**
     * Bursts every cell in the same ring as this one; a border cell in zone -1 bursts ring 6
     * instead.
     */
    public void burstZone(int cell[])
    {
        burst(cell);
        byte zone;
        if((zone = zones[cell[0]][cell[1]]) == -1)
            zone = 6;
        for(int i = 0; i < 15; i++)
        {
            for(int j = 0; j < 15; j++)
                if(zones[j][i] == zone)
                    burst(cells[j][i]);

        }

    }

    /**
     * Bursts every cell in a ring farther out. From ring 4 that means rings 5 and 6; from a border
     * cell, read as 6, nothing but itself.
     */
    public void burstOuter(int cell[])
    {
        burst(cell);
        byte zone = zones[cell[0]][cell[1]];
        if(zone == -1)
            zone = 6;
        for(int i = 0; i < 15; i++)
        {
            for(int j = 0; j < 15; j++)
                if(zones[j][i] > zone)
                    burst(cells[j][i]);

        }

    }

    /**
     * Steps one cell at a time toward the centre along the larger offset axis, bursting each cell.
     * burst turns every visited cell to kind 6, so only a kind-7 cell ends the walk.
     */
    public void burstChain(int cell[])
    {
        burst(cell);
        for(int current[] = cell; current[2] != 7; current = neighbor(current))
        {
            burst(current);
        }
    }

    /**
     * A group marked pending here is skipped by later starts in the scan, because popGroup ignores
     * pending cells.
     */
    public void checkMatches()
    {
        for(int i = 0; i < 15; i++)
        {
            for(int j = 0; j < 15; j++)
                if((cells[j][i][4] & 1) == 1 && isMatch(cells[j][i]))
                {
                    popGroup(cells[j][i]);
                    state = 1;
                }

        }

    }

    /**
     * Collects the connected group from a matching cell. If it has three or more members, they are
     * all marked pending and the first one stores the score for that size, which paint shows.
     */
    private void popGroup(int cell[])
    {
        if(cell[3] != 0)
            return;
        if(cell[2] == 5)
            return;
        if(cell[2] == 7)
            return;
        if(cell[7] != 0)
        {
            return;
        } else
        {
            int first[] = null;
            groupSize = 0;
            collectGroup(cell);
            if(groupSize >= 3)
            {
                for(int i = 0; i < groupSize; i++)
                {
                    int member[] = group[i];
                    markPending(member);
                    if(first == null)
                        first = member;
                }

                first[5] = game.addScore(groupSize);
                game.midlet.playSound(6);
            }
            return;
        }
    }

    /**
     * Counts the cell plus its active orthogonal neighbours of the same kind. In a straight line
     * of three, only the middle cell reaches 3, and popGroup then collects all three from it.
     */
    private boolean isMatch(int cell[])
    {
        if(!isColored(cell))
            return false;
        int count = 1;
        for(int direction = 1; direction <= 4; direction++)
        {
            int neighbor[];
            if((neighbor = cellAt(direction, cell[0], cell[1])) != null && (neighbor[4] & 1) == 1 && neighbor[2] == cell[2])
                count++;
        }

        return count >= 3;
    }

    private boolean inGroup(int cell[])
    {
        for(int i = 0; i < groupSize; i++)
            if(sameCell(group[i], cell))
                return true;
        return false;
    }

    /**
     * Depth-first fill over active cells of the same kind, or kind 4, that are not pending,
     * bursting, empty or the centre. From a kind-4 cell the test asks for kind 4 again, so kind 4
     * joins a group but does not extend it to other kinds. group holds 30 cells.
     */
    private void collectGroup(int cell[])
    {
        if((cell[4] & 1) != 1)
            return;
        if(cell[3] != 0)
            return;
        if(cell[2] == 5)
            return;
        if(cell[2] == 7)
            return;
        if(cell[7] != 0)
            return;
        if(inGroup(cell))
            return;
        group[groupSize++] = cell;
        for(int i = 1; i <= 4; i++)
        {
            int neighbor[];
            if((neighbor = cellAt(i, cell[0], cell[1])) != null && (neighbor[4] & 1) == 1 && (neighbor[2] == cell[2] || neighbor[2] == 4))
                collectGroup(neighbor);
        }

    }

    /**
     * Keeps the neighbour in that direction if it is on the board, inactive and empty.
     */
    private void addMatchCell(int candidate[], int direction)
    {
        if(candidate == null)
            return;
        int cell[];
        if((cell = cellAt(direction, candidate[0], candidate[1])) != null && (cell[4] & 1) != 1 && cell[2] == 5)
            matches[matchCount++] = cell;
    }

    private int distanceSq(int p[], int q[])
    {
        int dx = ClockGame.absValue(p[0] - q[0]);
        int dy = ClockGame.absValue(p[1] - q[1]);
        return dx * dx + dy * dy;
    }

    private final boolean inBounds(int x, int y)
    {
        return x >= 0 && y >= 0 && x < 15 && y < 15;
    }

    /**
     * Inverts toOffset in 16.16 form, grid = 7 + offset / 6 passed through roundToWhole, so offset
     * 12 gives 9.
     */
    private void toGrid(int offset[], int result[])
    {
        result[0] = ClockGame.roundToWhole(0x70000 + ClockGame.fixedDiv(offset[0] << 16, 0x60000)) >> 16;
        result[1] = ClockGame.roundToWhole(0x70000 + ClockGame.fixedDiv(offset[1] << 16, 0x60000)) >> 16;
    }

    /**
     * Points back toward the centre along the larger axis: in cellAt, 2 is +x, 4 is -x, 3 is +y
     * and 1 is -y. Ties go to x, and a zero sum gives 2.
     */
    int dominantDirection(int dx, int dy)
    {
        if(ClockGame.absValue(dx) >= ClockGame.absValue(dy))
            return dx <= 0 ? 2 : 4;
        return dy <= 0 ? 3 : 1;
    }

    int[] neighbor(int cell[])
    {
        toOffset(cell, cellPos);
        return cellAt(dominantDirection(cellPos[0], cellPos[1]), cell[0], cell[1]);
    }

    /**
     * Six offset units per grid step, measured from cell (7, 7).
     */
    public void toOffset(int cell[], int offset[])
    {
        offset[0] = (cell[0] - 7) * 6;
        offset[1] = (cell[1] - 7) * 6;
    }

    /**
     * Directions 1 to 4 step -y, +x, +y and -x; 5 to 8 are the diagonals; 0 stays in place. An
     * index outside the tables throws before x or y change, so the cell itself comes back.
     * Off-board positions give null.
     */
    private int[] cellAt(int direction, int x, int y)
    {
        int result[] = null;
        byte dx[] = {
                0, 0, 1, 0, -1, -1, 1, -1, 1
        };
        byte dy[] = {
                0, -1, 0, 1, 0, -1, -1, 1, 1
        };
        try
        {
            x += dx[direction];
            y += dy[direction];
        }
        catch(ArrayIndexOutOfBoundsException ignored) { }
        if(inBounds(x, y))
            result = cells[x][y];
        return result;
    }

}
