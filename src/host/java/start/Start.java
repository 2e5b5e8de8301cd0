package start;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.hotel.AppData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.pelratra.android.depart_ja.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ralrarex.android.ui.Screen;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: Robolectric stands in for the device. It builds Main's activity, lets IApplication run
 * the game loop on its own thread, feeds the input it is given at frame numbers (one frame = FrameLoop's 47 ms),
 * and writes PNGs of the game view and the log.
 *
 * Arguments (README, "Start"): frames=N, shot=F[,F...], key=F:MASK[:HOLD], touch=F:X,Y[:HOLD] (logical 240-wide
 * coordinates), drag=F:X,Y:X2,Y2[:FRAMES], behind-check (the system save a passed licence check leaves),
 * keep=DIR (the app's storage store0/ is taken from DIR and written back to it), out=DIR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final int FRAME_MS = 47;
    public static void main(String[] argv) {
        // Maven hands the whole start.args property over as one argument. The test runs in Robolectric's own
        // class loader, so the arguments reach it as a system property.
        System.setProperty("start.args", String.join(" ", argv).trim());
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        int frames = 300;
        boolean behindCheck = false;
        File out = new File("target/start");
        File keep = null;
        List<Integer> shots = new ArrayList<>();
        // {frame, kind 0 key / 1 touch, mask or x, y, hold, x at the lift, y at the lift}
        List<int[]> inputs = new ArrayList<>();
        for (String arg : System.getProperty("start.args", "").split("\\s+")) {
            String[] kv = arg.split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            if (kv[0].equals("frames")) {
                frames = Integer.parseInt(v);
            } else if (kv[0].equals("shot")) {
                for (String f : v.split(",")) {
                    shots.add(Integer.parseInt(f));
                }
            } else if (kv[0].equals("key")) {
                String[] p = v.split(":");
                inputs.add(new int[]{Integer.parseInt(p[0]), 0, Integer.parseInt(p[1]), 0,
                        p.length > 2 ? Integer.parseInt(p[2]) : 2});
            } else if (kv[0].equals("touch") || kv[0].equals("drag")) {
                // A touch lifts where it went down; a drag names where it lifts before its frames.
                boolean drag = kv[0].equals("drag");
                String[] p = v.split(":");
                String[] xy = p[1].split(",");
                String[] lift = p[drag ? 2 : 1].split(",");
                int hold = drag ? 3 : 2;
                inputs.add(new int[]{Integer.parseInt(p[0]), 1, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]),
                        p.length > hold ? Integer.parseInt(p[hold]) : drag ? 5 : 2,
                        Integer.parseInt(lift[0]), Integer.parseInt(lift[1])});
            } else if (kv[0].equals("behind-check")) {
                behindCheck = true;
            } else if (kv[0].equals("keep")) {
                keep = new File(v);
            } else if (kv[0].equals("out")) {
                out = new File(v);
            }
        }
        if (shots.isEmpty()) {
            shots.add(frames);
        }
        out.mkdirs();

        ShadowLog.stream = System.out;
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        // The app's storage folder of the store (ResourceLoader's pack 0).
        File store = new File(controller.get().getFilesDir(), "store0");
        if (keep != null) {
            copyFiles(keep, store);
        }
        if (behindCheck) {
            // The system save that a passed licence check leaves: the version request is not due (values[5] > 0).
            AppData appData = AppData.getInstance();
            if (!appData.isLoaded()) {
                appData.createSysSave();
            }
            appData.sysSave.values[5] = 30;
            appData.persistSysSave();
        }
        controller.setup();
        View view = Screen.getInstance().getView();
        // Screen shows its logical picture scaled to fit the view, centred across it.
        float scale = Math.min(view.getWidth() / (float) Screen.getInstance().getWidth(),
                view.getHeight() / (float) Screen.getInstance().getHeight());
        float left = (view.getWidth() - Screen.getInstance().getWidth() * scale) / 2;
        log("start: view " + view.getWidth() + "x" + view.getHeight());

        long start = SystemClock.uptimeMillis();
        AlertDialog shownDialog = null;
        for (int frame = 0; frame <= frames; frame++) {
            long due = System.currentTimeMillis();
            for (int[] in : inputs) {
                if (in[1] == 0 && frame == in[0]) {
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode(in[2])));
                    log("frame " + frame + ": key down " + in[2]);
                } else if (in[1] == 0 && frame == in[0] + in[4]) {
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode(in[2])));
                } else if (in[1] == 1 && frame >= in[0] && frame <= in[0] + in[4]) {
                    int action = frame == in[0] ? MotionEvent.ACTION_DOWN
                            : frame == in[0] + in[4] ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    long now = SystemClock.uptimeMillis();
                    // A drag moves in even steps from its start to where it lifts.
                    int x = in[2] + (in[5] - in[2]) * (frame - in[0]) / in[4];
                    int y = in[3] + (in[6] - in[3]) * (frame - in[0]) / in[4];
                    view.dispatchTouchEvent(MotionEvent.obtain(start, now, action, left + x * scale, y * scale, 0));
                    if (frame == in[0]) {
                        log("frame " + frame + ": touch " + in[2] + "," + in[3]
                                + (in[5] != in[2] || in[6] != in[3] ? " to " + in[5] + "," + in[6] : ""));
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = (AlertDialog) dialog;
                log("frame " + frame + ": dialog \"" + shadowOf(shownDialog).getTitle() + "\": "
                        + shadowOf(shownDialog).getMessage());
            }
            if (shots.contains(frame)) {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                File png = new File(out, "frame-" + frame + ".png");
                try (FileOutputStream o = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                log("frame " + frame + ": wrote " + png);
            }
            if (controller.get().isFinishing()) {
                log("frame " + frame + ": the program ended");
                break;
            }
            long rest = FRAME_MS - (System.currentTimeMillis() - due);
            if (rest > 0) {
                Thread.sleep(rest);
            }
        }
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.get().stopMainLoop();
        if (keep != null) {
            copyFiles(store, keep);
        }
    }

    // Copies the files of the folder from (if any) into the folder to, made when missing.
    private static void copyFiles(File from, File to) throws Exception {
        File[] files = from.listFiles();
        to.mkdirs();
        for (File f : files == null ? new File[0] : files) {
            java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // The key masks of Screen, as the device keys that give them.
    private static int keyCode(int mask) {
        switch (mask) {
            case 65536: return KeyEvent.KEYCODE_DPAD_LEFT;
            case 131072: return KeyEvent.KEYCODE_DPAD_UP;
            case 262144: return KeyEvent.KEYCODE_DPAD_RIGHT;
            case 524288: return KeyEvent.KEYCODE_DPAD_DOWN;
            case 1048576: return KeyEvent.KEYCODE_DPAD_CENTER;
            case 2048: return KeyEvent.KEYCODE_POUND;
            case 1024: return KeyEvent.KEYCODE_STAR;
            case 4194304: return KeyEvent.KEYCODE_SOFT_LEFT;
            case 8388608: return KeyEvent.KEYCODE_SOFT_RIGHT;
            default: return KeyEvent.KEYCODE_0 + Integer.numberOfTrailingZeros(mask);
        }
    }

    private static void log(String line) {
        System.out.println(line);
    }
}
