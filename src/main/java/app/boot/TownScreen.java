package app.boot;

import app.hotel.AppData;
import app.hotel.SaveData;

import java.util.Vector;

import ralrarex.android.ui.ImageResource;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.Viewport;
import ralrarex.android.ui.f_2;

// app.boot.TownScreen - Store screen (type 6): the view of the store under a 22 px HUD bar with
// the money and the date, the effects of the frame and the notices. Its statics carry the view
// state the map code reads.
// 店铺界面（类型 6）— 22 像素的信息栏（资金和日期）下方的店铺视图。
public final class TownScreen extends BaseForm {
    // Height of the HUD bar at the top.
    private static final int HUD_HEIGHT = 22;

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
        AppData.getInstance().bufferImage = ImageResource.create(scaledWidth(), scaledHeight());
        markDirty();
        return true;
    }

    @Override
    public boolean b() {
        super.b();
        AppData.getInstance().networkHandler.update();
        if (flashTimer > 0) {
            flashTimer--;
        }
        return true;
    }

    @Override
    public void a(Painter p) {
        super.a(p);
        AppData appData = AppData.getInstance();
        p.setColor(Painter.rgb(11, 180, 255));
        p.fillRect(0.0F, 0.0F, scaledWidth(), scaledHeight());
        appData.networkHandler.drawEffects(p);

        if (dirty) {
            SaveData save = appData.saveData;
            if (save != null) {
                moneyText = Message.formatMoney("\u4e07\u5143", save.totals[0]);
                dateText = save.values[1] + "\u5e74" + (save.values[2] + 1) + "\u6708";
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
}
