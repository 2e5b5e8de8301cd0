/*
 * Drives the running store through the same inputs a player would use and checks the shared game
 * singletons after each one. The first test to run starts Main through the licence check and waits
 * for a loaded save. It then stops the frame loop and joins the game thread, so from then on only
 * frames() advances the game. Every test then re-enters the store and resets the town mode. Keys
 * go through press() and menu(), and taps through touch(). touch() maps logical coordinates to
 * view pixels the way the view scales and centres its buffer. State carries from one test to the
 * next within the run.
 */
package app.boot;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.hotel.AppData;
import app.map.Human;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.PipeGrid;
import app.map.UnitManager;
import app.map.Vec3;

import battle.BattleSlot;
import battle.ShopState;
import battle.Stall;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.Screen;

// The player's actions from the store's menu, keys and taps: Main runs behind the licence check
// until the store has started; then the test steps the frame loop itself.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest {
    /**
     * Static so that the boot, which costs a licence check and a full load, happens once for the
     * whole class rather than before each test.
     */
    private static boolean started;
    private AppData app;
    private ShopState shop;
    private BattleSlot[][] cells;

    @Before
    public void startStore() throws Exception {
        if (!started) {
            started = true;
            Launch.dropStore();
            // The map's scale as at the program's start (the camera sets the view's size later).
            Launch.field(MapCamera.class, "worldWidth").set(null, 1024);
            Launch.field(MapCamera.class, "worldHeight").set(null, 1200);
            Launch.start(true);
            Launch.await(() -> AppData.getInstance().saveData != null);
            // Stops the loop before the test takes over stepping, so frames(n) never runs
            // alongside the game thread's own steps.
            FrameLoop.getInstance().stop();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Waits up to 5 seconds for the thread named "game" to end, so no frame it started
                // is still running when the first test steps.
                if (t.getName().equals("game")) {
                    t.join(5000);
                }
            }
        }
        app = AppData.getInstance();
        Launch.enterStore(app);
        // Resets the town mode left by an earlier test; in these tests 1 is the build mode and 2
        // the demolish mode.
        TownScreen.state = 0;
        shop = ShopState.getInstance();
        cells = MapGrid.getInstance().cells;
        // No "first customer" message in the middle of a tap.
        shop.achievementBits |= 131072;
        // Runs two frames to settle the re-entered store, then clears the message log so each test
        // reads only its own messages.
        frames(2);
        messages();
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each step is one whole frame: input already dispatched to the view is handled, and
            // the store updates and draws.
            FrameLoop.getInstance().step();
        }
    }

    private void press(int keyCode) {
        View view = Screen.getInstance().getView();
        // Down and up each get their own frame, so the scene sees the press and the release as
        // separate events.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frames(1);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(1);
    }

    // Opens the menu with the soft key and chooses entry i of each list in turn.
    private void menu(int... path) {
        // The soft key opens the menu; each number in path moves the cursor down that many times
        // and confirms, so menu(3, 2, 0) picks the fourth entry, then the third, then the first.
        press(KeyEvent.KEYCODE_SOFT_LEFT);
        for (int i : path) {
            for (int k = 0; k < i; k++) {
                press(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            press(KeyEvent.KEYCODE_DPAD_CENTER);
        }
    }

    private void touch(int action, float x, float y) {
        View view = Screen.getInstance().getView();
        // The 240x400 logical screen is scaled evenly to fit the view and centred across its
        // width; on a 480x800 view the scale is 2 and left is 0, so the point (120,220) with no
        // viewport offset lands at (240,440).
        float scale = Math.min(view.getWidth() / 240f, view.getHeight() / 400f);
        float left = (view.getWidth() - 240 * scale) / 2;
        long t = SystemClock.uptimeMillis();
        ralrarex.android.ui.Viewport port = ralrarex.android.ui.Viewport.getInstance();
        // Adds the viewport's offset before scaling, because the view draws the buffer moved by
        // that offset.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, left + (x + port.getOffsetX()) * scale,
                (y + port.getOffsetY()) * scale, 0));
        frames(1);
    }

    // A tap from (x,y), lifted at (x2,y2).
    private void drag(float x, float y, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * Turns a map cell into the screen point at its middle; with the camera at (0,0), cell (13,5)
     * gives x = -480 + 416 + 16 + 120 = 72 and y = 120 - (-216) = 336, since map y rises as screen
     * y falls.
     */
    private int[] at(int col, int row) {
        // The middle of the cell on the map (32 x 48 per cell from -480, -480), on the screen.
        return new int[] {(int) (-480 + 32 * col + 16 - MapCamera.cameraPos.x + 120),
                (int) (120 - (-480 + 48 * row + 24) + MapCamera.cameraPos.y)};
    }

    private void tap(int col, int row) {
        int[] p = at(col, row);
        drag(p[0], p[1], p[0], p[1]);
    }

    // A tap on a unit kept still where the cursor selects it.
    private void tapUnit(Human h) {
        // The press comes before the unit is moved, and the release after, so only the release
        // finds the unit under the cursor.
        touch(MotionEvent.ACTION_DOWN, 120, 220);
        // Marks the unit alive and puts it at a fixed offset from the camera, so any unit can be
        // selected whatever it was doing.
        h.alive = 1;
        h.center.set(MapCamera.cameraPos.x + 7, MapCamera.cameraPos.y - 123, 0);
        touch(MotionEvent.ACTION_UP, 120, 220);
    }

    private String messages() throws Exception {
        return Launch.messages(app);
    }

    @Test
    public void selectShowsCustomerAndTenantInfo() throws Exception {
        Human h = UnitManager.getInstance().units[20];
        h.charClass = app.npcs[1];
        tapUnit(h);
        // Each message shown is logged followed by '|', so one customer tap gives exactly one
        // entry.
        assertEquals("顾客信息|", messages());
        assertEquals(h.humanId, Message.targetHumanId);
        // Kills the unit again so the following cell taps hit the tenant and not the customer.
        h.alive = 0;
        // With flag 7 cleared, the first tenant tap also shows the hint about the scroll bar; the
        // second tap, with the flag now set, shows only the info.
        app.saveData.flags[7] = 0;
        tap(13, 5);
        assertEquals("详细租铺信息可以拖动右侧的滚动条来查看。|租铺信息|", messages());
        tap(13, 5);
        assertEquals("租铺信息|", messages());
        assertSame(cells[5][13], Launch.field(Message.class, "slot").get(null));
        // details is private, so it is called by reflection on a new Message(30) to check the
        // quality it reports.
        java.lang.reflect.Method details = Message.class.getDeclaredMethod("details");
        details.setAccessible(true);
        assertTrue(((String) details.invoke(new Message(30))).contains("品质 " + cells[5][13].stall.getCappedQuality()));
    }

    @Test
    public void aTenantLevelsUpAndOpensASlot() throws Exception {
        Stall stall = cells[5][13].stall;
        // Setting ticks to the threshold for the current level makes the next tap on the tenant
        // level it up.
        stall.ticks = cells[5][13].card.getTicksForLevel(stall.level);
        tap(13, 5);
        assertEquals(1, stall.level);
        assertEquals("升级了！|", messages());
        // Twenty progress steps bring the stall to ready-to-upgrade; the next tap uses that up and
        // adds goods.
        for (int i = 0; i < 20; i++) {
            stall.advanceProgress();
        }
        assertTrue(stall.isReadyToUpgrade());
        messages();
        tap(13, 5);
        assertFalse(stall.isReadyToUpgrade());
        assertEquals("扩充了商品。|", messages());
    }

    @Test
    public void buildFromTheCatalogueAndFinishTheWork() throws Exception {
        // The same value goes into the save and into money, so every later cost is checked against
        // 3000.
        int money = app.saveData.totals[0] = 3000;
        // Taps on 菜单, 建设 and row 3 of the catalogue; the lift of the last one builds nothing.
        drag(120, 10, 120, 10);
        drag(120, 50, 120, 50);
        drag(120, 107, 120, 107);
        // The catalogue row chosen leaves build mode with item 9 selected; nothing has been paid
        // and no message shown yet.
        assertEquals(1, TownScreen.state);
        assertEquals(9, TownScreen.selectedIndex);
        assertEquals(money, app.saveData.totals[0]);
        assertEquals("", messages());
        tap(14, 5);
        // Placing item 9 on cell (14,5) costs 300.
        assertEquals(9, cells[5][14].card.typeId);
        assertEquals(money - 300, app.saveData.totals[0]);
        // Selects item 22 directly for the second build, without the catalogue.
        TownScreen.selectedIndex = 22;
        tap(15, 5);
        // A countdown of 1 makes both builds finish on the next frame, which then gives each a
        // stall.
        cells[5][14].countdown = 1;
        cells[5][15].countdown = 1;
        frames(1);
        assertNotNull(cells[5][15].stall);
        assertTrue(shop.stalls.contains(cells[5][14].stall));
        // The new neighbours give the bakery at (13,5) upgrade bits.
        assertNotEquals(0, cells[5][13].stall.upgradeMask);
        messages();
        tap(20, 5);
        assertEquals("区域之外", MapGrid.getInstance().message);
        messages();
        // With no money the build at (18,5) is refused, leaving no card and showing the shortage
        // message.
        app.saveData.totals[0] = 0;
        tap(18, 5);
        assertNull(cells[5][18].card);
        assertEquals("资金不足。|", messages());
        app.saveData.totals[0] = 3000;
        // Item 0, dragged from (15,7) to (17,7), activates all three cells for one charge of 300.
        TownScreen.selectedIndex = 0;
        int[] a = at(15, 7);
        int[] b = at(17, 7);
        drag(a[0], a[1], b[0], b[1]);
        assertTrue(cells[7][15].active && cells[7][16].active && cells[7][17].active);
        assertEquals(3000 - 300, app.saveData.totals[0]);
        // The soft key leaves build mode, back to state 0.
        press(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals(0, TownScreen.state);
    }

    @Test
    public void demolishRefusesWithItsMessageOrClears() throws Exception {
        // The second menu entry opens demolish mode, state 2.
        menu(1);
        assertEquals(2, TownScreen.state);
        tap(10, 5);
        // The entrance and a cell with a floor above it refuse with their own messages; other
        // cells are cleared, and a shop loses its card and its stall.
        assertEquals("出入口无法拆除", MapGrid.getInstance().message);
        tap(12, 6);
        assertEquals("上面有楼层", MapGrid.getInstance().message);
        tap(15, 6);
        assertFalse(cells[6][15].active);
        tap(14, 7);
        assertFalse(cells[7][14].active);
        tap(14, 6);
        assertNull(cells[6][14].card);
        assertFalse(shop.stalls.contains(cells[6][14].stall));
        press(KeyEvent.KEYCODE_SOFT_LEFT);
    }

    @Test
    public void fittingsGoInOpenSlotsAndSwitch() throws Exception {
        Stall stall = (Stall) shop.stalls.elementAt(0);
        int quality = stall.getCappedQuality();
        // Puts fitting 0 into the first open slot of the first stall, which adds that fitting's
        // quality bonus.
        menu(2, 0, 0, 0);
        assertEquals(0, stall.slotTypes[0]);
        assertTrue(stall.slotActive[0]);
        assertEquals(quality + app.mapObjects[0].qualityBonus, stall.getCappedQuality());
        // Pressing confirm again on the same entry turns the slot off and removes the bonus.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(stall.slotActive[0]);
        assertEquals(quality, stall.getCappedQuality());
    }

    @Test
    public void aHiredClerkWalksItsBandAndRaisesItsGenre() throws Exception {
        Stall bakery = cells[5][13].stall;
        bakery.tile.isHidden = true;
        int quality = bakery.getCappedQuality();
        // Hires through the staff menu; the clerk is unit 2, and its event's quality bonus is
        // added to the bakery.
        menu(3, 2, 0);
        assertEquals(0, shop.slotLevels[2]);
        Human clerk = UnitManager.getInstance().units[2];
        assertEquals(1, clerk.alive);
        assertEquals(quality + app.events[0].qualityBonus, bakery.getCappedQuality());
        messages();
        tapUnit(clerk);
        assertEquals("店员信息|", messages());
        assertSame(app.events[0], Message.event);
        int money = app.saveData.totals[0];
        // These date values make the next frame start a new month, when the clerk's cost of at
        // least the event's cost is charged.
        app.saveData.values[3] = 3;
        app.saveData.values[4] = 10795;
        frames(1);
        messages();
        assertTrue(app.saveData.totals[0] <= money - app.events[0].cost);
    }

    @Test
    public void promotionAfterRankTwoAndSave() throws Exception {
        // Sets bit 16 of the status bits, which the test name ties to rank two, so the promotion
        // entries are open.
        shop.statusBits |= 16;
        menu(5, 0);
        assertTrue(shop.adActive[0]);
        press(KeyEvent.KEYCODE_SOFT_LEFT);
        // Clears sales first, so the assertion shows that the eighth promotion entry made sales.
        ShopState.sales = 0;
        menu(5, 7);
        assertTrue(ShopState.sales > 0);
        app.saveData.totals[0] = 1234;
        // The fifth top menu entry saves; money is then zeroed so that loading proves 1234 came
        // from the save.
        menu(4);
        app.saveData.totals[0] = 0;
        assertTrue(app.loadGame());
        assertEquals(1234, app.saveData.totals[0]);
        // The next test starts a new game again.
        ralrarex.android.net.ResourceLoader store = ralrarex.android.net.ResourceLoader.getPack(0);
        store.write(1, new byte[store.read(1).length]);
    }

    @Test
    public void theLevelUpMarkerShowsAndItsActionPays() throws Exception {
        BattleSlot cell = cells[5][13];
        Stall stall = cell.stall;
        int level = stall.level;
        int bonus = stall.stats[5];
        // Five ticks past the threshold; after the level-up the tap leaves those 5.
        stall.ticks = cell.card.getTicksForLevel(level) + 5;
        frames(1);
        // The marker (image 44) over the tenant, in the store's buffer of this frame.
        android.graphics.Bitmap marker = app.fontSecondary.images[44].getBitmap();
        int x = cell.screenPos[0] + cell.slotDepths[0] * 16 - 27;
        // The marker's height follows the bobbing from frenzyCounter until tickPhase reaches 2.
        int y = cell.screenPos[1] - 10 - (shop.tickPhase >= 2 ? 0 : shop.frenzyCounter.value / 10000);
        // Checks every seventh pixel of the marker image against the store's buffer at the
        // marker's position.
        for (int i = 0; i < marker.getWidth() * marker.getHeight(); i += 7) {
            int mx = i % marker.getWidth();
            int my = i / marker.getWidth();
            assertEquals(marker.getPixel(mx, my), app.bufferImage.getBitmap().getPixel(x + mx, y + my));
        }
        tap(13, 5);
        assertEquals(5, stall.ticks);
        assertEquals(level + 1, stall.level);
        assertTrue(stall.stats[5] > bonus);
        assertEquals("升级了！|", messages());
    }

    @Test
    public void aBusStopBringsItsBusAndThenAWave() throws Exception {
        app.saveData.totals[0] = 3000;
        // Puts building 6 into the stock so the first build entry can place it; its card lands on
        // cell (17,6).
        shop.addItem(app.buildings[6]);
        menu(0, 0);
        tap(16, 6);
        press(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals(6, cells[6][17].card.typeId);
        cells[6][16].countdown = 1;
        frames(1);
        LaneTrack lanes = LaneTrack.getInstance();
        // Once the stop is finished, lane status 2 is set for row 6.
        assertEquals(2, lanes.getRowStatus(6));
        // A new month sets the bus off; it is put where it starts to brake for its stop.
        app.saveData.values[3] = 3;
        app.saveData.values[4] = 10795;
        frames(1);
        messages();
        // Moves each bus to the x of cell (15,6) so it reaches its stop within the loop's limit.
        for (Vec3 bus : (Vec3[]) Launch.field(lanes, "lanePos").get(lanes)) {
            bus.x = MapGrid.cellToWorld(15, 6, new Vec3()).x;
        }
        int free = app.areas[2].countFree();
        // Steps at most 100 frames, stopping once area 2 has no free place left.
        for (int i = 0; i < 100 && app.areas[2].countFree() > 0; i++) {
            frames(1);
        }
        assertTrue(free > 0);
        assertEquals(0, app.areas[2].countFree());
    }

    @Test
    public void aUnitCutOffFromTheExitsLeavesTheStairsAsTheyWere() throws Exception {
        // Floor 5 with stairs up to floor 6, not joined to the ground: a customer there finds no path.
        for (int col = 12; col <= 14; col++) {
            cells[9][col].active = true;
        }
        PipeGrid.connect(app.buildings[1], 12, 9, 0);
        Vector<?> links = cells[9][12].node.neighbors;
        int before = links.size();
        Human h = UnitManager.getInstance().units[22];
        h.charClass = app.npcs[1];
        h.tile = new int[] {13, 9};
        assertFalse(UnitManager.getInstance().assignAction(h, 2));
        // The failed path search leaves the stair node's links as they were.
        assertEquals(before, links.size());
        for (int col = 12; col <= 14; col++) {
            cells[9][col].active = false;
        }
        // Undoes the floor and the stairs and rebuilds the graph, so later tests route over the
        // original map.
        cells[9][12].node.flags = 0;
        cells[10][13].node.flags = 0;
        PipeGrid.rebuildGraph();
    }

    @Test
    public void anElevatorDraggedOverFloorsIsAShaftOnTheRoutes() throws Exception {
        app.saveData.totals[0] = 6000;
        menu(0, 2);
        // A shaft over the bakery is refused: the shop stays and nothing is paid.
        int[] shop = at(13, 5);
        int[] above = at(13, 6);
        drag(shop[0], shop[1], above[0], above[1]);
        assertEquals(10, cells[5][13].card.typeId);
        assertEquals(6000, app.saveData.totals[0]);
        int[] a = at(11, 5);
        int[] b = at(11, 8);
        // A shaft over rows 5 to 8 at column 11 costs all 6000; each of the four cells gets kind 4
        // and an animator.
        drag(a[0], a[1], b[0], b[1]);
        press(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals(0, app.saveData.totals[0]);
        for (int row = 5; row <= 8; row++) {
            assertEquals(4, cells[row][11].card.kind);
            assertNotNull(cells[row][11].primaryAnimator);
        }
        // From the stairs beside it up the shaft to its top.
        Vector<?> path = PipeGrid.getInstance().findPath(cells[5][12].node, cells[8][11].node);
        // The path from the stairs at (12,5) to the top of the shaft has 5 steps; the third is
        // {11, 6, 2}.
        assertEquals(5, path.size());
        assertArrayEquals(new int[] {11, 6, 2}, (int[]) path.elementAt(2));
    }
}
