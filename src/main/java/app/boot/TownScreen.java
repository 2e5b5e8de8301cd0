package app.boot;

import app.hotel.AppData;
import app.hotel.SaveData;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.UnitManager;

import battle.GameState;
import battle.ShopState;

import java.util.Arrays;
import java.util.Vector;

import ralrarex.android.ui.ImageResource;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.Viewport;
import ralrarex.android.ui.f_2;

// app.boot.TownScreen - Store screen (type 6): the view of the store under a 22 px HUD bar with
// the money and the date, the effects of the frame and the notices. Its statics carry the view
// state the map code reads. It starts the game (a save, else a new one) and runs the store each
// frame: clock, vehicles, customers, cells, camera and the touch drag of the view.
// 店铺界面（类型 6）— 22 像素的信息栏（资金和日期）下方的店铺视图。
public final class TownScreen extends BaseForm {
    // Height of the HUD bar at the top.
    private static final int HUD_HEIGHT = 22;
    // Game ticks per frame. A period is 10800 ticks, so at 21 frames a second a period takes about
    // 51 s and a month (4 periods) about 3.4 min; a frenzy (1200 frames) lasts about a minute.
    public static final int TICKS_PER_FRAME = 10;

    // Width of the view the map tiles over, and the height of the view below the HUD.
    public static int viewWidth;
    public static int cameraY;
    // UI mode 0..5.
    public static int state;
    public static int touchAreaWidth;
    public static int touchAreaHeight;
    // Frames the camera keeps its tight box.
    public static int lockFrames;
    // Percent; a fling moves velocity * 100 / zoom.
    public static int zoom = 100;
    // Index into buildings of the template being placed.
    public static int selectedIndex;
    public static int shakeTicks;
    public static int flashTimer;
    public static boolean state5Phase;
    public static boolean touchEnabled = true;
    public static boolean shaking;

    public static Viewport canvas;
    public static Screen input;
    public static ralrarex.android.b.h renderer;

    // Set when the HUD texts must be made again.
    private static boolean dirty = true;
    // Grid columns that hold an elevator.
    private static final Vector<Integer> roomColumns = new Vector<Integer>();

    // Image set of pack 1 entry 7.
    public f_2 icons;

    private String moneyText = "";
    private String dateText = "";

    // Touch position of the last frame while the finger drags the view.
    private int dragX;
    private int dragY;

    public TownScreen() {
        super(6);
    }

    public static void markDirty() {
        dirty = true;
    }

    // Records an elevator column (once).
    public static void registerRoom(int col) {
        if (!roomColumns.contains(col)) {
            roomColumns.addElement(col);
        }
    }

    public static int scaledWidth() {
        return Viewport.getInstance().getWidth();
    }

    public static int scaledHeight() {
        return Viewport.getInstance().getHeight();
    }

    @Override
    public boolean a() {
        super.a();
        canvas = Viewport.getInstance();
        input = Screen.getInstance();
        renderer = Screen.getInstance().getRenderer();
        viewWidth = scaledWidth();
        cameraY = scaledHeight() - HUD_HEIGHT;
        touchAreaWidth = scaledWidth();
        touchAreaHeight = scaledHeight();
        AppData appData = AppData.getInstance();
        appData.bufferImage = ImageResource.create(scaledWidth(), scaledHeight());
        if (!appData.loadGame()) {
            appData.newGame();
        }
        markDirty();
        return true;
    }

    // One frame of the store. The scene is only updated while it is on top, so the store stands
    // still while a Message shows.
    @Override
    public boolean b() {
        super.b();
        AppData.getInstance().networkHandler.update();
        if (flashTimer > 0) {
            flashTimer--;
        }
        MapCamera camera = MapCamera.instance();
        dragView();
        camera.handleInput();
        advanceClock(TICKS_PER_FRAME);
        LaneTrack.getInstance().update();
        UnitManager units = UnitManager.getInstance();
        units.update();
        units.tickUnits();
        MapGrid.getInstance().update();
        ShopState shop = ShopState.getInstance();
        shop.updateBubbles();
        shop.updateAdTimers();
        camera.update();
        return true;
    }

    // Moves the clock by elapsed ticks and runs the hooks of each carry, in the order their code
    // needs:
    // - every frame: advanceTime (stores the new date, notice at close time), tick (stalls open
    //   and close, frenzy, stage deadline) and GameState.update (rival timers, in ticks);
    // - a new year: endDay first, as dailyUpdate reads last December from the copied year;
    // - a new month: dailyUpdate (this month's weather, rewards and fees, vehicles start);
    // - a new period: updateMood (it reads the period: scene at 0, ads charged at 1);
    // - a new month again, after the mood: rollAdWeights (next month's weather and the mood
    //   target from the mood), advanceTurn (the rival's turn from the shares updateMood made),
    //   the rank goals of the month that ended, then checkAchievements (arms the rival from
    //   stage 3) and unlockAchievements.
    public static void advanceClock(int elapsed) {
        AppData appData = AppData.getInstance();
        ShopState shop = ShopState.getInstance();
        GameState rival = GameState.getInstance();
        int[] date = appData.saveData.values;
        int year = date[1];
        int month = date[2];
        int period = date[3];
        shop.advanceTime(elapsed);
        shop.tick(elapsed);
        rival.update(elapsed);
        if (date[1] != year) {
            shop.endDay();
        }
        if (date[2] != month) {
            shop.dailyUpdate();
        }
        if (date[3] != period) {
            shop.updateMood();
            markDirty();
        }
        if (date[2] != month) {
            shop.rollAdWeights();
            rival.advanceTurn();
            checkRank(shop, date[2] == 0 ? 1 : 0, (date[2] + 11) % 12);
            shop.checkAchievements();
            shop.unlockAchievements();
        }
    }

    // When the four goals of the stage are met in the given year (0 this, 1 last) and month, the
    // rank rises: its messages follow an empty head, and the goals start over for the next stage.
    private static void checkRank(ShopState shop, int year, int month) {
        if (shop.stage >= 5) {
            return;
        }
        boolean[] goals = shop.getEventFlags(year, month);
        if (goals[0] && goals[1] && goals[2] && goals[3]) {
            Message head = Message.create("");
            shop.advanceStage(head);
            AppData.getInstance().networkHandler.post(head);
            Arrays.fill(goals, false);
        }
    }

    // Touch drag of the view in state 0: the camera follows the finger within the loose box of a
    // manual pan; on release it eases back into the tight box (updateDragInertia) or flings on with
    // the last frame's drag.
    private void dragView() {
        if (state != 0 || !touchEnabled) {
            return;
        }
        if (input.hasFlag(1)) {
            dragX = input.x;
            dragY = input.y;
            MapCamera.flinging = false;
            MapCamera.inertiaActive = false;
        } else if (input.hasFlag(16)) {
            int dx = input.x - dragX;
            int dy = input.y - dragY;
            if (dx != 0 || dy != 0) {
                MapCamera.manualPan = true;
                MapCamera.cameraPos.x -= dx;
                MapCamera.cameraPos.y += dy;
            }
            MapCamera.velocityX = dx;
            MapCamera.velocityY = dy;
            dragX = input.x;
            dragY = input.y;
        } else if (input.hasFlag(2) && MapCamera.manualPan) {
            int left = MapCamera.viewLeft - 32 + 120;
            int top = MapCamera.viewTop + 80 - 120;
            float x = MapCamera.cameraPos.x;
            float y = MapCamera.cameraPos.y;
            if (x < left || y > top || x + scaledWidth() > MapCamera.viewRight + 152
                    || y - scaledHeight() < MapCamera.viewBottom - 150) {
                MapCamera.updateDragInertia();
                MapCamera.inertiaActive = true;
            } else {
                MapCamera.manualPan = false;
                MapCamera.flinging = true;
            }
        }
    }

    // Paints the store into bufferImage (the shutters of BattleSlot draw there too, and a Message
    // shows it behind its box), then the buffer, the HUD and the notice onto the screen.
    @Override
    public void a(Painter p) {
        super.a(p);
        AppData appData = AppData.getInstance();
        Painter g = renderer.obtain(appData.bufferImage);
        paintStore(g);
        renderer.release(g);
        p.drawImage(appData.bufferImage, 0.0F, 0.0F);

        if (dirty) {
            SaveData save = appData.saveData;
            if (save != null) {
                moneyText = Message.formatMoney("\u4e07\u5143", save.totals[0]);
                // Year and month count from 1; the four periods of a month show as weeks.
                dateText = (save.values[1] + 1) + "\u5e74" + (save.values[2] + 1) + "\u6708"
                        + (save.values[3] + 1) + "\u5468";
            }
            dirty = false;
        }
        p.setColor(Painter.rgb(7, 34, 66));
        p.fillRect(0.0F, 0.0F, scaledWidth(), HUD_HEIGHT);
        p.setColor(Painter.rgb(240, 240, 240));
        p.drawString(moneyText, 4, 16, 64);
        p.drawString(dateText, scaledWidth() - 4, 16, 8);
        appData.networkHandler.drawNotice(p);
    }

    // Back to front: sky, background, floors, vehicles and cells; the weather; the customers by
    // screen y; the cell overlays and flying vehicles through the effect queue in depth order;
    // popups and the promotion indicator; the cursor.
    private static void paintStore(Painter g) {
        MapGrid grid = MapGrid.getInstance();
        ShopState shop = ShopState.getInstance();
        grid.draw(g);
        grid.drawScrollBar(g);
        LaneTrack.getInstance().drawItemBars(g);
        UnitManager units = UnitManager.getInstance();
        units.drawUnits();
        units.sortQueue();
        units.renderUnits(g);
        grid.drawOverlay(g);
        LaneTrack.getInstance().drawItemIcons();
        AppData.getInstance().networkHandler.drawEffects(g);
        shop.drawBubbles(g);
        shop.drawEffects(g);
        MapCamera.instance().draw(g);
    }
}
