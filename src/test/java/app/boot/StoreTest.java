/*
 * Tests the store as the program runs it, in one pass per test. Each test boots Main behind the
 * licence check through Launch, stops it once the game exists, and then steps TownScreen by hand
 * with frames(n). The tests steer the clock by writing straight into the save's date array, and
 * read results from the singletons, the painted bitmap, the notice list and the message stack.
 * Launch.field reaches private fields such as the weather weights, the rival's timer and the
 * notice queue.
 */
package app.boot;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.hotel.AppData;
import app.hotel.NetworkHandler;
import app.map.Human;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.UnitManager;

import battle.BattleSlot;
import battle.GameState;
import battle.ShopState;
import battle.Stall;

import net.pelratra.android.depart_ja.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.Screen;

// The store as the program starts it: Main runs behind the licence check until the store's entry
// has made the game; then the program is stopped and the test drives TownScreen's frames.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {
    private ActivityController<Main> run;
    private TownScreen town;
    private AppData app;
    private ShopState shop;
    /**
     * Holds the same array as saveData.values, not a copy, so writing a slot here moves the clock
     * that the next update reads.
     */
    private int[] date;

    // Each test enters TownScreen again, which starts a new game with a fixed random draw.
    @Before
    public void startStore() throws Exception {
        // With true, the system save of a passed check is written before the activity starts.
        // awaitGame returns only after saveData exists and the program has been stopped, so no
        // game thread competes with frames().
        run = Launch.start(true);
        app = Launch.awaitGame(run);
        // The random draw is seeded with 7 and every unit is set to alive 0, so the draws and
        // counts below repeat from run to run.
        town = Launch.enterStore(app);
        shop = ShopState.getInstance();
        date = app.saveData.values;
    }

    @After
    public void end() throws Exception {
        // This clears the statics again, because the sandbox carries them over into the next test
        // class.
        Launch.end(run);
    }

    /**
     * Each pass runs one frame in the loop's own order: latch the input, hand a pressed touch to
     * TownScreen, then update. Nothing is painted here; paint() does that.
     */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            Screen screen = Screen.getInstance();
            // latch takes a snapshot of pending input, so hasFlag and x, y below all read the
            // state of this frame.
            screen.latch();
            // As the loop hands a touch that goes down to the top scene.
            if (screen.hasFlag(1)) {
                town.onTouch(screen.x, screen.y);
            }
            town.update();
        }
    }

    // The last frame of a month.
    private void monthEnd() {
        // These values put the clock close enough to the month boundary that a single frame runs
        // the month-end step.
        date[3] = 3;
        date[4] = 10795;
        frames(1);
    }

    private Bitmap paint() {
        // Paints the present state into the renderer and returns the buffer's bitmap, so a test
        // can compare one pixel before and after changing the state.
        town.paint(Screen.getInstance().getRenderer().begin());
        return app.bufferImage.getBitmap();
    }

    private String messages() throws Exception {
        return Launch.messages(app);
    }

    private String notices() throws Exception {
        // toString of NetworkHandler's private notice list, so contains can find a notice wherever
        // it sits in the list.
        return get(NetworkHandler.class, app.networkHandler, "notices").toString();
    }

    /**
     * getDeclaredField does not search superclasses, so c must be the class that declares the
     * field.
     */
    private static Object get(Class<?> c, Object o, String name) throws Exception {
        return Launch.field(c, name).get(o);
    }

    private static void set(Class<?> c, Object o, String name, Object v) throws Exception {
        Launch.field(c, name).set(o, v);
    }

    @Test
    public void theDefaultStoreShowsWithSkyAndWeather() {
        // The default layout is four stalls plus fixed cards in row 5, and cell [6][12] is active.
        BattleSlot[][] cells = MapGrid.getInstance().cells;
        assertEquals(4, shop.stalls.size());
        assertEquals(10, cells[5][13].card.typeId);
        assertEquals(5, cells[5][10].card.kind);
        assertEquals(5, cells[5][19].card.kind);
        assertEquals(1, cells[5][12].pendingCard.typeId);
        assertTrue(cells[6][12].active);
        // The same pixel is read before and after the clock moves to 3 and 5000, so the sky
        // depends on the time of day.
        int day = paint().getPixel(120, 40);
        date[3] = 3;
        date[4] = 5000;
        assertNotEquals(day, paint().getPixel(120, 40));
        // The clock is reset to 0 so that this pixel change comes from the weather and not from
        // the time of day.
        date[3] = 0;
        int dry = paint().getPixel(10, 30);
        // weatherToday is static on ShopState, so setting it changes the weather for the next
        // paint without any frames.
        ShopState.weatherToday = 2;
        assertNotEquals(dry, paint().getPixel(10, 30));
    }

    @Test
    public void timePassesAndTheShopsCloseAtCloseTime() throws Exception {
        // The clock advances only inside update, so these frames alone carry date[3] up to 1.
        frames(1080);
        assertEquals(1, date[3]);
        // This puts the clock just short of closing time, so one frame posts the closing notice.
        date[3] = 3;
        date[4] = 2695;
        frames(1);
        assertTrue(notices().contains("到了关店时间了。"));
        frames(300);
        for (Object s : shop.stalls) {
            assertFalse(((Stall) s).tile.isHidden);
        }
        // With date[2] at 11, this is the last frame of the year. One frame rolls date[1] up to 1
        // and sets date[2] and date[3] back to 0.
        date[3] = 3;
        date[4] = 10790;
        date[2] = 11;
        frames(1);
        assertEquals(1, date[1]);
        assertEquals(0, date[2]);
        assertEquals(0, date[3]);
    }

    @Test
    public void aBusBringsCustomersWhoClimbBuyAndLeave() throws Exception {
        // spawn(11, 5) followed by startMoving puts a vehicle on the lane. Units from area 2 are
        // taken to be its riders.
        LaneTrack.getInstance().spawn(11, 5);
        LaneTrack.getInstance().startMoving();
        int money = app.saveData.totals[0];
        Human bus = null;
        Human upstairs = null;
        boolean left = false;
        // Runs up to 3000 frames. It stops early once a unit seen above tile row 5 has dropped
        // back to alive 0, which counts as having left.
        for (int i = 0; i < 3000 && !left; i++) {
            frames(1);
            for (Human h : UnitManager.getInstance().units) {
                if (bus == null && h.alive == 1 && h.charClass.areaId == app.areas[2].id) {
                    bus = h;
                }
                if (upstairs == null && h.alive == 1 && h.tile[1] > 5) {
                    upstairs = h;
                }
            }
            left = upstairs != null && upstairs.alive == 0;
        }
        assertNotNull(bus);
        assertTrue(left);
        // The money gained must equal the sum of every stall's incomeByDay[0][0], so each sale is
        // booked to the current day of one stall.
        assertTrue(app.saveData.totals[0] > money);
        int income = 0;
        for (Object s : shop.stalls) {
            income += ((Stall) s).incomeByDay[0][0];
        }
        assertEquals(app.saveData.totals[0] - money, income);
    }

    @Test
    public void theMonthEndPaysFeesDrawsWeatherAndMovesTheMood() throws Exception {
        int money = app.saveData.totals[0];
        // The array is cloned because the month end may change it in place. Without the clone the
        // test would compare the array with itself.
        int[] weights = ((int[]) get(ShopState.class, shop, "weatherWeights")).clone();
        monthEnd();
        assertEquals(1, date[2]);
        assertTrue(app.saveData.totals[0] < money);
        assertTrue(notices().contains("支付维护费补充库存"));
        assertNotEquals(weights[0], ((int[]) get(ShopState.class, shop, "weatherWeights"))[0]);
        // Clears the message stack and the queue, so the check further down sees only what the
        // second month end posts.
        messages();
        // Year 4, mood 30 and no target drift, one frame before a month end, make that month end
        // lower the mood.
        date[1] = 4;
        date[4] = 10795;
        shop.mood = 30;
        set(ShopState.class, shop, "targetDrift", 0);
        frames(1);
        assertTrue(messages().contains("人气下降了。"));
    }

    @Test
    public void aFullSalesMeterStartsAFrenzyFor1200Ticks() throws Exception {
        // A promotion of the full cap fills the sales meter in one call, which sets frenzyFlag at
        // once.
        shop.applyPromotion(9, shop.getCap());
        assertEquals(1, ShopState.frenzyFlag);
        assertTrue(messages().contains(app.saveData.names[0] + "第一次迎来热潮！"));
        // The flag still holds after 1199 frames and clears on frame 1200, so a frenzy lasts
        // exactly 1200 frames.
        frames(1199);
        assertEquals(1, ShopState.frenzyFlag);
        frames(1);
        assertEquals(0, ShopState.frenzyFlag);
        assertTrue(notices().contains("狂热期结束。"));
    }

    @Test
    public void meetingTheFourGoalsRaisesTheRank() throws Exception {
        // With only this slot filled, the first month end leaves the stage at 0. After a second
        // slot is filled, the next month end raises it to 1.
        shop.statHistory[0][1][0][0] = 1999;
        monthEnd();
        assertEquals(0, shop.stage);
        shop.statHistory[0][1][1][0] = 2000;
        monthEnd();
        assertEquals(1, shop.stage);
        // The two messages appear in this order, each ended by "|" as Launch.messages joins them.
        assertTrue(messages().contains(app.saveData.names[0] + "升到了1星！|评价提升了！|"));
        // goalsMet[0] is false again after the rise, so the goals start over for the next stage.
        assertFalse(shop.goalsMet[0]);
    }

    @Test
    public void theRivalAppearsTakesCustomersAndWithdraws() throws Exception {
        GameState rival = GameState.getInstance();
        // At stage 3, one month end still leaves the rival inactive. Setting its timer to 5 makes
        // the next frame bring it in.
        shop.stage = 3;
        monthEnd();
        assertFalse(rival.isActive());
        set(GameState.class, rival, "timer", 5);
        frames(1);
        assertTrue(rival.isActive());
        assertTrue(messages().contains("对手出现了！"));
        // statBuckets is emptied before the next month end. Afterwards at least one npc is marked
        // selected, which the test counts as taken by the rival.
        shop.statBuckets = new int[3];
        monthEnd();
        int taken = 0;
        for (int i = 0; i < app.npcs.length; i++) {
            taken += app.npcs[i].selected ? 1 : 0;
        }
        assertTrue(taken > 0);
        set(GameState.class, rival, "phase", 3);
        set(GameState.class, rival, "timer", 5);
        frames(1);
        assertTrue(messages().contains(rival.phrase + "撤退了！"));
        assertFalse(rival.isActive());
    }

    @Test
    public void keysAndADragMoveTheViewWithinItsBounds() throws Exception {
        View view = Screen.getInstance().getView();
        // Converts the screen's 240-unit coordinates into view pixels for the touch events below.
        float scale = view.getWidth() / 240f;
        float x = MapCamera.cameraPos.x;
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // 300 frames of holding left bring the camera to its left bound, where cameraPos.x equals
        // viewLeft - 32 + 120.
        frames(300);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        frames(1);
        assertTrue(MapCamera.cameraPos.x < x);
        assertEquals(MapCamera.viewLeft - 32 + 120, (int) MapCamera.cameraPos.x);
        long t = SystemClock.uptimeMillis();
        // The touch goes down at (100, 200), then moves right 20 units per frame for 10 frames,
        // ending at 300.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100 * scale, 200 * scale, 0));
        frames(1);
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (100 + 20 * i) * scale, 200 * scale, 0));
            frames(1);
        }
        float dragged = MapCamera.cameraPos.x;
        // A drag can carry the view past the bound. After release, 60 frames bring it back to
        // exactly the bound.
        assertTrue(dragged < MapCamera.viewLeft - 32 + 120);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300 * scale, 200 * scale, 0));
        frames(60);
        assertEquals(MapCamera.viewLeft - 32 + 120, (int) MapCamera.cameraPos.x);
    }
}
