package app.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import app.hotel.AppData;
import app.hotel.NetworkHandler;
import app.map.Human;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.MathUtil;
import app.map.PipeGrid;
import app.map.UnitManager;

import battle.GameState;
import battle.ShopState;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import net.pelratra.android.depart_ja.Main;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ralrarex.android.util.Localizer;

/** Starts Main as the device does (game thread and all) with fresh singletons, and waits on it. */
public final class Launch {
    // The sandbox keeps statics from test class to test class; the program starts with none of these.
    private static void fresh() throws Exception {
        dropStore();
        set(AppData.class, "instance", null);
        set(FrameLoop.class, "instance", null);
        set(BootForm.class, "errorCode", 0);
        set(Localizer.class, "table", new HashMap<String, String>());
        set(Localizer.class, "localized", false);
    }

    /** Drops the store's singletons, as a restart does; AppData and its tables stay. */
    public static void dropStore() throws Exception {
        for (Class<?> c : new Class<?>[] {MapCamera.class, MapGrid.class, LaneTrack.class, PipeGrid.class,
                UnitManager.class, ShopState.class, GameState.class}) {
            set(c, "instance", null);
        }
    }

    public static ActivityController<Main> start(boolean behindCheck) throws Exception {
        return create(behindCheck).setup();
    }

    // The activity made (its storage and assets are reachable) but not yet started.
    public static ActivityController<Main> create(boolean behindCheck) throws Exception {
        fresh();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        if (behindCheck) {
            // The system save a passed licence check leaves, as the start command's behind-check.
            AppData appData = AppData.getInstance();
            appData.createSysSave();
            appData.sysSave.values[5] = 30;
            appData.persistSysSave();
        }
        return controller;
    }

    // Runs the UI thread's queue until cond holds, for up to ~20 s.
    public static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i > 2000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // Until the boot has handed over to the store, which is then the bottom scene (a message of the
    // store's may be over it).
    public static AppData awaitStore() throws InterruptedException {
        FrameLoop loop = FrameLoop.getInstance();
        await(() -> loop.currentScene() != null && loop.currentScene().getId() != 0);
        AppData appData = AppData.getInstance();
        assertEquals(String.valueOf(appData.dataStore), loop.getMessage(0));
        return appData;
    }

    public static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Until the store's entry has made the game; then the program is stopped, and the test drives
    // the store's frames itself.
    public static AppData awaitGame(ActivityController<Main> controller) throws Exception {
        await(() -> AppData.getInstance().saveData != null);
        stop(controller);
        return AppData.getInstance();
    }

    // Stops the loop and closes what it shows until the program has ended; leaves no singletons.
    public static void end(ActivityController<Main> controller) throws Exception {
        stop(controller);
        fresh();
    }

    private static void stop(ActivityController<Main> controller) throws Exception {
        controller.get().stopMainLoop();
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return controller.get().isFinishing();
        });
    }

    // Puts the store screen on the loop with a fixed random draw and no unit in play.
    public static TownScreen enterStore(AppData appData) throws Exception {
        field(MathUtil.class, "rng").set(null, new Random(7));
        for (Human h : UnitManager.getInstance().units) {
            h.alive = 0;
        }
        FrameLoop.getInstance().setGameState(appData.dataStore);
        return appData.dataStore;
    }

    // Texts of the messages (and their chains) over the store and waiting in the queue, each
    // followed by "|"; all are removed.
    public static String messages(AppData appData) throws Exception {
        Vector<Object> all = new Vector<Object>();
        FrameLoop loop = FrameLoop.getInstance();
        while (loop.currentScene() != appData.dataStore) {
            all.add(loop.currentScene());
            loop.popScene();
        }
        Vector<?> queued = (Vector<?>) field(NetworkHandler.class, "messages").get(appData.networkHandler);
        all.addAll(queued);
        queued.clear();
        StringBuilder text = new StringBuilder();
        for (Object m : all) {
            for (Object part = m; part != null; part = field(Message.class, "next").get(part)) {
                text.append(field(Message.class, "text").get(part)).append('|');
            }
        }
        return text.toString();
    }

    // A private field of a class (static) or of an object.
    public static Field field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        field(owner, name).set(null, value);
    }
}
