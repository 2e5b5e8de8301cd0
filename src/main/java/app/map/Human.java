package app.map;

import app.boot.TownScreen;
import app.hotel.AppData;
import battle.BattleSlot;
import battle.NpcData;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Painter;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;

/**
 * One customer or clerk. UnitManager picks its targets and fills its action queue; update() runs
 * the queue: holds, the walk along path (from its last element, the start, to element 0, the
 * target), straight moves, and the visit at the target stall.
 */
public final class Human {
    private static final int HOLD = 0;
    private static final int WALK_PATH = 1;
    private static final int MOVE = 2;
    private static final int PLACE = 12;
    // frames spent inside a stall, and the wait before a unit with no target tries again
    private static int visitFrames = 30;
    private static int retryFrames = 30;
    private static int flashFrames = 20;

    public int humanId;
    public int alive;
    public NpcData charClass;
    public int playerIndex = -1;
    public Vec3 pos = new Vec3();
    public Vec3 center = new Vec3();
    public int[] tile = new int[2];
    public int[] homeTile = new int[2];
    public Vector path;
    public int visitedColumns;
    public int sameRowPicks;
    public int stateFlags;
    public int homeCardType;
    // nonzero while the unit is inside its target stall (counts the visit down)
    public int visitTimer;
    public boolean onScreen;
    public boolean showExclaim;
    public int startDelay;

    // queued actions {type, x or frames, y}, run from index 0
    private int[][] actions = new int[8][3];
    private int actionCount;
    // index of the path element walked to next; -1 when no walk is running
    private int pathStep = -1;
    private boolean served;
    private int flashTimer;
    private int flashKind;
    private int animTick;
    private Vec3 target = new Vec3();
    private int[] screen = new int[2];

    public Human(int index) {
        this.humanId = index;
    }

    private void queue(int type, int xOrFrames, int y) {
        actions[actionCount][0] = type;
        actions[actionCount][1] = xOrFrames;
        actions[actionCount][2] = y;
        actionCount++;
    }

    // Comes out of the door at cell (x, y).
    public final void queuePlace(int x, int y) { queue(PLACE, x, y); }

    // Sets off along path from cell (x, y), where the unit stands. A new target clears the visit mark.
    public final void queueWalk(int x, int y) {
        queue(WALK_PATH, x, y);
        served = false;
    }

    // Walks straight to cell (x, y).
    public final void queueMoveTo(int x, int y) { queue(MOVE, x, y); }

    public final void queueHold(int frames) { queue(HOLD, frames, 0); }

    /**
     * Puts the unit back at an entrance (a kind 5 card with a Blinker on row 5, picked at random),
     * with an empty queue and no path, ready for assignAction.
     */
    public final void respawn() {
        clearLife();
        BattleSlot[][] cells = MapGrid.getInstance().cells;
        Vector doors = new Vector();
        for (int x = 0; x < 30; x++) {
            if (cells[5][x].card != null && cells[5][x].card.kind == 5 && cells[5][x].secondaryAnimator != null) {
                doors.addElement(new int[] { x, 5 });
            }
        }
        tile[0] = 15;
        tile[1] = 5;
        if (doors.size() > 0) {
            int[] door = (int[])doors.elementAt(MathUtil.randomBelow(doors.size()));
            tile[0] = door[0];
        }
        cellCentre(tile[0], tile[1], pos);
        homeTile[0] = tile[0];
        homeTile[1] = tile[1];
        MapCamera.toMapCoords(pos, center);
    }

    private void clearLife() {
        actionCount = 0;
        path = null;
        pathStep = -1;
        visitTimer = 0;
        startDelay = 0;
        stateFlags = 0;
        visitedColumns = 0;
        sameRowPicks = 0;
        served = false;
        onScreen = false;
        showExclaim = false;
    }

    private static void cellCentre(int col, int row, Vec3 out) {
        MapGrid.setCellPosition(col, row, out);
        out.x += MapCamera.stepX / 2.0f;
    }

    // One step toward the centre of cell (col, row); true once it is reached.
    private boolean walkTo(int col, int row) {
        cellCentre(col, row, target);
        int c = charClass.classId;
        float speed = UnitManager.moveSpeeds[c] * UnitManager.moveFactors[c];
        float dx = target.x - pos.x;
        float dy = target.y - pos.y;
        float dist = (float)Math.sqrt(dx * dx + dy * dy);
        if (dist <= speed) {
            pos.x = target.x;
            pos.y = target.y;
            return true;
        }
        pos.x += dx * speed / dist;
        pos.y += dy * speed / dist;
        return false;
    }

    public final void update() {
        if (startDelay > 0) {
            startDelay--;
            return;
        }
        animTick = (animTick + 1) % 1000;
        if (flashTimer > 0) {
            flashTimer--;
        }
        // Units dropped from a vehicle (z 108) come down to the floor.
        if (pos.z > 0.0f) {
            pos.z = Math.max(0.0f, pos.z - 12.0f);
        }
        if (visitTimer > 0) {
            visitTimer--;
            if (visitTimer == 0) {
                buy();
            }
        } else if (pathStep >= 0) {
            int[] step = (int[])path.elementAt(pathStep);
            if (walkTo(step[0], step[1])) {
                pathStep--;
            }
        } else if (actionCount > 0) {
            runAction();
        } else {
            arrive();
        }
        if (alive == 1) {
            tile = MapGrid.worldToCell(pos, tile);
            MapCamera.toMapCoords(pos, center);
        }
    }

    private void runAction() {
        int[] action = actions[0];
        boolean done = true;
        if (action[0] == HOLD) {
            action[1]--;
            done = action[1] <= 0;
        } else if (action[0] == PLACE) {
            cellCentre(action[1], action[2], pos);
        } else if (action[0] == WALK_PATH) {
            // Element size-1 is the start cell itself, so the walk begins at the one before it.
            pathStep = path == null ? -1 : path.size() - 2;
        } else if (action[0] == MOVE) {
            done = walkTo(action[1], action[2]);
        }
        if (done) {
            actionCount--;
            for (int i = 0; i < actionCount; i++) {
                int[] t = actions[i];
                actions[i] = actions[i + 1];
                actions[i + 1] = t;
            }
        }
    }

    /**
     * Queue and walk are done. A leaving unit (flag 1 without flag 2) goes out through the door; a
     * unit at an open stall with stock goes in once; otherwise it asks for its next target.
     */
    private void arrive() {
        BattleSlot[][] cells = MapGrid.getInstance().cells;
        BattleSlot cell = cells[homeTile[1]][homeTile[0]];
        if (BitFlags.isSet(stateFlags, 1) && !BitFlags.isSet(stateFlags, 2)) {
            if (cell.secondaryAnimator != null) {
                cell.secondaryAnimator.trigger();
            }
            clearLife();
            alive = 0;
            return;
        }
        if (!served && cell.stall != null && cell.isHidden && cell.stall.energy > 0) {
            served = true;
            visitTimer = visitFrames;
            return;
        }
        served = true;
        UnitManager manager = UnitManager.getInstance();
        // Clerks stay in their band and wait; customers with nothing left to visit head out.
        if (!manager.assignAction(this, 1) && (charClass.classId == 2 || !manager.assignAction(this, 2))) {
            queueHold(retryFrames);
        }
    }

    // A customer leaving a stall pays its price, uses one unit of stock and counts toward its level.
    private void buy() {
        BattleSlot cell = MapGrid.getInstance().cells[homeTile[1]][homeTile[0]];
        if (playerIndex == -1 && cell.stall != null && cell.stall.energy > 0) {
            int price = cell.stall.getCappedPrice();
            cell.stall.energy--;
            cell.stall.addIncome(price);
            cell.stall.showLevelUpHint(cell);
            cell.enqueueEntry(price, 0);
        }
    }

    // A touch on the unit makes the camera follow it.
    public final void handleTouch() {
        if (!onScreen || !TownScreen.input.hasFlag(1)) {
            return;
        }
        int[] s = MapCamera.toScreenInto(pos, screen);
        if (TownScreen.input.x >= s[0] - 8 && TownScreen.input.x <= s[0] + 8 && TownScreen.input.y >= s[1] - 16 && TownScreen.input.y <= s[1]) {
            MapCamera.instance().focusOn(humanId);
            showExclaim = true;
        }
    }

    // Queues the unit for drawing by screen y (lower units in front); units inside a stall are hidden.
    public final void queueForDraw() {
        int[] s = MapCamera.toScreenInto(pos, screen);
        onScreen = MapCamera.isOnScreen(s[0], s[1], 8, 16);
        if (onScreen && visitTimer == 0) {
            UnitManager.getInstance().queueDraw(humanId, s[1]);
        }
    }

    // Walking units alternate the two frames of sprite 22; showExclaim lasts one drawn frame.
    // Runs after queueForDraw queued the unit this frame, so screen holds its screen point.
    public final void drawQueued(Painter p) {
        AppData data = AppData.getInstance();
        int[] s = screen;
        int frame = (pathStep >= 0 || actionCount > 0) ? animTick / 8 % 2 : 0;
        data.fontSecondary.sprites[22].draw(p, s[0], s[1] - 12, data.fontSecondary.images, frame);
        if (showExclaim) {
            p.drawImage(data.fontSecondary.images[26], s[0] - 5, s[1] - 22);
            showExclaim = false;
        }
        if (flashTimer > 0) {
            AppData.drawGlyph(p, s[0] - 8, s[1] - 28 - (flashFrames - flashTimer), data.fontSecondary.images[39], data.fontSecondary.regions[75], flashKind);
        }
    }

    // Shows a rising icon (kind 1: the frenzy coin) over the unit for flashFrames frames.
    public final void flash(int kind) {
        flashKind = kind;
        flashTimer = flashFrames;
    }

    /**
     * Field order must match load. charClass is written as its npcs index (-1 when unset), the
     * position as float bits, and path as its length (-1 for none) then {x, y, flags} entries.
     */
    public final void save(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, charClass == null ? -1 : charClass.typeId);
        StreamUtil.writeInt(out, playerIndex);
        StreamUtil.writeInt(out, Float.floatToIntBits(pos.x));
        StreamUtil.writeInt(out, Float.floatToIntBits(pos.y));
        StreamUtil.writeInt(out, Float.floatToIntBits(pos.z));
        int[] ints = { tile[0], tile[1], homeTile[0], homeTile[1], visitedColumns, sameRowPicks, stateFlags, homeCardType, visitTimer, startDelay, pathStep, served ? 1 : 0, actionCount };
        for (int i = 0; i < ints.length; i++) {
            StreamUtil.writeInt(out, ints[i]);
        }
        for (int i = 0; i < actionCount; i++) {
            for (int k = 0; k < 3; k++) {
                StreamUtil.writeInt(out, actions[i][k]);
            }
        }
        StreamUtil.writeInt(out, path == null ? -1 : path.size());
        for (int i = 0; path != null && i < path.size(); i++) {
            int[] e = (int[])path.elementAt(i);
            for (int k = 0; k < 3; k++) {
                StreamUtil.writeInt(out, e[k]);
            }
        }
    }

    public final void load(InputStream in) {
        int type = StreamUtil.readInt(in);
        charClass = type == -1 ? null : AppData.getInstance().npcs[type];
        playerIndex = StreamUtil.readInt(in);
        // A clerk's class is set on the shared record, as deployCard does.
        if (charClass != null && playerIndex != -1) {
            charClass.classId = 2;
        }
        pos.x = Float.intBitsToFloat(StreamUtil.readInt(in));
        pos.y = Float.intBitsToFloat(StreamUtil.readInt(in));
        pos.z = Float.intBitsToFloat(StreamUtil.readInt(in));
        tile[0] = StreamUtil.readInt(in);
        tile[1] = StreamUtil.readInt(in);
        homeTile[0] = StreamUtil.readInt(in);
        homeTile[1] = StreamUtil.readInt(in);
        visitedColumns = StreamUtil.readInt(in);
        sameRowPicks = StreamUtil.readInt(in);
        stateFlags = StreamUtil.readInt(in);
        homeCardType = StreamUtil.readInt(in);
        visitTimer = StreamUtil.readInt(in);
        startDelay = StreamUtil.readInt(in);
        pathStep = StreamUtil.readInt(in);
        served = StreamUtil.readInt(in) == 1;
        actionCount = StreamUtil.readInt(in);
        for (int i = 0; i < actionCount; i++) {
            for (int k = 0; k < 3; k++) {
                actions[i][k] = StreamUtil.readInt(in);
            }
        }
        int size = StreamUtil.readInt(in);
        path = size == -1 ? null : new Vector();
        for (int i = 0; i < size; i++) {
            path.addElement(new int[] { StreamUtil.readInt(in), StreamUtil.readInt(in), StreamUtil.readInt(in) });
        }
        MapCamera.toMapCoords(pos, center);
    }
}
