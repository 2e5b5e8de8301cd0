/*
 * Keeps a 20-row by 30-column grid of BattleSlot cells in a lazily created singleton, converts
 * between cell, world and screen coordinates through MapCamera, and edits, validates, saves, loads
 * and draws that grid. Row 5 acts as the ground row: isInBuildArea, getGroundRange, validateCell
 * and markReachable all treat rows from 5 up differently from rows below 5. Methods that change
 * cells (placeRoom, load, buildInitialFloors, buildDefaultLayout) finish by calling
 * updateConnections, which recomputes the edge bits, and refreshReachable, which redoes the
 * hasOverlay and mirrored marks from the ground. Each draw pass runs drawGrid first, which stores
 * every cell's inView flag and screenPos, and the later cell drawing reads those values. load
 * reads two passes in the same row-then-column order that save writes: per-cell fields first, then
 * per-card state.
 */
package app.map;

import app.boot.Message;
import app.boot.TownScreen;
import app.hotel.AppData;
import battle.BattleSlot;
import battle.ItemTemplate;
import battle.ShopState;
import battle.Stall;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.ImageResource;
import ralrarex.android.ui.Painter;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;

public final class MapGrid
{
    public static boolean showGrid;
    /**
     * Created on the first getInstance call; several methods read cells through getInstance()
     * rather than this.
     */
    private static MapGrid instance = null;
    public static int scale = 1;
    /**
     * World point at the view's minimum corner; getScreenPos projects it as the base for its
     * cursor positions.
     */
    private static Vec3 origin = new Vec3(MapCamera.viewMinX, MapCamera.viewMinY);
    private static int tickCount = 0;
    /**
     * Text set by setMessage and cleared by reset; isMessageExpired reports when it should stop
     * showing.
     */
    public String message;
    /**
     * Set to 25 by setMessage and counted down once per isMessageExpired call.
     */
    private int messageTimer;
    /**
     * Frame counter advanced by update; drawWeatherStrip derives its animation frame from it.
     */
    private int tick;
    
    /**
     * World anchor for the ground-line backgrounds: the y of grid row 5 with x pushed to -5000, so
     * drawBackground can count whole image widths rightward from it until the first tile reaches
     * the screen.
     */
    private Vec3 startPos = new Vec3();
    /**
     * Bottom-left and bottom-right corners of the view in world space; drawGrid, drawTiles and
     * drawGroundStrip project them to find where the grid starts and ends on screen.
     */
    private Vec3 leftBound = new Vec3();
    private Vec3 rightBound = new Vec3();
    /**
     * Last screen projection of startPos; each background pass overwrites it with its own
     * projection.
     */
    private int[] startScreen = new int[2];
    private int[] leftBoundScreen = new int[2];
    private int[] rightBoundScreen = new int[2];
    /**
     * Scratch buffers, one per call site, each handed to MapCamera.toScreenInto so every
     * projection in a frame has its own output array.
     */
    private int[] leftScreenTmp = new int[2];
    private int[] rightScreenTmp = new int[2];
    private int[] uiTmp = new int[2];
    private int[] stripeTmp = new int[2];
    private int[] floorTmp = new int[2];
    private int[] wallTmp = new int[2];
    private int[] roofTmp = new int[2];
    private int[] labelTmp = new int[2];
    private int[] shaftTmp = new int[2];
    private int[] skyTmp = new int[2];
    private int[] barTmp = new int[2];
    private int[] cursorTmp = new int[2];
    /**
     * Filled by drawGrid with the x1, y1, x2, y2 extent of the cell it is laying out.
     */
    private int[] cellRangeTmp = new int[4];
    private int[] leftBoundTmp = new int[2];
    private int[] rightBoundTmp = new int[2];
    /**
     * Output vectors for gridToScreen in drawDepartFloors and drawDepartRight.
     */
    private Vec3 selectionA = new Vec3();
    private Vec3 selectionB = new Vec3();
    private AppData resources = AppData.getInstance();
    private ShopState gameState = ShopState.getInstance();
    
    public MapGrid()
    {
        // Indexed cells[row][col]; each BattleSlot is built with its row index first and its
        // column index second.
        cells = new BattleSlot[20][30];
        
        for (int i = 0;i < 20; i++)
        {
            for (int j = 0;j < 30; j++)
            {
                cells[i][j] = new BattleSlot(i, j);
            }
        }
        startPos = new Vec3();
        // Only startPos.y keeps the value from cell (0, 5); x is replaced on the next line.
        startPos = cellToWorld(0, 5, startPos);
        startPos.x = -5000L;
        // Both bounds sit at viewMinY, so projected they give the screen y of the grid's bottom
        // edge.
        leftBound = new Vec3(MapCamera.viewMinX, MapCamera.viewMinY);
        rightBound = new Vec3(MapCamera.viewMaxX, MapCamera.viewMinY);
    }
    
    public static MapGrid getInstance()
    {
        if (instance == null)
            instance = new MapGrid();
        return instance;
    }
    
    /**
     * The world position is viewMin plus step times the cell index; for example gx 2 gives
     * viewMinX + 2 * stepX. The first set clears any old value in out, so out can be reused by the
     * caller.
     */
    public static Vec3 cellToWorld(int gx, int gy, Vec3 out)
    {
        out.set(MapCamera.viewMinX, MapCamera.viewMinY, 0L);
        out.set(out.x + MapCamera.stepX * gx, out.y + MapCamera.stepY * gy, 0L);
        return out;
    }
    
    /**
     * For the ground row the marked span is the whole ground range. For other rows it is the run
     * of active cells around col. Each cell in the span gets hasOverlay and mirrored, and the fill
     * then recurses through node neighbours on other rows. The hasOverlay check stops a cell
     * from being visited twice.
     */
    private void markReachable(BattleSlot[][] cells, int col, int row)
    {
        int startX;
        int endX;
        // On the ground row the span is the full column range from getGroundRange, whatever col
        // is.
        if (row == 5) {
            int[] range = getGroundRange();
            startX = range[2];
            endX = range[3];
        }
        else
        {
            startX = col;
            endX = col;
            // Grows the span both ways while neighbours stay active; for example col 10 with cells
            // 8 to 12 active and 7 and 13 inactive gives startX 8 and endX 12.
            while (startX - 1 >= 0 && cells[row][(startX - 1)].active) {
                startX--;
            }
            while (endX + 1 < 30 && cells[row][(endX + 1)].active) {
                endX++;
            }
        }
        for (int x = startX; x <= endX; x++)
        {
            cells[row][x].hasOverlay = true;
            cells[row][x].mirrored = true;
            // Recursion only follows graph neighbours on other rows; same-row cells are already
            // covered by the span loop.
            if (cells[row][x].node.neighbors.size() > 0) {
                for (int i = 0; i < cells[row][x].node.neighbors.size(); i++)
                {
                    GraphNode neighbor = (GraphNode)cells[row][x].node.neighbors.elementAt(i);
                    if ((neighbor.position[1] != row) && (cells[neighbor.position[1]][neighbor.position[0]].active) && (!cells[neighbor.position[1]][neighbor.position[0]].hasOverlay))
                    {
                        markReachable(cells, neighbor.position[0], neighbor.position[1]);
                    }
                }
            }
        }
    }
    
    /**
     * Tests the anchor cell, the far column (slotX + width - 1) and the far row (slotY + height -
     * 1); for a width of 3 at slotX 14 the far column tested is 16. Since the build area is a
     * rectangle, these three tests and the anchor decide the whole footprint.
     */
    public static boolean canPlace(ItemTemplate card, int slotX, int slotY)
    {
        boolean ok = true;
        if (!isInBuildArea(slotX, slotY))
        {
            ok = false;
        }
        else if ((card.width > 1) && (!isInBuildArea(card.width + slotX - 1, slotY)))
        {
            ok = false;
        }
        else if ((card.height > 1) && (!isInBuildArea(slotX, card.height + slotY - 1)))
        {
            ok = false;
        }
        return ok;
    }
    
    public static int[] screenToGrid(float screenX, float screenY, int[] out)
    {
        // Uses MathUtil.interpolateFloat with the view offsets as the source range and 0 to 30
        // columns or 0 to 20 rows as the target, then truncates to int.
        out[0] = (int)MathUtil.interpolateFloat(screenX, MapCamera.viewLeftOffset, MapCamera.viewRightOffset, 0.0F, 30.0F, true);
        out[1] = (int)MathUtil.interpolateFloat(screenY, MapCamera.viewBottomOffset, MapCamera.viewTopOffset, 0.0F, 20.0F, true);
        return out;
    }
    
    public static int[] worldToCell(Vec3 worldPos, int[] out)
    {
        float stepX = MapCamera.stepX;
        float stepY = MapCamera.stepY;
        // Divides the offset from the view minimum by the cell step and truncates; for example x =
        // viewMinX + 2.5 * stepX gives column 2. One world unit is added to y before its division.
        out[0] = ((int)((worldPos.x - MapCamera.viewMinX) / stepX));
        out[1] = ((int)((worldPos.y + 1.0F - MapCamera.viewMinY) / stepY));
        // Clamps to the grid so any world point, even outside the view, maps to a valid index, 0
        // to 29 for columns and 0 to 19 for rows.
        if (out[0] < 0)
        {
            out[0] = 0;
        }
        else if (out[0] > 29)
        {
            out[0] = 29;
        }
        if (out[1] < 0)
        {
            out[1] = 0;
        }
        else if (out[1] > 19)
        {
            out[1] = 19;
        }
        return out;
    }
    
    /**
     * Same computation as cellToWorld, writing into out without returning it.
     */
    public static void setCellPosition(int gx, int gy, Vec3 out)
    {
        out.set(MapCamera.viewMinX, MapCamera.viewMinY, 0L);
        out.set(out.x + MapCamera.stepX * gx, out.y + MapCamera.stepY * gy, 0L);
    }
    
    public static boolean isInBuildArea(int gx, int gy)
    {
        // belowOk holds the row test and aboveOk the column test, whatever their names suggest.
        int belowOk;
        int aboveOk;
        // Rows 5 and up pass while below 5 + saveLayout; rows below 5 pass while at or above 5 -
        // saveRevision. With saveLayout 3 and saveRevision 2, rows 3 to 7 pass.
        if (gy >= 5)
        {
            if (gy < 5 + ShopState.saveLayout) {
                belowOk = 1;
            } else {
                belowOk = 0;
            }
        }
        else if (gy >= 5 - ShopState.saveRevision) {
            belowOk = 1;
        } else {
            belowOk = 0;
        }
        // Columns form a run of saveVersion cells starting at 15 - saveVersion / 2; saveVersion 6
        // gives columns 12 to 17, and saveVersion 5 gives 13 to 17.
        if ((gx >= 15 - ShopState.saveVersion / 2) && (gx < 15 - ShopState.saveVersion / 2 + ShopState.saveVersion)) {
            aboveOk = 1;
        } else {
            aboveOk = 0;
        }
        if ((belowOk == 1) && (aboveOk == 1)) {
            return true;
        }
        return false;
    }
    
    /**
     * Absolute difference of two indices.
     */
    public static int distance(int a, int b)
    {
        return Math.abs(a - b);
    }
    
    /**
     * The row pitch is cellHeight + gridStep, without the offsetY that getCellHeight adds.
     */
    public static Vec3 gridToScreen(int gx, int gy, Vec3 out)
    {
        out.set(MapCamera.viewLeftOffset, MapCamera.viewBottomOffset, 0L);
        float screenX = MapCamera.cellWidth;
        float screenY = MapCamera.cellHeight + MapCamera.gridStep;
        out.set(screenX * gx + out.x, screenY * gy + out.y, 0L);
        return out;
    }
    
    private void drawGrid(Painter g)
    {
        // Clears inView on every cell first, so only cells laid out in this pass count as on
        // screen.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                cells[i][j].inView = false;
            }
        }
        int offsetY = 0;
        // Lays out one row per pass; offsetY grows by getCellHeight at the end of each row, so row
        // r is shifted r row pitches from row 0.
        for (int row = 0; row != 20; row++)
        {
            leftBoundScreen = MapCamera.toScreenInto(leftBound, floorTmp);
            int[] leftBoundScreen = MapCamera.toScreenInto(leftBound, leftScreenTmp);
            int[] rightBoundScreen = MapCamera.toScreenInto(rightBound, rightScreenTmp);
            // Moves both projected bounds by the accumulated row offset before the row's band is
            // measured.
            leftBoundScreen[1] -= offsetY;
            rightBoundScreen[1] -= offsetY;
            int px = leftBoundScreen[0] - MapCamera.tileInset;
            // py is the top of this row's band: the bottom bound's y less gridStep, cellHeight and
            // one more pixel.
            int py = leftBoundScreen[1] - MapCamera.gridStep - MapCamera.cellHeight - 1;
            // bw is the on-screen width between the two bounds, widened by tileInset on each side.
            int bw = rightBoundScreen[0] + MapCamera.tileInset - (leftBoundScreen[0] - MapCamera.tileInset);
            int bh = 0;
            // xOffset starts at MapCamera.offsetX and moves by cellWidth + offsetX per column.
            LaneTrack.getInstance();int xOffset = 0 + MapCamera.offsetX;
            for (int col = 0; col != 30; col++)
            {
                // Stops at the first column whose right edge would pass bw, leaving that column
                // and the rest of the row with inView false. With cellWidth 32, offsetX 0 and bw
                // 200, columns 0 to 5 are laid out.
                if (xOffset + MapCamera.cellWidth > bw) {
                    break;
                }
                BattleSlot cell = cells[row][col];
                int cx = px + xOffset;
                int w = 0;
                int topMargin = 0;
                int h = 0;
                int bits = cell.statusBits;
                int rowIndex = cell.rowIndex;
                // Edge bits from updateConnections set side pads: the left bit 0x8 and right bit
                // 0x10 pad 12 on rows from 5 up and 3 below.
                if ((bits & 0x8) != 0)
                {
                    if (rowIndex >= 5) {
                        w = 12;
                    } else {
                        w = 3;
                    }
                }
                if ((bits & 0x10) != 0)
                {
                    if (rowIndex >= 5) {
                        h = 12;
                    } else {
                        h = 3;
                    }
                }
                // These tests come later, so 0x20/0x40 (pad 20) and 0x80/0x100 (pad 13) replace
                // any pad set above.
                if ((bits & 0x20) != 0) {
                    w = 20;
                }
                if ((bits & 0x40) != 0) {
                    h = 20;
                }
                if ((bits & 0x80) != 0) {
                    w = 13;
                }
                if ((bits & 0x100) != 0) {
                    h = 13;
                }
                // A top edge adds a 20 pixel top margin and, with corner bits 0x2 or 0x4, raises
                // the left or right pad to at least 12.
                if ((bits & 0x1) != 0)
                {
                    topMargin = 20;
                    if ((bits & 0x2) != 0) {
                        if (w < 12) {
                            w = 12;
                        }
                    }
                    if ((bits & 0x4) != 0) {
                        if (h < 12) {
                            h = 12;
                        }
                    }
                }
                int x1 = cx - w;
                int y1 = py - topMargin;
                int x2;
                // The extent spans the larger of the two slotDepths in cells, or one cell when
                // both are zero; for example slotDepths {0, 2}, cellWidth 32 and pad 12 give x2 =
                // cx + 76.
                if (cells[row][col].slotDepths[0] < cells[row][col].slotDepths[1]) {
                    x2 = MapCamera.cellWidth * cells[row][col].slotDepths[1];
                } else {
                    x2 = MapCamera.cellWidth * cells[row][col].slotDepths[0];
                }
                if (x2 == 0) {
                    x2 = MapCamera.cellWidth;
                }
                x2 += cx + h;
                int y2 = py + MapCamera.cellHeight + MapCamera.gridStep + bh;
                cellRangeTmp[0] = x1;
                cellRangeTmp[1] = y1;
                cellRangeTmp[2] = x2;
                cellRangeTmp[3] = y2;
                // inView and screenPos are what draw, drawOverlay and the depart-floor redraws
                // read later.
                cells[row][col].inView = true;
                cells[row][col].screenPos[0] = (px + xOffset);
                cells[row][col].screenPos[1] = py;
                xOffset += MapCamera.cellWidth + MapCamera.offsetX;
            }
            // Debug label per row: rows from 5 up read row - 4 with an F suffix, and lower rows
            // read 5 - row after a prefix, so row 4 shows 1 and row 3 shows 2.
            if (ralrarex.core.config.DebugConfig.level == 1)
            {
                g.setColor(Painter.rgb(0, 255, 0));
                int actual = row - 5 + 1;
                if (actual > 0) {
                    g.drawString(actual + "F", leftBoundScreen[0] + 10, leftBoundScreen[1], 64);
                } else {
                    g.drawString("地下" + (actual - 1) * -1 + "F", leftBoundScreen[0] + 10, leftBoundScreen[1], 64);
                }
            }
            offsetY += getCellHeight();
        }
    }
    
    private void drawGroundStrip(Painter g)
    {
        // Skips the strip when the ground line (startScreen y less gridStep) is more than 60
        // pixels below cameraY.
        startScreen = MapCamera.toScreenInto(startPos, wallTmp);
        if (startScreen[1] - MapCamera.gridStep > TownScreen.cameraY + 60) {
            return;
        }
        ImageResource layerA = resources.fontPrimary.images[9];
        ImageResource layerB = resources.fontPrimary.images[46];
        int[] groundRange = getGroundRange();
        int[] leftScreen = MapCamera.toScreenInto(leftBound, roofTmp);
        MapCamera.toScreenInto(rightBound, labelTmp);
        int barX = leftScreen[0];
        // Drawing starts four cells left of leftBound, so strip index col matches grid column col
        // - 4.
        int offsetX = MapCamera.offsetX - MapCamera.cellWidth * 4;
        for (int col = 0,count = 38; col != count; col++)
        {
            boolean inRange2 = false;
            // Tiles wholly left of the screen are skipped but still advance offsetX; the first
            // tile past viewWidth ends the method, since every later tile lies further right.
            if ((barX + offsetX + MapCamera.cellWidth >= 0) && (barX + offsetX <= TownScreen.viewWidth)) {
                inRange2 = true;
            } else if (barX + offsetX < 0) {
                inRange2 = false;
            } else {
                return;
            }
            if (!inRange2)
            {
                offsetX += MapCamera.cellWidth;
            }
            else
            {
                int cellX = barX + offsetX;
                // Tiles over the ground range use layerB and the rest layerA; with ground columns
                // 12 to 17, strip tiles 16 to 21 use layerB.
                if ((col >= groundRange[2] + 4) && (col <= groundRange[3] + 4)) {
                    g.drawImage(layerB, cellX, startScreen[1] - MapCamera.gridStep);
                } else {
                    g.drawImage(layerA, cellX, startScreen[1] - MapCamera.gridStep);
                }
                offsetX += MapCamera.cellWidth;
            }
        }
    }
    
    /**
     * Returns {highest allowed row, lowest allowed row, first column, last column}; saveLayout 3,
     * saveRevision 2 and saveVersion 6 give {7, 3, 12, 17}, the same area that isInBuildArea
     * accepts.
     */
    public static int[] getGroundRange()
    {
        return new int[] { 5 + ShopState.saveLayout - 1, 5 - ShopState.saveRevision, 15 - ShopState.saveVersion / 2, 15 - ShopState.saveVersion / 2 + (ShopState.saveVersion - 1) };
    }
    
    /**
     * Cells in the build rectangle; with the range {7, 3, 12, 17} this is (4 + 1) * (5 + 1) = 30.
     */
    public static int getBuildableCount()
    {
        int v = 0;
        int h = 0;
        int[] range = getGroundRange();
        v = Math.abs(range[0] - range[1]) + 1;
        h = Math.abs(range[2] - range[3]) + 1;
        return h * v;
    }
    
    private void drawBackground(Painter g)
    {
        startScreen = MapCamera.toScreenInto(startPos, skyTmp);
        // frenzyFlag 1 forces weather 0 for the image choice and the stage 3 underlay here.
        int weather = ShopState.weatherToday;
        int nextWeather = ShopState.weatherNext;
        if (ShopState.frenzyFlag == 1) {
            weather = 0;
        }
        ImageResource bgImage;
        // Stage values (values[3] + 1) of 3 and above use image 122 as the blended layer; lower
        // stages pick image 26 for weather 0 and image 81 otherwise.
        if (resources.saveData.values[3] + 1 >= 3)
        {
            bgImage = resources.fontPrimary.images[122];
        }
        else
        {
            if (weather == 0) {
                bgImage = resources.fontPrimary.images[26];
            } else {
                bgImage = resources.fontPrimary.images[81];
            }
        }
        int step = bgImage.getWidth();
        int startX = startScreen[0] + step;
        int offsetX = 0;
        // Advances from startPos's far-left x one image width at a time until the first tile's
        // right edge is on screen; offsetX counts the widths skipped.
        while (startX <= 0)
        {
            startX += step;
            offsetX++;
        }
        int colorAlpha = 255;
        // At stage 3 the blend value rises with values[4]: values[4] 5400 gives 5400 * 255 / 10800
        // = 127, capped at 255. A weather image is first tiled 240 pixels above the ground line as
        // the underlay.
        if (resources.saveData.values[3] + 1 == 3)
        {
            colorAlpha = resources.saveData.values[4] * 255 / 10800;
            if (colorAlpha > 255) {
                colorAlpha = 255;
            }
            boolean isDaylight = weather == 0;
            if (isDaylight)
            {
                for (int x = -3; x < TownScreen.viewWidth / step + 2; x++) {
                    g.drawImage(resources.fontPrimary.images[26], startScreen[0] + step * offsetX + step * x, startScreen[1] - MapCamera.gridStep - 240);
                }
            }
            else
            {
                for (int x = -3; x < TownScreen.viewWidth / step + 2; x++) {
                    g.drawImage(resources.fontPrimary.images[81], startScreen[0] + step * offsetX + step * x, startScreen[1] - MapCamera.gridStep - 240);
                }
            }
        }
        // At stage 4 the value stays 255 until values[4] reaches 10680, then falls over 120 steps;
        // values[4] 10740 gives 255 - 60 * 255 / 120 = 128. The underlay here follows nextWeather.
        if (resources.saveData.values[3] + 1 == 4)
        {
            if (resources.saveData.values[4] >= 10680) {
                colorAlpha = 255 - (resources.saveData.values[4] - 10680) * 255 / 120;
            }
            if (colorAlpha > 255) {
                colorAlpha = 255;
            }
            boolean isDaylight2 = nextWeather == 0;
            if (isDaylight2)
            {
                for (int x = -3; x < TownScreen.viewWidth / step + 2; x++) {
                    g.drawImage(resources.fontPrimary.images[26], startScreen[0] + step * offsetX + step * x, startScreen[1] - MapCamera.gridStep - 240);
                }
            }
            else
            {
                for (int x = -3; x < TownScreen.viewWidth / step + 2; x++) {
                    g.drawImage(resources.fontPrimary.images[81], startScreen[0] + step * offsetX + step * x, startScreen[1] - MapCamera.gridStep - 240);
                }
            }
        }
        // bgImage is tiled with setBlend(1, colorAlpha, 255 - colorAlpha); stages 1 and 2 leave
        // colorAlpha at 255. The blend mode is restored afterwards so later draws are unaffected.
        g.setBlend(1, colorAlpha, 255 - colorAlpha);
        for (int x = -3; x < TownScreen.scaledWidth() / step + 2; x++) {
            g.drawImage(bgImage, startScreen[0] + step * offsetX + step * x, startScreen[1] - MapCamera.gridStep - 240);
        }
        g.setBlend(0, 255, 0);
        TownScreen.markDirty();
    }
    
    private void drawSkyGradient(Painter g)
    {
        startScreen = MapCamera.toScreenInto(startPos, barTmp);
        // height is the band from the screen top down to where drawBackground's images begin;
        // nothing is filled when it is zero or less.
        int height = startScreen[1] - MapCamera.gridStep - 240;
        if (height > 0)
        {
            int weather = ShopState.weatherToday;
            int nextWeather = ShopState.weatherNext;
            if (ShopState.frenzyFlag == 1) {
                weather = 0;
            }
            // Stages 1 and 2 get a plain colour chosen by today's weather.
            if ((resources.saveData.values[3] + 1 == 1) || (resources.saveData.values[3] + 1 == 2))
            {
                boolean isDaylight = weather == 0;
                if (isDaylight) {
                    g.setColor(Painter.rgb(26, 146, 220));
                } else {
                    g.setColor(Painter.rgb(88, 108, 126));
                }
                g.fillRect(0.0F, 0.0F, TownScreen.scaledWidth(), height);
            }
            // Stage 3 fills the weather colour and then blends a dark fill over it with the same
            // ramp as drawBackground, values[4] * 255 / 10800 capped at 255.
            if (resources.saveData.values[3] + 1 == 3)
            {
                boolean isDaylight = weather == 0;
                if (isDaylight) {
                    g.setColor(Painter.rgb(26, 146, 220));
                } else {
                    g.setColor(Painter.rgb(88, 108, 126));
                }
                g.fillRect(0.0F, 0.0F, TownScreen.scaledWidth(), height);
                int pct = resources.saveData.values[4] * 255 / 10800;
                if (pct > 255) {
                    pct = 255;
                }
                g.setColor(Painter.rgb(17, 20, 24));
                g.setBlend(1, pct, 255 - pct);
                g.fillRect(0.0F, 0.0F, TownScreen.scaledWidth(), height);
                g.setBlend(0, 255, 0);
            }
            // Stage 4 uses nextWeather for the base colour and the same fade as drawBackground,
            // full until values[4] reaches 10680, then dropping over 120 steps.
            if (resources.saveData.values[3] + 1 == 4)
            {
                boolean isDaylight2 = nextWeather == 0;
                if (isDaylight2) {
                    g.setColor(Painter.rgb(26, 146, 220));
                } else {
                    g.setColor(Painter.rgb(88, 108, 126));
                }
                g.fillRect(0.0F, 0.0F, TownScreen.scaledWidth(), height);
                int pct = 255;
                if (resources.saveData.values[4] >= 10680) {
                    pct = 255 - (resources.saveData.values[4] - 10680) * 255 / 120;
                }
                g.setColor(Painter.rgb(17, 20, 24));
                g.setBlend(1, pct, 255 - pct);
                g.fillRect(0.0F, 0.0F, TownScreen.scaledWidth(), height);
                g.setBlend(0, 255, 0);
            }
        }
    }
    
    private void drawTiles(Painter g)
    {
        // Row kinds are fetched once per call and reused for every column drawn.
        int[] rowTypes = new int[20];
        for (int i = 0; i < rowTypes.length; i++) {
            rowTypes[i] = LaneTrack.getInstance().getRowKind(i);
        }
        leftBoundScreen = MapCamera.toScreenInto(leftBound, leftBoundTmp);
        rightBoundScreen = MapCamera.toScreenInto(rightBound, rightBoundTmp);
        
        // Left side: starts one cell left of leftBound and steps left until a column leaves the
        // screen's left edge; it draws nothing if the start is already past x 500.
        int startX = leftBoundScreen[0] - MapCamera.cellWidth;
        int startY = leftBoundScreen[1] - (MapCamera.cellHeight + MapCamera.gridStep + 1);

        int offsetX = 0;
        while ((startX + offsetX + MapCamera.cellWidth >= 0) && (startX + offsetX <= 500))
        {
            for (int row = 0; row < 20; row++)
            {
                int cx = startX + offsetX;
                // Rows stack upward from the bottom bound at a pitch of cellHeight + gridStep.
                int cy = startY - (MapCamera.cellHeight + MapCamera.gridStep) * row;
                // Only positions accepted by AppData.inRange with a 500 by 500 limit are drawn on
                // this side.
                if (AppData.inRange(cx, cy, MapCamera.cellWidth, MapCamera.cellHeight + MapCamera.gridStep, 500, 500))
                {
                    int status = rowTypes[row];
                    LaneTrack.getInstance().drawRowIcon(g, status, cx, cy);
                }
            }
            offsetX -= MapCamera.cellWidth;
        }
        offsetX = 0;
        // Right side: starts at rightBound and steps right while the column's x is at most 2000.
        startX = rightBoundScreen[0];
        startY = rightBoundScreen[1] - (MapCamera.cellHeight + MapCamera.gridStep + 1);
        while ((startX + offsetX + MapCamera.cellWidth >= 0) && (startX + offsetX <= 2000))
        {
            for (int row = 0; row < 20; row++)
            {
                int cx = startX + offsetX;
                int cy = startY - (MapCamera.cellHeight + MapCamera.gridStep) * row;
                if (AppData.inRange(cx, cy, MapCamera.cellWidth, MapCamera.cellHeight + MapCamera.gridStep, 2000, 2000))
                {
                    int status = rowTypes[row];
                    LaneTrack.getInstance().drawRowIcon(g, status, cx, cy);
                }
            }
            offsetX += MapCamera.cellWidth;
        }
    }

    /**
     * Full row pitch including offsetY; drawGrid and getScreenPos space rows by it.
     */
    private static int getCellHeight()
    {
        return MapCamera.gridStep + MapCamera.cellHeight + MapCamera.offsetY;
    }
    
    /**
     * Returns 0 when the cell may be removed, 1 when it holds a card whose kind is not 0,
     * and 3 when removal is refused; every refusal with code 3 also sets an on-screen message.
     */
    public final int validateCell(int gx, int gy)
    {
        int result = 0;
        // A cell holding a card of nonzero kind returns at once: 3 for kind 5 with a message,
        // otherwise 1, without the structural checks below.
        if ((cells[gy][gx].card != null) && (cells[gy][gx].card.kind != 0))
        {
            result = 1;
            if (cells[gy][gx].card.kind == 5)
            {
                result = 3;
                setMessage("出入口无法拆除");
            }
            return result;
        }
        // From row 5 up, an active cell directly above blocks removal; a ground-row cell with
        // nothing above it may always go. On row 19 this block is skipped and the flood fill
        // decides.
        if (gy >= 5)
        {
            if (gy + 1 <= 19)
            {
                if (cells[(gy + 1)][gx].active)
                {
                    setMessage("上面有楼层");
                    return 3;
                }
                if (gy == 5) {
                    return 0;
                }
            }
        }
        else if (gy - 1 >= 0)
        {
            if (cells[(gy - 1)][gx].active)
            {
                setMessage("下面有楼层");
                return 3;
            }
            if (gy == 4) {
                return 0;
            }
        }
        // Resets visible on every active cell; the flood fill then reuses visible as its visited
        // mark, so after this call visible reflects the check rather than its loaded value.
        BattleSlot[][] cells = getInstance().cells;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                if (cells[i][j].active) {
                    cells[i][j].visible = false;
                }
            }
        }
        // Flood fill from the ground row, treating the cell at (gx, gy) as removed
        for (int col = 0; col < 30; col++) {
            // Each active, unvisited ground cell seeds a breadth-first search, so separate ground
            // segments are each explored.
            if ((cells[5][col].active) && (!cells[5][col].visible))
            {
                // pending is the queue of [x, y] pairs and index its read position; a cell is
                // queued only when it is active, unvisited, not the target and not already in
                // pending.
                Vector pending = new Vector();
                int index = 0;
                int cx = col;
                int cy = 5;
                for (;;)
                {
                    cells[cy][cx].visible = true;
                    if ((cx - 1 >= 0) && (cells[cy][(cx - 1)].active) && (!cells[cy][(cx - 1)].visible) && (cx - 1 != gx || cy != gy))
                    {
                        boolean find = false;
                        for (int i = 0; i < pending.size(); i++)
                        {
                            int[] v = (int[])pending.elementAt(i);
                            if ((cx - 1 == v[0]) && (cy == v[1]))
                            {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            pending.addElement(new int[] { cx - 1, cy });
                        }
                    }
                    if ((cx + 1 <= 29) && (cells[cy][(cx + 1)].active) && (!cells[cy][(cx + 1)].visible) && (cx + 1 != gx || cy != gy))
                    {
                        boolean find = false;
                        for (int i = 0; i < pending.size(); i++)
                        {
                            int[] v = (int[])pending.elementAt(i);
                            if ((cx + 1 == v[0]) && (cy == v[1]))
                            {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            pending.addElement(new int[] { cx + 1, cy });
                        }
                    }
                    if ((cy - 1 >= 0) && (cells[(cy - 1)][cx].active) && (!cells[(cy - 1)][cx].visible) && (cx != gx || cy - 1 != gy))
                    {
                        boolean find = false;
                        for (int i = 0; i < pending.size(); i++)
                        {
                            int[] v = (int[])pending.elementAt(i);
                            if ((cx == v[0]) && (cy - 1 == v[1]))
                            {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            pending.addElement(new int[] { cx, cy - 1 });
                        }
                    }
                    if ((cy + 1 <= 19) && (cells[(cy + 1)][cx].active) && (!cells[(cy + 1)][cx].visible) && (cx != gx || cy + 1 != gy))
                    {
                        boolean find = false;
                        for (int i = 0; i < pending.size(); i++)
                        {
                            int[] v = (int[])pending.elementAt(i);
                            if ((cx == v[0]) && (cy + 1 == v[1]))
                            {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            pending.addElement(new int[] { cx, cy + 1 });
                        }
                    }
                    // The search ends when every queued cell has been visited.
                    if (pending.size() == index) {
                        break;
                    }
                    int[] next = (int[])pending.elementAt(index);
                    cx = next[0];
                    cy = next[1];
                    index++;
                }
            }
        }
        // Any other active cell still unvisited would be cut off from the ground. For example,
        // with row 5 active only at column 11 and row 6 active at columns 10 and 11, removing (11,
        // 6) leaves (10, 6) unvisited, so the result is 3.
        boolean reachable = true;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                if ((cells[i][j].active) && ((i != gy) || (j != gx)) && (!cells[i][j].visible)) {
                    reachable = false;
                }
            }
        }
        if (reachable)
        {
            result = 0;
        }
        else
        {
            result = 3;
            // The message chosen depends on whether the target is above or below the ground row.
            if (gy >= 5) {
                setMessage("悬浮在空中的地点不可");
            } else {
                setMessage("孤立的地点不可");
            }
        }
        return result;
    }
    
    /**
     * The longer span decides the direction, and a tie goes horizontal. kind 4 always goes
     * vertical. Only the row y1 or the column x1 is used. The template placed comes from
     * TownScreen.selectedIndex; card only decides the direction.
     */
    public final void placeRoom(ItemTemplate card, int x1, int y1, int x2, int y2)
    {
        boolean horizontal = true;
        // For example x1 12, y1 5, x2 17, y2 9 gives spans 5 and 4, so cells 12 to 17 on row 5 are
        // filled.
        if (Math.abs(x2 - x1) < Math.abs(y2 - y1)) {
            horizontal = false;
        }
        if (card.kind == 4) {
            horizontal = false;
        }
        boolean vertical = card.kind == 4;
        if (card.kind == 4) {
            horizontal = false;
        }
        if (horizontal)
        {
            int start;
            int end;
            // start holds the larger index and end the smaller, so the loops run from end up to
            // start whichever way the drag went.
            if (x1 > x2)
            {
                start = x1;
                end = x2;
            }
            else
            {
                start = x2;
                end = x1;
            }
            // Horizontal placement fills only inactive cells, each as a 1 by 1 placement anchored
            // at itself.
            for (int gx = end; gx <= start; gx++) {
                if (!cells[y1][gx].active) {
                    cells[y1][gx].assignCard(resources.buildings[TownScreen.selectedIndex], gx, y1, 1, 1);
                }
            }
        }
        else
        {
            int start;
            int end;
            if (y1 > y2)
            {
                start = y1;
                end = y2;
            }
            else
            {
                start = y2;
                end = y1;
            }
            for (int gy = end; gy <= start; gy++) {
                if (vertical)
                {
                    // Kind 4 gives every cell in the column the same anchor row end and a height
                    // of span, and each gets a new Sequencer; cells already holding a kind 4 card
                    // are left as they are.
                    int span = start - end + 1;
                    if ((cells[gy][x1].active) && (cells[gy][x1].card != null) && (cells[gy][x1].card.kind == 4)) {
                        continue;
                    }
                    cells[gy][x1].assignCard(resources.buildings[TownScreen.selectedIndex], x1, end, 1, span);
                    cells[gy][x1].primaryAnimator = new Sequencer(cells[gy][x1]);
                }
                else
                {
                    if (!cells[gy][x1].active) {
                        cells[gy][x1].assignCard(resources.buildings[TownScreen.selectedIndex], x1, gy, 1, 1);
                    }
                }
            }
        }
        // Edge bits depend on neighbours, so they are recomputed after any placement.
        updateConnections();
    }
    
    public final void load(InputStream inputStream)
    {
        // First pass: an active flag per cell and, for active cells only, a fixed sequence of
        // fields; inactive cells are not changed by this pass.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                BattleSlot mgr = this.cells[i][j];
                mgr.active = StreamUtil.readBoolean(inputStream);
                if (mgr.active)
                {
                    mgr.rowIndex = StreamUtil.readShort(inputStream);
                    mgr.colIndex = StreamUtil.readShort(inputStream);
                    mgr.facing = StreamUtil.readShort(inputStream);
                    for (int k = 0; k < 2; k++) {
                        mgr.slotCols[k] = StreamUtil.readShort(inputStream);
                    }
                    for (int k = 0; k < 2; k++) {
                        mgr.slotRows[k] = StreamUtil.readShort(inputStream);
                    }
                    for (int k = 0; k < 2; k++) {
                        mgr.slotDepths[k] = StreamUtil.readShort(inputStream);
                    }
                    for (int k = 0; k < 2; k++) {
                        mgr.slotOffsets[k] = StreamUtil.readShort(inputStream);
                    }
                    mgr.countdown = StreamUtil.readShort(inputStream);
                    mgr.statusBits = StreamUtil.readInt(inputStream);
                    for (int k = 0; k < 4; k++) {
                        mgr.slotTimers[k] = StreamUtil.readShort(inputStream);
                    }
                    mgr.visible = StreamUtil.readBoolean(inputStream);
                    mgr.mirrored = StreamUtil.readBoolean(inputStream);
                    mgr.cardType = StreamUtil.readShort(inputStream);
                    mgr.secondaryType = StreamUtil.readShort(inputStream);
                    mgr.isHidden = StreamUtil.readBoolean(inputStream);
                    mgr.delayCount = StreamUtil.readShort(inputStream);
                    mgr.maxWait = StreamUtil.readShort(inputStream);
                }
            }
        }
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                BattleSlot mgr = this.cells[i][j];
                // cardType -1 marks a cell with no card; otherwise the index selects a template in
                // resources.buildings.
                if (mgr.cardType != -1)
                {
                    mgr.card = this.resources.buildings[mgr.cardType];
                    if (mgr.card.kind == 4)
                    {
                        // Kind 4 cells read Sequencer state next, then register their column with
                        // TownScreen and PipeGrid.
                        mgr.primaryAnimator = new Sequencer(mgr);
                        mgr.primaryAnimator.readState(inputStream);
                        TownScreen.registerRoom(mgr.colIndex);
                        PipeGrid.getInstance();
                        PipeGrid.flagColumnRuns(mgr.colIndex);
                    }
                    else if (mgr.card.kind == 5)
                    {
                        // Kind 5 cells read Blinker state.
                        mgr.secondaryAnimator = new Blinker(mgr);
                        mgr.secondaryAnimator.readState(inputStream);
                    }
                    else if (mgr.card.kind == 0)
                    {
                        // A multi-cell stall is read and registered only once, at its anchor cell,
                        // where slot 0 equals the cell's own position, once built (saveCard
                        // wrote no Stall while the countdown ran).
                        if ((mgr.slotCols[0] == mgr.colIndex) && (mgr.slotRows[0] == mgr.rowIndex) && (mgr.countdown <= 0))
                        {
                            mgr.stall = new Stall(mgr);
                            mgr.stall.readFrom(inputStream);
                            ShopState.getInstance().addCustomer(mgr.stall);
                        }
                    }
                }
                if (mgr.secondaryType != -1)
                {
                    // The pending piece is connected in PipeGrid only at the cell matching its
                    // slot 1 position and only for kinds 2 and 3, so a piece spanning several
                    // cells connects once.
                    mgr.pendingCard = this.resources.buildings[mgr.secondaryType];
                    if ((mgr.colIndex == mgr.slotCols[1]) && (mgr.rowIndex == mgr.slotRows[1]) && ((mgr.pendingCard.kind == 2) || (mgr.pendingCard.kind == 3)))
                    {
                        PipeGrid.getInstance();
                        PipeGrid.connect(mgr.pendingCard, mgr.colIndex, mgr.rowIndex, mgr.facing);
                    }
                }
            }
        }
        // Runs after every cell is restored, since both edge bits and reachability read
        // neighbouring cells.
        getInstance().updateConnections();
        getInstance().refreshReachable();
    }
    
    public final void save(OutputStream outputStream)
        throws IOException
    {
        // Both passes walk rows then columns, the order load reads them back in.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                cells[i][j].save(outputStream);
            }
        }
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                cells[i][j].saveCard(outputStream);
            }
        }
    }
    
    public final void setMessage(String msg)
    {
        // The first time this one fixed message is shown, bit 4 of achievementBitsB is set and
        // Message 83 is posted; later calls with the same text only display it.
        if ((msg.equals("区域之外")) && (!BitFlags.isSet(gameState.achievementBitsB, 4)))
        {
            gameState.achievementBitsB = BitFlags.set(gameState.achievementBitsB, 4);
            resources.networkHandler.post(Message.create(83, null));
        }
        message = msg;
        // With 25 here, isMessageExpired returns false on the next 26 calls and true from the
        // 27th.
        messageTimer = 25;
    }
    
    public final void draw(Painter g)
    {
        // Backgrounds go first, then drawGrid refreshes inView and screenPos, which every loop
        // below depends on.
        drawGroundStrip(g);
        drawBackground(g);
        drawSkyGradient(g);
        drawTiles(g);
        drawGrid(g);
        LaneTrack walker = LaneTrack.getInstance();
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 30; col++) {
                // Row icons go only under cells laid out this frame, using each row's kind from
                // LaneTrack.
                if (cells[row][col].inView) {
                    walker.drawRowIcon(g, LaneTrack.getInstance().getRowKind(row), cells[row][col].screenPos[0], cells[row][col].screenPos[1]);
                }
            }
        }
        LaneTrack.getInstance().drawMarkers(g);
        LaneTrack.getInstance().drawSecond(g);
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 30; col++) {
                if (cells[row][col].inView)
                {
                    if (cells[row][col].active)
                    {
                        // Active cells draw drawEmpty one cellHeight below their position and then
                        // their content; drawHighlight runs for every visible cell, active or not.
                        cells[row][col].drawEmpty(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1] + MapCamera.cellHeight, row);
                        cells[row][col].draw(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1], col, row);
                    }
                    cells[row][col].drawHighlight(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1]);
                }
            }
        }
    }
    
    public final int[] getScreenPos(int[] gp)
    {
        // Columns are spaced a fixed 32 pixels and rows by getCellHeight from the projected origin
        // before MapCamera.toScreenPos converts the result.
        int[] s = MapCamera.toScreen(origin);
        // The returned array is the cursorTmp field itself, so each call overwrites the previous
        // result.
        int[] out = cursorTmp;
        out[0] = s[0] + gp[0] * 32;
        out[1] = s[1] + MapGrid.getCellHeight() * gp[1];
        int[] converted = MapCamera.toScreenPos(out);
        out[0] = converted[0];
        out[1] = converted[1];
        return out;
    }
    
    public final void update()
    {
        // Only active cells are ticked.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                if (cells[i][j].active) {
                    cells[i][j].tick();
                }
            }
        }
        // The modulo keeps tick non-negative for the frame math in drawWeatherStrip.
        tick = ((tick + 1) % Integer.MAX_VALUE);
    }
    
    public final void drawOverlay(Painter g)
    {
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 30; col++) {
                // Needs screenPos from the latest drawGrid, so it must follow a draw call in the
                // same frame.
                if ((cells[row][col].active) && (cells[row][col].inView)) {
                    cells[row][col].drawAll(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1], col, row);
                }
            }
        }
    }
    
    // Recomputes edge flags: top (0x1, 0x2, 0x4), left (0x8, 0x20, 0x80) and right (0x10, 0x40, 0x100)
    public final void updateConnections()
    {
        for (int col = 0; col < 30; col++) {
            for (int row = 0; row < 20; row++) {
                // All bits are cleared first; each pass below only ORs bits in.
                cells[row][col].statusBits = 0;
            }
        }
        for (int col = 0; col < 30; col++) {
            for (int row = 19; row >= 0; row--) {
                if (cells[row][col].active) {
                    // Row 19 always gets the top bit, plus corner bits 0x2 or 0x4 when the cell
                    // beside it is inactive or off the grid.
                    if (row == 19)
                    {
                        cells[row][col].statusBits |= 0x1;
                        if ((col - 1 < 0) || (!cells[row][(col - 1)].active)) {
                            cells[row][col].statusBits |= 0x2;
                        }
                        if (col + 1 > 29)
                        {
                            cells[row][col].statusBits |= 0x4;
                        }
                        else if (!cells[row][(col + 1)].active) {
                            cells[row][col].statusBits |= 0x4;
                        }
                    }
                    else
                    {
                        // Row 4 never gets top bits, since above it lies the ground row.
                        if (row == 4) {
                            continue;
                        }
                        // A cell with nothing active above gets 0x1; a corner bit is added on a
                        // side where both the side cell and the cell diagonally above it are
                        // inactive. For example, (12, 6) with (12, 7) empty and (11, 6) active
                        // gets no 0x2.
                        if (!cells[(row + 1)][col].active)
                        {
                            cells[row][col].statusBits |= 0x1;
                            if ((col - 1 < 0) || ((!cells[row][(col - 1)].active) && (!cells[(row + 1)][(col - 1)].active))) {
                                cells[row][col].statusBits |= 0x2;
                            }
                            if (col + 1 <= 29)
                            {
                                if ((!cells[row][(col + 1)].active) && (!cells[(row + 1)][(col + 1)].active)) {
                                    cells[row][col].statusBits |= 0x4;
                                }
                            }
                            else {
                                cells[row][col].statusBits |= 0x4;
                            }
                        }
                    }
                }
            }
        }
        for (int col = 0; col < 30; col++) {
            for (int row = 0; row < 20; row++) {
                if (cells[row][col].active) {
                    // Left edges: the ground row gets 0x20, or 0x80 when the cell two to the left
                    // is active across a one-cell gap; other rows get 0x8. With ground cells 10
                    // and 12 active and 11 empty, (12, 5) gets 0x80.
                    if (col == 0)
                    {
                        if (row == 5)
                        {
                            cells[row][col].statusBits |= 0x20;
                        }
                        else
                        {
                            cells[row][col].statusBits |= 0x8;
                        }
                    }
                    else if (!cells[row][(col - 1)].active) {
                        if (row == 5) {
                            if (col - 2 >= 0)
                            {
                                if (cells[row][(col - 2)].active) {
                                    cells[row][col].statusBits |= 0x80;
                                } else {
                                    cells[row][col].statusBits |= 0x20;
                                }
                            }
                            else {
                                cells[row][col].statusBits |= 0x20;
                            }
                        } else {
                            cells[row][col].statusBits |= 0x8;
                        }
                    }
                }
            }
        }
        for (int col = 29; col >= 0; col--) {
            for (int row = 0; row < 20; row++) {
                if (cells[row][col].active) {
                    // Right edges mirror the left pass: 0x40 or 0x100 on the ground row, 0x10
                    // elsewhere; in the example above (10, 5) gets 0x100.
                    if (col == 29)
                    {
                        if (row == 5) {
                            cells[row][col].statusBits |= 0x40;
                        } else {
                            cells[row][col].statusBits |= 0x10;
                        }
                    }
                    else if (!cells[row][(col + 1)].active) {
                        if (row == 5) {
                            if (col + 2 <= 29)
                            {
                                if (cells[row][(col + 2)].active) {
                                    cells[row][col].statusBits |= 0x100;
                                } else {
                                    cells[row][col].statusBits |= 0x40;
                                }
                            }
                            else {
                                cells[row][col].statusBits |= 0x40;
                            }
                        } else {
                            cells[row][col].statusBits |= 0x10;
                        }
                    }
                }
            }
        }
    }
    
    public final void drawWeatherStrip(Painter g)
    {
        // The strip only appears for stages below 3, and not for weather 0 or 1; frenzyFlag forces
        // weather 4 before those checks.
        if (resources.saveData.values[3] + 1 >= 3) {
            return;
        }
        int weather = ShopState.weatherToday;
        if (ShopState.frenzyFlag == 1) {
            weather = 4;
        }
        if (weather == 0) {
            return;
        }
        if (weather == 1) {
            return;
        }
        startScreen = MapCamera.toScreenInto(startPos, shaftTmp);
        ImageResource iconImage = resources.fontPrimary.images[82];
        int iconWidth = iconImage.getWidth();
        
        int p = 0;
        int currentFrame = 0;
        if (weather == 2)
        {
            int count = ShopState.slotCountC;
            // The frame is 0 during the first half of each count-tick cycle and 1 during the
            // second; count 20 and tick 13 give 13 * 2 / 20 = 1.
            currentFrame = tick % count * 2 / count;
            // p selects a 32-pixel-high row of image 82: rows 0 and 32 for weather 2, 64 and 96
            // for weather 3, 128 and 160 for weather 4.
            p = currentFrame * 32;
        }
        if (weather == 3)
        {
            int count = ShopState.slotCountD;
            currentFrame = tick % count * 2 / count;
            p = currentFrame * 32 + 64;
        }
        if (weather == 1)
        {
            int count = ShopState.slotCountB;
            currentFrame = tick % count * 2 / count;
            p = currentFrame * 32 + 128;
        }
        if (weather == 4)
        {
            int count = ShopState.slotCountB;
            currentFrame = tick % count * 2 / count;
            p = currentFrame * 32 + 128;
        }
        int tileStep = iconWidth;
        
        // Enough tiles to cover 240 pixels plus two more, all drawn at y 22.
        int tileCount = 240 / tileStep + 2;
        

        int offsetX = 0;
        for (int x = 0; x < tileCount; x++) {
            g.drawRegion(iconImage, tileStep * x + offsetX, 22.0F, 0, p, iconWidth, 32);
        }
    }
    
    public final void resetEffects()
    {
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                if (cells[i][j].active) {
                    // Only active cells have their glowEffect reset.
                    cells[i][j].glowEffect.reset();
                }
            }
        }
    }
    
    public final void drawDepartFloors(Painter g)
    {
        // drawGrid runs first so screenPos and inView are current for the clipped redraws below.
        drawGrid(g);
        int[] targetRows = LaneTrack.getInstance().getHitRows();
        boolean visible = false;
        // Entries of -1 mean no row; with no row set the method draws nothing more.
        for (int i = 0; i < targetRows.length; i++) {
            if (targetRows[i] != -1) {
                visible = true;
            }
        }
        if (!visible) {
            return;
        }
        for (int slot = 0; slot < 2; slot++) {
            if (targetRows[slot] != -1)
            {
                int gy = targetRows[slot];
                getInstance();
                Vec3 r = gridToScreen(0, gy,selectionA);
                // The band for row gy spans 48 pixels above its screen y, from startY to startY +
                // 47.
                int screenY = MapCamera.worldToScreen(r)[1];
                int startY = screenY - 48;
                int endY = startY + 47;
                // Bands wholly above y 22 are skipped, and a band crossing 22 is trimmed to start
                // there; screenY 60 gives startY 12, endY 59, so y 22 and h 37.
                if (endY < 22) {
                    continue;
                }
                int y = startY;
                int h = 47;
                if ((startY < 22) && (endY >= 22))
                {
                    h = endY - 22;
                    y = 22;
                }
                // The band is also limited to end at cameraY + 22, and skipped when it starts
                // below that line.
                if (y > TownScreen.cameraY + 22) {
                    continue;
                }
                if ((y < TownScreen.cameraY + 22) && (y + h >= TownScreen.cameraY + 22)) {
                    h = TownScreen.cameraY + 22 - y;
                }
                // Everything in this block is drawn inside the clip, which is cleared afterwards
                // so later drawing is not limited.
                g.setClip(0.0F, y, TownScreen.viewWidth, h);
                drawGroundStrip(g);
                drawBackground(g);
                drawSkyGradient(g);
                drawTiles(g);
                LaneTrack walker = LaneTrack.getInstance();
                for (int col = 0; col < 30; col++) {
                    if (cells[gy][col].inView) {
                        walker.drawRowIcon(g, LaneTrack.getInstance().getRowStatus(gy), cells[gy][col].screenPos[0], cells[gy][col].screenPos[1]);
                    }
                }
                LaneTrack.getInstance().drawMarkers(g);
                // Redraws rows gy - 1 and gy so cells overlapping the band are drawn over the
                // background again.
                for (int offset = 0; offset < 2; offset++) {
                    for (int col = 0; col < 30; col++)
                    {
                        int row = gy - 1 + offset;
                        if (cells[row][col].inView)
                        {
                            if (cells[row][col].active)
                            {
                                cells[row][col].drawEmpty(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1] + MapCamera.cellHeight, row);
                                cells[row][col].draw(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1], col, row);
                            }
                            cells[row][col].drawHighlight(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1]);
                        }
                    }
                }
                g.clearClip();
            }
        }
    }
    
    public final void reset()
    {
        // Clears the message so isMessageExpired reports it expired at once.
        message = null;
        messageTimer = 0;
    }
    
    /**
     * Same clipped redraw as drawDepartFloors, but driven by getSecondHitRows, getRowKind and
     * drawSecond.
     */
    public final void drawDepartRight(Painter g)
    {
        drawGrid(g);
        int[] targetRows = LaneTrack.getInstance().getSecondHitRows();
        boolean visible = false;
        for (int i = 0; i < targetRows.length; i++) {
            if (targetRows[i] != -1) {
                visible = true;
            }
        }
        if (!visible) {
            return;
        }
        for (int slot = 0; slot < 2; slot++) {
            if (targetRows[slot] != -1)
            {
                int gy = targetRows[slot];
                getInstance();
                // Uses selectionB so its result stays apart from drawDepartFloors' selectionA.
                Vec3 r = gridToScreen(0, gy, selectionB);
                int screenY = MapCamera.worldToScreen(r)[1];
                int startY = screenY - 48;
                int endY = startY + 47;
                if (endY < 22) {
                    continue;
                }
                int y = startY;
                int h = 47;
                if ((startY < 22) && (endY >= 22))
                {
                    h = endY - 22;
                    y = 22;
                }
                if (y > TownScreen.cameraY + 22) {
                    continue;
                }
                if ((y < TownScreen.cameraY + 22) && (y + h >= TownScreen.cameraY + 22)) {
                    h = TownScreen.cameraY + 22 - y;
                }
                g.setClip(0.0F, y, TownScreen.viewWidth, h);
                drawGroundStrip(g);
                drawBackground(g);
                drawSkyGradient(g);
                drawTiles(g);
                LaneTrack walker = LaneTrack.getInstance();
                for (int col = 0; col < 30; col++) {
                    if (cells[gy][col].inView) {
                        walker.drawRowIcon(g, LaneTrack.getInstance().getRowKind(gy), cells[gy][col].screenPos[0], cells[gy][col].screenPos[1]);
                    }
                }
                LaneTrack.getInstance().drawSecond(g);
                for (int offset = 0; offset < 2; offset++) {
                    for (int col = 0; col < 30; col++)
                    {
                        int row = gy - 1 + offset;
                        if (cells[row][col].inView)
                        {
                            if (cells[row][col].active)
                            {
                                cells[row][col].drawEmpty(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1] + MapCamera.cellHeight, row);
                                cells[row][col].draw(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1], col, row);
                            }
                            cells[row][col].drawHighlight(g, cells[row][col].screenPos[0], cells[row][col].screenPos[1]);
                        }
                    }
                }
                g.clearClip();
            }
        }
    }
    
    public final boolean isMessageExpired()
    {
        boolean expired = false;
        // A null message or a timer already below zero counts as expired; otherwise each call
        // counts one frame down.
        if (message == null) {
            expired = true;
        } else if (messageTimer < 0) {
            expired = true;
        } else {
            messageTimer -= 1;
        }
        return expired;
    }
    
    public final void refreshReachable()
    {
        BattleSlot[][] cells = getInstance().cells;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                if (cells[i][j].active)
                {
                    // Marks are cleared on active cells only before the fill starts from the
                    // ground row.
                    cells[i][j].hasOverlay = false;
                    this.cells[i][j].mirrored = false;
                }
            }
        }
        // On row 5 markReachable takes its span from getGroundRange, so column 15 here only
        // matters for the call signature.
        markReachable(cells, 15, 5);
    }
    
    public final void buildInitialFloors()
    {
        int[] groundRange = getGroundRange();
        ItemTemplate entranceCard = null;
        // Takes the first template of kind 5 as the entrance card.
        for (int i = 0; i < resources.buildings.length; i++)
        {
            entranceCard = resources.buildings[i];
            if (entranceCard.kind == 5) {
                break;
            }
        }
        BattleSlot[][] cells = getInstance().cells;
        // Columns 14 and 15 on the ground row get an entrance with a Blinker when they are empty.
        if (!cells[5][14].active)
        {
            cells[5][14].assignCard(entranceCard, 14, 5, entranceCard.width, entranceCard.height);
            cells[5][14].secondaryAnimator = new Blinker(cells[5][14]);
        }
        if (!cells[5][15].active)
        {
            cells[5][15].assignCard(entranceCard, 15, 5, entranceCard.width, entranceCard.height);
            cells[5][15].secondaryAnimator = new Blinker(cells[5][15]);
        }
        // Any other kind 5 cell on the ground row is reset before the ends of the ground range get
        // their entrances.
        for (int col = 0; col < 30; col++) {
            if ((cells[5][col].active) && (cells[5][col].card != null) && (cells[5][col].card.kind == 5))
            {
                if (col != 14)
                {
                    if (col != 15) {
                        cells[5][col].resetCard(1, col, 5);
                    }
                }
            }
        }
        // These two placements happen whether or not the cells are active; with ground columns 12
        // to 17, entrances end up at 12, 14, 15 and 17.
        cells[5][groundRange[2]].assignCard(entranceCard, groundRange[2], 5, entranceCard.width, entranceCard.height);
        cells[5][groundRange[2]].secondaryAnimator = new Blinker(cells[5][groundRange[2]]);
        cells[5][groundRange[3]].assignCard(entranceCard, groundRange[3], 5, entranceCard.width, entranceCard.height);
        cells[5][groundRange[3]].secondaryAnimator = new Blinker(cells[5][groundRange[3]]);
        PipeGrid.getInstance();
        // Rebuilds the pipe graph before reachability, since markReachable follows the node
        // neighbours.
        PipeGrid.rebuildGraph();
        getInstance().refreshReachable();
        TownScreen.markDirty();
    }
    
    public final void buildDefaultLayout()
    {
        ShopState gd = ShopState.getInstance();
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 30; j++) {
                // All cells are cleared first, so placeRoom, which fills only inactive cells, lays
                // each row fresh.
                this.cells[i][j].active = false;
            }
        }
        int[] groundRange = getGroundRange();
        BattleSlot[][] cells = getInstance().cells;
        ItemTemplate topCard = null;
        ItemTemplate[] templates = resources.buildings;
        // The loop does not break, so the last template of kind 1 is used.
        for (int i = 0; i < templates.length; i++) {
            if (templates[i].kind == 1) {
                topCard = templates[i];
            }
        }
        // Row 5 spans the whole ground range, row 6 runs two cells in from each end and row 7 has
        // three cells from range[2] + 2; with columns 12 to 17 that is row 6 at 14 to 15 and row 7
        // at 14 to 16.
        getInstance().placeRoom(topCard, groundRange[2], 5, groundRange[3], 5);
        getInstance().placeRoom(topCard, groundRange[2] + 2, 6, groundRange[3] - 2, 6);
        getInstance().placeRoom(topCard, groundRange[2] + 2, 7, groundRange[2] + 2 + 2, 7);
        
        // Template indices paired by position with their anchor cells in initCells, given as
        // {column, row}.
        int[] initCards = { 10, 9, 11, 14 };
        int[][] initCells = { { 13, 5 }, { 16, 5 }, { 12, 6 }, { 14, 6 } };
        for (int i = 0; i < initCards.length; i++)
        {
            ItemTemplate card = resources.buildings[initCards[i]];
            // Each template fills its width by height cells from the anchor, all sharing that
            // anchor, with countdown 0 so they start built.
            for (int by = 0; by < card.height; by++) {
                for (int bx = 0; bx < card.width; bx++)
                {
                    cells[(initCells[i][1] + by)][(initCells[i][0] + bx)].assignCard(card, initCells[i][0], initCells[i][1], card.width, card.height);
                    cells[(initCells[i][1] + by)][(initCells[i][0] + bx)].countdown = 0;
                }
            }
            BattleSlot cell = cells[initCells[i][1]][initCells[i][0]];
            // Only kind 0 templates get a Stall, registered with ShopState and with its stats
            // refreshed.
            if (card.kind == 0)
            {
                cell.stall = new Stall(cell);
                cell.stall.restoreEnergy();
                gd.addCustomer(cell.stall);
                gd.refreshStats();
                cell.delayCount = 0;
                cell.isHidden = false;
            }
        }
        // The template at index 1 is placed twice on the ground row, two cells in from each end of
        // the range.
        ItemTemplate spawnCard = resources.buildings[1];
        // facing is set to 0 before the first spawn placement and to 1 before the second; the
        // routes added below use facing 0 and 1 for the same two cells.
        resources.networkHandler.facing = 0;
        cells[5][(groundRange[2] + 2)].assignCard(spawnCard, groundRange[2] + 2, 5, spawnCard.width, spawnCard.height);
        resources.networkHandler.facing = 1;
        cells[5][(groundRange[3] - 2)].assignCard(spawnCard, groundRange[3] - 2, 5, spawnCard.width, spawnCard.height);
        PipeGrid.getInstance();
        PipeGrid.connect(spawnCard, groundRange[2] + 2, 5, 0);
        PipeGrid.getInstance();
        PipeGrid.connect(spawnCard, groundRange[3] - 2, 5, 1);
        PipeGrid.getInstance();
        // The pipe graph is rebuilt after both connections and before reachability is refreshed.
        PipeGrid.rebuildGraph();
        getInstance().refreshReachable();
        TownScreen.markDirty();
    }
    
    /**
     * Indexed [row][col], 20 by 30, and public so other classes read and change cells directly.
     */
    public BattleSlot[][] cells;
}
