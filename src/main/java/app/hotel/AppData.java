package app.hotel;

import app.boot.BaseForm;
import app.boot.BootForm;
import app.boot.Message;
import app.boot.TownScreen;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.UnitManager;

import battle.AreaData;
import battle.Effect;
import battle.EventData;
import battle.GameState;
import battle.GuestData;
import battle.ItemInfo;
import battle.ItemTemplate;
import battle.Notice;
import battle.NpcData;
import battle.Product;
import battle.ShopState;
import battle.StatusFlags;
import battle.Tile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

import ralrarex.android.net.ResourceLoader;
import ralrarex.android.net.ServerClient;
import ralrarex.android.ui.ImageResource;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Region;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.ImagePack;
import ralrarex.android.util.StreamUtil;

// app.hotel.AppData - Game data singleton: the loaded tables and image sets, the saves and the
// services the game code shares (messages, money, events, drawing helpers).
// 游戏数据单例 — 已加载的数据表和图片集、存档，以及游戏代码共用的服务。
public final class AppData {
    private static AppData instance = null;

    // Money (万元) a new game starts with.
    private static final int NEW_GAME_MONEY = 3000;

    // Hint texts of the boot stages; every stage uses entry 0.
    public static String[] labelTexts = {""};

    // Pack bytes cached by pack and entry: menuLabels[1][8] is pack 1 entry 8, the fontBold set.
    public static byte[][][] menuLabels = new byte[2][9][];

    // Regions of fontBold counted from the left (headerIds) and from the right (footerIds).
    public static int[] headerIds = {0};
    public static int[] footerIds = {1};

    // talk.txt.
    public static String[] extraStrings;

    // Path searches run so far, the passes of the last one and its time in milliseconds.
    public static int gameFlag;
    public static int pendingEvent;
    public static long lastTimestamp;

    // 0 hides the popups.
    public static int gameSpeed = 1;

    // The boot screen, first on the loop, and the store screen it hands over to.
    public BaseForm gameState;
    public TownScreen dataStore;

    // Image sets from pack 1 (entries 1..6) and fontBold from menuLabels[1][8].
    public ImagePack fontPrimary;
    public ImagePack fontSecondary;
    public ImagePack fontTitle;
    public ImagePack fontSmall;
    public ImagePack fontLarge;
    public ImagePack fontMono;
    public ImagePack fontBold;

    // Data tables of the archive in pack 1 entry 0.
    public Tile[] rooms;
    public ItemTemplate[] buildings;
    public Product[] mapObjects;
    public AreaData[] areas;
    public GuestData[] guests;
    public NpcData[] npcs;
    public Notice[] items;
    public ItemInfo[] events;
    public Effect[] tasks;
    public EventData[] eventScripts;
    public String[] menuItems;
    public String[] scratchStrings;
    public String[] chatLines;
    public String[] shopNames;
    public int[] scratchInts;

    public NetworkHandler networkHandler;

    // Off-screen buffer the store draws into (TownScreen creates it).
    public ImageResource bufferImage;

    // null before a game is started or loaded.
    public SaveData saveData;
    public SysSave sysSave;

    // Scene/BGM mode last asked for by checkScene.
    private int sceneMode;

    private AppData() {
        this.networkHandler = new NetworkHandler();
        this.gameState = new BootForm();
        this.dataStore = new TownScreen();
    }

    public static AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    // The version-data request; the answer's second line is the version number.
    public static byte[] buildRequestBody(String a, String b) throws IOException {
        return ServerClient.request("http://localhost/regist.php?id=" + "NULLGWDOCOMO",
                ("a=" + a + "&b=" + b).getBytes(), false);
    }

    // Text of the last failed request.
    public static String getNetworkMessage() {
        return ServerClient.getResultMessage();
    }

    // Returns the rows re-indexed so that element i is the row whose id is i (mode 0: typeId,
    // mode 1: EventData.id). Ids no row has stay null. The array has the rows' element type.
    public static Object[] prepareArray(Object[] rows, int mode) {
        int size = 0;
        for (int i = 0; i < rows.length; i++) {
            size = Math.max(size, rowId(rows[i], mode) + 1);
        }
        Object[] indexed = (Object[]) Array.newInstance(rows.getClass().getComponentType(), size);
        for (int i = 0; i < rows.length; i++) {
            indexed[rowId(rows[i], mode)] = rows[i];
        }
        return indexed;
    }

    private static int rowId(Object row, int mode) {
        if (mode == 1) {
            return ((EventData) row).id;
        }
        return ((StatusFlags) row).typeId;
    }

    public static int minInt(int a, int b) {
        return Math.min(a, b);
    }

    public static int maxInt(int a, int b) {
        return Math.max(a, b);
    }

    // True when the rectangle with corners (x1,y1) and (x2,y2) overlaps 0..width x 0..height.
    public static boolean inRange(int x1, int y1, int x2, int y2, int width, int height) {
        return x1 < width && y1 < height && x2 > 0 && y2 > 0;
    }

    // Cell `frame` of a region strip over img, top-left at (x,y).
    public static void drawGlyph(Painter p, int x, int y, ImageResource img, Region region, int frame) {
        region.draw(p, x, y, img, frame);
    }

    // Frame `frame` of a sprite whose parts all come from img.
    public static void drawSpriteFrame(Painter p, int x, int y, Sprite sprite, ImageResource img, int frame) {
        sprite.draw(p, x, y, new ImageResource[]{img}, frame);
    }

    // Fills the pack cache and reads the system save of store 0 entry 0. False when the entry is
    // missing or does not read back; then the caller creates a new one.
    public boolean isLoaded() {
        try {
            menuLabels[1][8] = ResourceLoader.load(1, 8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ResourceLoader store = ResourceLoader.getPack(0);
        if (!store.exists(0)) {
            return false;
        }
        try {
            this.sysSave = readSysSave(new ByteArrayInputStream(store.read(0)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void createSysSave() {
        this.sysSave = new SysSave();
    }

    // A new game: year 0, January, period 0 with NEW_GAME_MONEY, the first store name of
    // evtmsgs.txt, fresh tables, the default store (placeRoom lays the floors from
    // buildings[TownScreen.selectedIndex], so it points at the last floor template)
    // and the camera bounds of the default lot.
    public void newGame() {
        this.saveData = new SaveData();
        this.saveData.names[0] = this.shopNames[0];
        this.saveData.totals[0] = NEW_GAME_MONEY;
        // The camera first: MapGrid takes its bounds from the view statics the camera sets up.
        MapCamera camera = MapCamera.instance();
        // reset appends the event ids, and the layout adds the stalls.
        ShopState shop = ShopState.getInstance();
        shop.stalls.removeAllElements();
        shop.buildingIds.removeAllElements();
        shop.reset();
        GameState.getInstance().reset();
        for (int i = 0; i < this.buildings.length; i++) {
            if (this.buildings[i].kind == 1) {
                TownScreen.selectedIndex = i;
            }
        }
        MapGrid grid = MapGrid.getInstance();
        grid.buildDefaultLayout();
        grid.buildInitialFloors();
        camera.layoutBounds();
        TownScreen.markDirty();
    }

    // Writes the system save to store 0 entry 0.
    public void persistSysSave() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeSysSave(out, this.sysSave);
            ResourceLoader.getPack(0).write(0, out.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Layout: values, settings, then each blob and table as a length and its bytes, then the
    // error log strings.
    private static void writeSysSave(ByteArrayOutputStream out, SysSave save) throws IOException {
        writeInts(out, save.values);
        writeInts(out, save.settings);
        writeBlocks(out, save.blobs);
        writeBlocks(out, save.tables);
        writeStrings(out, save.errorLog);
    }

    private static SysSave readSysSave(InputStream in) throws IOException {
        SysSave save = new SysSave();
        readInts(in, save.values);
        readInts(in, save.settings);
        readBlocks(in, save.blobs);
        readBlocks(in, save.tables);
        readStrings(in, save.errorLog);
        return save;
    }

    // Each block as its length and its bytes.
    private static void writeBlocks(ByteArrayOutputStream out, byte[][] blocks) throws IOException {
        for (int i = 0; i < blocks.length; i++) {
            StreamUtil.writeInt(out, blocks[i].length);
            StreamUtil.writeBytes(out, blocks[i]);
        }
    }

    private static void readBlocks(InputStream in, byte[][] blocks) throws IOException {
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new byte[StreamUtil.readInt(in)];
            for (int k = 0; k < blocks[i].length; k++) {
                blocks[i][k] = StreamUtil.readByte(in);
            }
        }
    }

    private static void writeInts(ByteArrayOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            StreamUtil.writeInt(out, values[i]);
        }
    }

    // Fills values from the stream.
    private static void readInts(InputStream in, int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = StreamUtil.readInt(in);
        }
    }

    private static void writeStrings(ByteArrayOutputStream out, String[] texts) throws IOException {
        for (int i = 0; i < texts.length; i++) {
            StreamUtil.writeString(out, texts[i]);
        }
    }

    private static void readStrings(InputStream in, String[] texts) {
        for (int i = 0; i < texts.length; i++) {
            texts[i] = StreamUtil.readString(in);
        }
    }

    // Writes the game save to store 0 entry 1: saveData, then the store's parts in the order
    // loadGame reads them back.
    public void saveGame() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeSaveData(out, this.saveData);
            ShopState.getInstance().save(out);
            MapGrid.getInstance().save(out);
            UnitManager.getInstance().saveState(out);
            LaneTrack.getInstance().writeState(out);
            GameState.getInstance().save(out);
            MapCamera.writeState(out);
            ResourceLoader.getPack(0).write(1, out.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Reads the game save of store 0 entry 1 in saveGame's order. False when there is none: the
    // entry is missing or still all zero, as BootForm allocates it.
    public boolean loadGame() {
        byte[] data;
        try {
            ResourceLoader store = ResourceLoader.getPack(0);
            if (!store.exists(1)) {
                return false;
            }
            data = store.read(1);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (isBlank(data)) {
            return false;
        }
        InputStream in = new ByteArrayInputStream(data);
        this.saveData = readSaveData(in);
        // ShopState.load appends the event ids, and MapGrid.load adds the stalls again.
        ShopState shop = ShopState.getInstance();
        shop.stalls.removeAllElements();
        shop.buildingIds.removeAllElements();
        shop.load(in);
        MapGrid.getInstance().load(in);
        // ShopState.load summed the stats before MapGrid.load brought the stalls back.
        shop.refreshStats();
        UnitManager.getInstance().loadState(in);
        LaneTrack.getInstance().readState(in);
        GameState.getInstance().load(in);
        MapCamera.readState(in);
        TownScreen.markDirty();
        return true;
    }

    // Layout: values, names, flags, totals.
    private static void writeSaveData(ByteArrayOutputStream out, SaveData save) throws IOException {
        writeInts(out, save.values);
        writeStrings(out, save.names);
        writeInts(out, save.flags);
        writeInts(out, save.totals);
    }

    private static SaveData readSaveData(InputStream in) {
        SaveData save = new SaveData();
        readInts(in, save.values);
        readStrings(in, save.names);
        readInts(in, save.flags);
        readInts(in, save.totals);
        return save;
    }

    // True when every byte is 0.
    private static boolean isBlank(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                return false;
            }
        }
        return true;
    }

    // Debug log line.
    public void logError(String text) {
        System.err.println(text);
    }

    // totals[0] is the money; the HUD shows the new amount.
    public void addMoney(int amount) {
        this.saveData.totals[0] += amount;
        TownScreen.markDirty();
    }

    public void subtractMoney(int amount) {
        this.saveData.totals[0] -= amount;
        TownScreen.markDirty();
    }

    // Shows the event's message; args are the tab-separated fields for its <0>, <1>, ...
    public void runEvent(int id, String args) {
        this.networkHandler.post(Message.create(id, args));
    }

    // Adds the script's message to the chain, shown when the chain's earlier messages close.
    public void queueScript(int id, String args, Message chain) {
        chain.add(Message.create(id, args));
    }

    // Remembers the scene/BGM mode (2/3 by mood, 3 after a frenzy, 4 during one).
    public void checkScene(int mode) {
        this.sceneMode = mode;
    }

    // prefix + number + suffix as text at (x,y) with the given anchor.
    public void drawLabel(Painter p, int font, String prefix, int number, String suffix, int x, int y,
            int flags, int anchor) {
        p.drawString(prefix + number + suffix, x, y, anchor);
    }
}
