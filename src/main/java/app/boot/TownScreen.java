package app.boot;

import app.hotel.AppData;
import app.hotel.SaveData;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.PipeGrid;
import app.map.UnitManager;

import battle.BattleSlot;
import battle.GameState;
import battle.ItemInfo;
import battle.ItemTemplate;
import battle.ShopState;
import battle.Stall;

import java.util.Arrays;
import java.util.Vector;

import ralrarex.android.ui.ImageResource;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.Viewport;
import ralrarex.android.ui.ImagePack;

// app.boot.TownScreen - Store screen (type 6): the view of the store under a 22 px HUD bar with
// the money and the date, the effects of the frame and the notices. Its statics carry the view
// state the map code reads. It starts the game (a save, else a new one) and runs the store each
// frame: clock, vehicles, customers, cells, camera and the touch drag of the view. A soft key or
// the 菜单 button of the HUD opens the player's menu: build, demolish, fittings, clerks, promotion
// (from rank 2) and save; state 1 places the chosen building, state 2 demolishes.
// 店铺界面（类型 6）— 22 像素的信息栏（资金和日期）下方的店铺视图。
public final class TownScreen extends BaseForm {
    // Height of the HUD bar at the top.
    private static final int HUD_HEIGHT = 22;
    // Game ticks per frame. A period is 10800 ticks, so at 21 frames a second a period takes about
    // 51 s and a month (4 periods) about 3.4 min; a frenzy (1200 frames) lasts about a minute.
    public static final int TICKS_PER_FRAME = 10;
    // Centre of the 菜单 button in the HUD bar.
    private static final int MENU_X = 120;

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
    // A tap on the store this frame (state 0): MapCamera.handleInput takes it as the action key.
    public static boolean tapped;

    public static Viewport canvas;
    public static Screen input;
    public static ralrarex.android.b.Renderer renderer;

    // Set when the HUD texts must be made again.
    private static boolean dirty = true;
    // Grid columns that hold an elevator.
    private static final Vector<Integer> roomColumns = new Vector<Integer>();

    // Image set of pack 1 entry 7.
    public ImagePack icons;

    private String moneyText = "";
    private String dateText = "";

    // Touch position of the last frame while the finger drags the view.
    private int dragX;
    private int dragY;
    // The finger moved since it went down: its release is no tap.
    private boolean dragged;
    // Set while a Message or a list covers the store: the frame it shows again takes no action,
    // as the key that closed the cover is still pressed.
    private boolean covered;
    // The touch went down on the store, not on a list or a message over it: only such a touch
    // acts on the store when it lifts.
    private boolean touchOwned;
    // Cell where a floor or elevator run starts (state 1), or null.
    private int[] runStart;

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
    public boolean onEnter() {
        super.onEnter();
        canvas = Viewport.getInstance();
        input = Screen.getInstance();
        renderer = input.getRenderer();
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
        setSoftKeys("\u83dc\u5355", "");
        return true;
    }

    @Override
    public boolean onCover() {
        covered = true;
        touchOwned = false;
        return super.onCover();
    }

    // A soft key opens the menu, or ends the build and demolish modes.
    @Override
    public int onKey(int type, int key) {
        if (type == 0 && (key & SOFT_KEYS) != 0) {
            if (state == 0) {
                openMenu();
            } else {
                state = 0;
                runStart = null;
            }
        }
        return 0;
    }

    // Touch went down: the 菜单 button opens the menu; in the build mode a run starts here.
    @Override
    public void onTouch(int x, int y) {
        touchOwned = true;
        if (y < HUD_HEIGHT && Math.abs(x - MENU_X) < 20) {
            openMenu();
        } else if (state == 1) {
            runStart = cellAt(x, y);
        }
    }

    // One frame of the store. The scene is only updated while it is on top, so the store stands
    // still while a Message shows.
    @Override
    public boolean update() {
        super.update();
        AppData.getInstance().networkHandler.update();
        if (flashTimer > 0) {
            flashTimer--;
        }
        MapCamera camera = MapCamera.instance();
        dragView();
        if (!covered) {
            if (state == 0) {
                camera.handleInput();
            } else {
                editInput(camera);
            }
        }
        covered = false;
        tapped = false;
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
    // - a new year: endYear first, as monthlyUpdate reads last December from the copied year;
    // - a new month: monthlyUpdate (this month's weather, rewards and fees, vehicles start);
    // - a new period: updateMood (it reads the period: scene at 0, ads charged at 1);
    // - a new month again, after the mood: rollWeather (next month's weather and the mood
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
            shop.endYear();
        }
        if (date[2] != month) {
            shop.monthlyUpdate();
        }
        if (date[3] != period) {
            shop.updateMood();
            markDirty();
        }
        if (date[2] != month) {
            shop.rollWeather();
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
        if (state != 0 || !touchEnabled || !touchOwned) {
            return;
        }
        if (input.hasFlag(1)) {
            dragX = input.x;
            dragY = input.y;
            dragged = false;
            MapCamera.flinging = false;
            MapCamera.inertiaActive = false;
        } else if (input.hasFlag(16)) {
            int dx = input.x - dragX;
            int dy = input.y - dragY;
            if (dx != 0 || dy != 0) {
                dragged = true;
                MapCamera.manualPan = true;
                MapCamera.cameraPos.x -= dx;
                MapCamera.cameraPos.y += dy;
            }
            MapCamera.velocityX = dx;
            MapCamera.velocityY = dy;
            dragX = input.x;
            dragY = input.y;
        } else if (input.hasFlag(2)) {
            if (!dragged && input.y >= HUD_HEIGHT) {
                tapAt(input.x, input.y);
            } else if (MapCamera.manualPan) {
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
    }

    // Paints the store into bufferImage (the shutters of BattleSlot draw there too, and a Message
    // shows it behind its box), then the buffer, the HUD and the notice onto the screen.
    @Override
    public void paint(Painter p) {
        super.paint(p);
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
        p.drawString("\u83dc\u5355", MENU_X, 16, 1);
        appData.networkHandler.drawNotice(p);
        MapGrid grid = MapGrid.getInstance();
        if (!grid.isMessageExpired()) {
            p.setColor(Painter.rgb(255, 80, 80));
            p.drawString(grid.message, MENU_X, 60, 1);
        }
    }

    // The map point under a screen point (the inverse of MapCamera.worldToScreen).
    private static float mapX(int x) {
        return x - 120 + MapCamera.cameraPos.x;
    }

    private static float mapY(int y) {
        return 120 - y + MapCamera.cameraPos.y;
    }

    private static int[] cellAt(int x, int y) {
        return MapGrid.screenToGrid(mapX(x), mapY(y), new int[2]);
    }

    // A tap moves the cursor there and acts as the action key on what lies under it.
    private static void tapAt(int x, int y) {
        MapCamera camera = MapCamera.instance();
        MapCamera.targetPos.set(mapX(x), mapY(y), 0.0F);
        MapCamera.focusUnit = null;
        MapCamera.cooldownTimer = MapCamera.cooldownFrames;
        camera.state = 5;
        camera.cellCoord = MapGrid.screenToGrid(MapCamera.targetPos.x, MapCamera.targetPos.y, camera.cellCoord);
        tapped = true;
    }

    // Build (state 1) and demolish (state 2) at the cursor on SELECT, or where a touch lifts.
    // Floors and elevators take a run: a drag, or a first SELECT at its start.
    private void editInput(MapCamera camera) {
        int[] cell = null;
        if (input.hasFlag(2) && touchOwned) {
            cell = cellAt(input.x, input.y);
        } else if (input.isKeyPressed(KEY_SELECT)) {
            cell = camera.cellCoord.clone();
        }
        if (cell == null) {
            return;
        }
        ItemTemplate card = AppData.getInstance().buildings[selectedIndex];
        if (state == 2) {
            demolish(cell[0], cell[1]);
        } else if (card.kind != 1 && card.kind != 4) {
            place(card, cell[0], cell[1]);
        } else if (runStart == null) {
            runStart = cell;
        } else {
            placeRun(card, runStart, cell);
            runStart = null;
        }
    }

    // Takes the cost off the money; too little money refuses with a message.
    private static boolean pay(int cost) {
        AppData appData = AppData.getInstance();
        if (appData.saveData.totals[0] < cost) {
            appData.networkHandler.post(Message.create("\u8d44\u91d1\u4e0d\u8db3\u3002"));
            return false;
        }
        appData.subtractMoney(cost);
        return true;
    }

    // A tenant, facility or stairs on free floor cells of its footprint; its countdown starts.
    private static void place(ItemTemplate card, int gx, int gy) {
        MapGrid grid = MapGrid.getInstance();
        if (!MapGrid.canPlace(card, gx, gy)) {
            grid.setMessage("\u533a\u57df\u4e4b\u5916");
            return;
        }
        boolean stairs = card.kind == 2 || card.kind == 3;
        for (int by = 0; by < card.height; by++) {
            for (int bx = 0; bx < card.width; bx++) {
                BattleSlot cell = grid.cells[gy + by][gx + bx];
                if (!cell.active || (stairs ? cell.pendingCard : cell.card) != null) {
                    return;
                }
            }
        }
        if (!pay(card.cost)) {
            return;
        }
        AppData.getInstance().networkHandler.facing = 0;
        for (int by = 0; by < card.height; by++) {
            for (int bx = 0; bx < card.width; bx++) {
                grid.cells[gy + by][gx + bx].assignCard(card, gx, gy, card.width, card.height);
            }
        }
        // Stairs on a bare floor have no card whose countdown ends in TuningConfig.apply, so their
        // route is added now, as buildDefaultLayout does.
        if (stairs && grid.cells[gy][gx].card == null) {
            PipeGrid.connect(card, gx, gy, 0);
            grid.refreshReachable();
        }
    }

    // A floor or elevator run from a to b (MapGrid.placeRoom), paid per cell it fills.
    private static void placeRun(ItemTemplate card, int[] a, int[] b) {
        MapGrid grid = MapGrid.getInstance();
        if (!MapGrid.canPlace(card, a[0], a[1]) || !MapGrid.canPlace(card, b[0], b[1])) {
            grid.setMessage("\u533a\u57df\u4e4b\u5916");
            return;
        }
        boolean across = card.kind != 4 && Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1]);
        int from = across ? Math.min(a[0], b[0]) : Math.min(a[1], b[1]);
        int to = across ? Math.max(a[0], b[0]) : Math.max(a[1], b[1]);
        int cells = 0;
        for (int i = from; i <= to; i++) {
            BattleSlot cell = across ? grid.cells[a[1]][i] : grid.cells[i][a[0]];
            // placeRoom would put the shaft over a shop or an entrance; such a run is refused.
            if (card.kind == 4 && cell.card != null && cell.card.kind != 4) {
                return;
            }
            boolean kept = card.kind == 4 ? cell.card != null && cell.card.kind == 4 : cell.active;
            cells += kept ? 0 : 1;
        }
        if (cells == 0 || !pay(card.cost * cells)) {
            return;
        }
        grid.placeRoom(card, a[0], a[1], b[0], b[1]);
        if (card.kind == 4) {
            // The shaft's cells join the routes, as MapGrid.load does for a saved one.
            registerRoom(a[0]);
            PipeGrid.flagColumnRuns(a[0]);
        }
        PipeGrid.rebuildGraph();
        grid.refreshReachable();
    }

    // Clears the cell unless validateCell refuses (its message shows): a card goes with its whole
    // footprint and leaves the floor, a bare floor goes itself.
    private static void demolish(int gx, int gy) {
        MapGrid grid = MapGrid.getInstance();
        BattleSlot cell = grid.cells[gy][gx];
        if (!cell.active || grid.validateCell(gx, gy) == 3) {
            return;
        }
        if (cell.card != null) {
            int col = cell.slotCols[0];
            int row = cell.slotRows[0];
            int width = cell.slotDepths[0];
            int height = cell.slotOffsets[0];
            for (int by = 0; by < height; by++) {
                for (int bx = 0; bx < width; bx++) {
                    grid.cells[row + by][col + bx].resetCard(1, col + bx, row + by);
                }
            }
        } else {
            cell.resetCard(0, gx, gy);
        }
        PipeGrid.rebuildGraph();
        grid.refreshReachable();
        markDirty();
    }

    // The player's menu; 促销 once rank 2 has added it.
    private void openMenu() {
        final ShopState shop = ShopState.getInstance();
        final boolean promotion = (shop.statusBits & 16) != 0;
        String[] entries = promotion
                ? new String[] {"\u5efa\u8bbe", "\u62c6\u9664", "\u8bbe\u65bd", "\u5e97\u5458", "\u4fdd\u5b58", "\u4fc3\u9500"}
                : new String[] {"\u5efa\u8bbe", "\u62c6\u9664", "\u8bbe\u65bd", "\u5e97\u5458", "\u4fdd\u5b58"};
        FrameLoop.getInstance().pushScene(new MenuForm(entries, new MenuForm.Choice() {
            public void chosen(int index) {
                if (index == 0) {
                    buildMenu();
                } else if (index == 1) {
                    state = 2;
                } else if (index == 2) {
                    stallMenu();
                } else if (index == 3) {
                    clerkMenu();
                } else if (index == 4) {
                    AppData.getInstance().saveGame();
                    AppData.getInstance().networkHandler.showText("\u4fdd\u5b58\u4e86\u3002");
                } else {
                    promotionMenu();
                }
            }
        }));
    }

    // The catalogue: the unlocked buildings in list order with their cost; the choice is placed.
    private void buildMenu() {
        final Vector ids = ShopState.getInstance().buildingIds;
        final ItemTemplate[] buildings = AppData.getInstance().buildings;
        String[] entries = new String[ids.size()];
        for (int i = 0; i < entries.length; i++) {
            ItemTemplate card = buildings[((Integer) ids.elementAt(i)).intValue()];
            entries[i] = priced(card.name, card.cost);
        }
        FrameLoop.getInstance().pushScene(new MenuForm(entries, new MenuForm.Choice() {
            public void chosen(int index) {
                selectedIndex = ((Integer) ids.elementAt(index)).intValue();
                runStart = null;
                state = 1;
            }
        }));
    }

    // "拉面店 500万元" for an entry of a catalogue.
    private static String priced(String name, int cost) {
        return name + " " + Message.formatMoney("\u4e07\u5143", cost);
    }

    // "1F 拉面店" for a tenant.
    private static String stallName(Stall stall) {
        int row = stall.tile.rowIndex;
        return (row >= 5 ? (row - 4) + "F " : "B" + (5 - row) + "F ") + stall.tile.card.name;
    }

    private void stallMenu() {
        final Vector stalls = ShopState.getInstance().stalls;
        String[] entries = new String[stalls.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = stallName((Stall) stalls.elementAt(i));
        }
        FrameLoop.getInstance().pushScene(new MenuForm(entries, new MenuForm.Choice() {
            public void chosen(int index) {
                slotMenu((Stall) stalls.elementAt(index));
            }
        }));
    }

    // The tenant's open slots: an empty one takes a service item, a filled one is switched on or
    // off; the tenant's stats follow the items switched on.
    private void slotMenu(final Stall stall) {
        final AppData appData = AppData.getInstance();
        String[] entries = new String[stall.slotCount];
        for (int i = 0; i < entries.length; i++) {
            int id = stall.slotTypes[i];
            entries[i] = (i + 1) + ". " + (id == -1 ? "-"
                    : appData.mapObjects[id].name + (stall.slotActive[i] ? " \u5f00" : " \u5173"));
        }
        FrameLoop.getInstance().pushScene(new MenuForm(entries, new MenuForm.Choice() {
            public void chosen(final int slot) {
                if (stall.slotTypes[slot] != -1) {
                    stall.slotActive[slot] = !stall.slotActive[slot];
                    refit(stall);
                    return;
                }
                final Vector<Integer> items = new Vector<Integer>();
                for (int i = 0; i < appData.mapObjects.length; i++) {
                    if (ShopState.getInstance().stockAvailable[i]) {
                        items.addElement(i);
                    }
                }
                String[] names = new String[items.size()];
                for (int i = 0; i < names.length; i++) {
                    battle.Product item = appData.mapObjects[items.elementAt(i)];
                    names[i] = priced(item.name, item.cost);
                }
                FrameLoop.getInstance().pushScene(new MenuForm(names, new MenuForm.Choice() {
                    public void chosen(int index) {
                        int id = items.elementAt(index);
                        if (pay(appData.mapObjects[id].cost)) {
                            stall.slotTypes[slot] = id;
                            stall.slotActive[slot] = true;
                            stall.occupancyMask |= 1 << slot;
                            refit(stall);
                        }
                    }
                }));
            }
        }));
    }

    private void refit(Stall stall) {
        stall.refresh();
        ShopState.getInstance().refreshStats();
        slotMenu(stall);
    }

    // The four floor bands of UnitManager.deployCard, then the clerks unlocked in clerk.txt.
    private void clerkMenu() {
        final AppData appData = AppData.getInstance();
        final ShopState shop = ShopState.getInstance();
        String[] bands = {"9F-12F", "5F-8F", "1F-4F", "B3F-B1F"};
        for (int i = 0; i < bands.length; i++) {
            bands[i] += shop.slotLevels[i] == -1 ? "" : " " + appData.events[shop.slotLevels[i]].title;
        }
        FrameLoop.getInstance().pushScene(new MenuForm(bands, new MenuForm.Choice() {
            public void chosen(final int band) {
                final Vector<ItemInfo> clerks = new Vector<ItemInfo>();
                for (int i = 0; i < appData.events.length; i++) {
                    if (shop.customerUnlocked[i]) {
                        clerks.addElement(appData.events[i]);
                    }
                }
                String[] names = new String[clerks.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = priced(clerks.elementAt(i).title, clerks.elementAt(i).cost);
                }
                FrameLoop.getInstance().pushScene(new MenuForm(names, new MenuForm.Choice() {
                    public void chosen(int index) {
                        UnitManager.getInstance().deployCard(band, clerks.elementAt(index));
                        for (int i = 0; i < shop.stalls.size(); i++) {
                            ((Stall) shop.stalls.elementAt(i)).refresh();
                        }
                        shop.refreshStats();
                    }
                }));
            }
        }));
    }

    // The five ads, switched on and off (charged each period by updateMood), then the promotions
    // of applyPromotion, which raise the sales meter at once.
    private void promotionMenu() {
        final ShopState shop = ShopState.getInstance();
        final int[] kinds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10};
        String[] entries = new String[ShopState.adNames.length + kinds.length];
        for (int i = 0; i < ShopState.adNames.length; i++) {
            entries[i] = ShopState.adNames[i] + (shop.adActive[i] ? " \u5f00" : " \u5173");
        }
        for (int i = 0; i < kinds.length; i++) {
            entries[ShopState.adNames.length + i] = "\u4fc3\u9500 " + (i + 1);
        }
        FrameLoop.getInstance().pushScene(new MenuForm(entries, new MenuForm.Choice() {
            public void chosen(int index) {
                if (index < ShopState.adNames.length) {
                    shop.adActive[index] = !shop.adActive[index];
                    AppData.getInstance().networkHandler.showText(ShopState.adDescriptions[index]);
                    promotionMenu();
                } else {
                    shop.applyPromotion(kinds[index - ShopState.adNames.length], 1);
                }
            }
        }));
    }

    // Back to front: sky, background, floors, vehicles and cells; the weather; the customers by
    // screen y; the cell overlays and flying vehicles through the effect queue in depth order;
    // popups and the promotion indicator; the cursor.
    private static void paintStore(Painter g) {
        MapGrid grid = MapGrid.getInstance();
        ShopState shop = ShopState.getInstance();
        grid.draw(g);
        grid.drawWeatherStrip(g);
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
