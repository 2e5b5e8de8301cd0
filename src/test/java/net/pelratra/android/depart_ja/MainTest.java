/*
 * Tests Main's start-up and its error path. It boots behind the licence check and waits until the
 * store is the bottom scene. Then it checks the localized texts, the screen background, the ad
 * banner and interstitial settings, and how the viewport offset follows the current screen. The
 * second test shows that a throwable from a scene's update ends in a dialog, an error log cut to
 * 1024 characters in the system save, and a finished activity.
 */
package net.pelratra.android.depart_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.boot.FrameLoop;
import app.boot.Launch;
import app.hotel.AppData;
import app.hotel.SaveData;

import com.kyview.AdViewLayout;
import com.kyview.AdViewTargeting;
import com.kyview.screen.interstitial.AdInstlManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.c.Scene;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.Viewport;
import ralrarex.android.util.Localizer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    private ActivityController<Main> run;

    @After
    public void end() throws Exception {
        Launch.end(run);
    }

    /**
     * awaitStore also asserts that message 0 names the store scene.
     */
    private AppData startBehindTheCheck() throws Exception {
        run = Launch.start(true);
        return Launch.awaitStore();
    }

    @Test
    public void itLoadsTheTextsShowsTheAdsAndWatchesTheScreen() throws Exception {
        AppData appData = startBehindTheCheck();
        assertTrue(Localizer.isLocalized());
        assertEquals("已经过了<0>年。", Localizer.localize("msg1"));
        assertEquals(Painter.rgb(7, 34, 66), Screen.getInstance().getBackground());

        ViewGroup content = run.get().findViewById(android.R.id.content);
        // The banner is the content view's last child, placed bottom-centre.
        AdViewLayout banner = (AdViewLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(AdViewTargeting.InstlSwitcher.CANCLOSED, AdViewTargeting.instlSwitcherMode);
        assertEquals(300, AdViewTargeting.adWidth);
        assertSame(run.get(), AdInstlManager.lastShown.context);

        Viewport viewport = Viewport.getInstance();
        // With values[3] at 2, no current screen gives offset 102 and the activity as current
        // screen gives 0.
        appData.sysSave.values[3] = 2;
        Main.setCurrentScreen(null);
        assertEquals(102, viewport.getOffsetY());
        Main.setCurrentScreen(run.get());
        assertEquals(0, viewport.getOffsetY());
        // A screen that stays in state 3 is dropped on the 21st loop pass.
        AtomicInteger passes = new AtomicInteger();
        // This screen reports state 3 on every pass. The loop drops it after 21 passes, and the
        // offset goes back to 102.
        Main.setCurrentScreen(() -> {
            passes.incrementAndGet();
            return 3;
        });
        Launch.await(() -> viewport.getOffsetY() == 102);
        assertEquals(21, passes.get());
    }

    @Test
    public void aThrowableOutOfAFrameIsLoggedStoredAndShown() throws Exception {
        AppData appData = startBehindTheCheck();
        // awaitStore does not wait for the game save, so one is made here if the store has not
        // made it yet.
        if (appData.saveData == null) {
            appData.saveData = new SaveData();
        }
        // 1500 characters already in slot 10 plus the new entry go past 1024. The log keeps its
        // last 1024 characters, so trailing x's remain just before the exception text.
        appData.sysSave.errorLog[10] = new String(new char[1500]).replace('\0', 'x');
        // update throws on the loop's next step. toString supplies the "Thrower" line that ends
        // the log.
        FrameLoop.getInstance().pushScene(new Scene(9) {
            @Override public boolean update() { throw new IllegalStateException("boom"); }
            @Override public String toString() { return "Thrower"; }
        });
        AlertDialog dialog = Launch.awaitDialog();
        assertEquals("错误", shadowOf(dialog).getTitle().toString());
        // The message is a fixed prefix followed by the exception's toString.
        assertEquals("②发生错误java.lang.IllegalStateException: boom", shadowOf(dialog).getMessage().toString());
        String log = appData.sysSave.errorLog[10];
        assertEquals(1024, log.length());
        assertTrue(log.contains("xjava.lang.IllegalStateException: boom:" + appData.dataStore + "\n"));
        assertTrue(log.endsWith("\nThrower\n"));
        assertTrue(appData.isLoaded());   // read back from the store
        assertEquals(log, appData.sysSave.errorLog[10]);
        // Dismissing the error dialog is what lets the activity finish.
        dialog.dismiss();
        Launch.await(() -> run.get().isFinishing());
    }
}
