/*
 * Runs the app's frame loop: at start it loads tab-separated soft-key and UI text tables from a
 * resource archive, then steps the loop while work is pending. During the loop it watches a
 * current screen, and certain screen states start a countdown that ends in a viewport reset. A
 * throwable that escapes the loop is shown in an error dialog. When save data exists, it is also
 * added to a persisted error log that is capped in size. Creating the activity also adds an
 * interstitial ad and a banner ad at the bottom centre.
 */
package net.pelratra.android.depart_ja;

import app.boot.FrameLoop;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout.LayoutParams;

import com.kyview.AdViewLayout;
import com.kyview.AdViewTargeting;
import com.kyview.screen.interstitial.AdInstlManager;

import app.hotel.AppData;

import ralrarex.android.core.GameLoop;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtils;
import ralrarex.android.net.ResourceLoader;
import ralrarex.android.ui.AppScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.Viewport;

public class Main extends IApplication {

    /**
     * Screen whose state is watched while the main loop runs.
     */
    private static AppScreen currentScreen;

    // loop passes left once the screen reports state 3 or 0
    private static int retryCountdown;

    /**
     * Registers the activity itself as the watched screen, so the countdown starts at 20 with no
     * viewport offset.
     */
    public Main() {
        setCurrentScreen(this);
    }

    /**
     * Replaces the watched screen and restarts its countdown; passing null stops watching and
     * shifts the viewport down by a multiple of a saved value.
     */
    public static void setCurrentScreen(AppScreen screen) {
        AppData appData = AppData.getInstance();
        Viewport ui = Viewport.getInstance();

        currentScreen = screen;
        retryCountdown = 20;
        if (currentScreen == null) {
            // The vertical offset is sysSave.values[3] times 51, so a stored 2 gives an offset of
            // 102.
            ui.setOffset(0, appData.sysSave.values[3] * 51);
        } else {
            ui.setOffset(0, 0);
        }
    }

    @Override
    protected final void runMainLoop() {
        AppData appData = AppData.getInstance();
        Screen screen = Screen.getInstance();
        screen.setBackground(Painter.rgb(7, 34, 66));
        FrameLoop loop = FrameLoop.getInstance();
        String value;

        // The screen is attached and the game state is handed to the loop before any text is
        // loaded or any step runs.
        screen.attach(this);

        loop.setGameState(appData.gameState);

        ResourceArchive textResource = null;
        try {
            // Both text tables come from this one archive, and each of their lines is split on
            // tabs into one row.
            textResource = new ResourceArchive(ResourceLoader.open(1, 0));
            String[] lines = StringUtils.readLines(textResource, "softkey.txt");
            if (lines != null) {
                String[][] v = new String[lines.length][];
                for (int i = 0; i < v.length; i++) {
                    v[i] = StringUtils.split(lines[i], "\t", false);
                }
                Localizer.loadSoftkeys(v);
            }

            lines = StringUtils.readLines(textResource, "text.txt");
            if (lines != null) {
                String[][] v = new String[lines.length][];
                for (int i = 0; i < v.length; i++) {
                    v[i] = StringUtils.split(lines[i], "\t", false);
                }
                Localizer.loadText(v);
            }

        } catch (Exception e) {
            // unreadable text resources are skipped
        } finally {
            // Closing in finally releases the archive whether loading succeeded, found no file, or
            // threw.
            if (textResource != null) {
                textResource.close();
            }
        }

        try {
            // Steps until the loop reports nothing pending, and each pass also checks the watched
            // screen.
            while (loop.pendingCount() > 0) {
                loop.step();

                if (currentScreen != null
                        && (currentScreen.getState() == 3 || currentScreen.getState() == 0)) {
                    // The post-decrement means that from 20 the reset comes on the 21st qualifying
                    // pass, which need not be consecutive. Only the check that reads 0 succeeds,
                    // and after the reset currentScreen is null, so the check stops.
                    if (retryCountdown-- <= 0) {
                        setCurrentScreen(null);
                    }
                }
            }

        } catch (Throwable thr) {
            // Without save data the failure is only shown and optionally logged, and nothing is
            // persisted.
            if (appData.saveData == null) {
                MessageDialog dialog = new MessageDialog(0, "错误");
                dialog.setMessage("\u2460发生错误" + thr.toString());
                dialog.show();

                // The error is logged only when bit 0x800 of the screen flags is set.
                if ((screen.getFlags() & 0x800) != 0) {
                    appData.logError("ERR[" + thr.toString() + "]");
                }
            } else {
                // Gathers each pending loop message, one per line, to store alongside the
                // throwable text.
                value = "";
                for (int i = 0; i < loop.pendingCount(); i++) {
                    value += loop.getMessage(i) + "\n";
                }
                appData.sysSave.errorLog[10] += thr.toString() + ":" + value;

                // keep only the last 1024 characters of the error log
                if (appData.sysSave.errorLog[10].length() > 1024) {
                    // A 1100-character log keeps the substring from index 76, which is its last
                    // 1024 characters.
                    appData.sysSave.errorLog[10] = appData.sysSave.errorLog[10].substring(appData.sysSave.errorLog[10].length() - 1024);
                }

                try {
                    // Persist failures are ignored, so the error dialog still appears.
                    appData.persistSysSave();
                } catch (Exception e) {
                }

                MessageDialog dialog = new MessageDialog(0, "错误");
                dialog.setMessage("\u2461发生错误" + thr.toString());
                dialog.show();

                if ((screen.getFlags() & 0x800) != 0) {
                    appData.logError("ERR[" + thr.toString() + "]");
                }
            }
        }

        // Runs after the loop ends normally or after a caught failure.
        afterMainLoop();
    }

    @Override
    public final void stopMainLoop() {
        FrameLoop.getInstance().stop();
    }

    @Override
    public final GameLoop getGameLoop() {
        return FrameLoop.getInstance();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ads are added after super.onCreate, the interstitial first and then the banner.
        super.onCreate(savedInstanceState);
        addInstlView();
        addKyView();
    }

    public void addInstlView() {
        String AdView_PID = "YOUR_ADVIEW_SDK_KEY";
        // The interstitial is made closable and sized 300 by 250 before the manager requests and
        // shows it.
        AdViewTargeting.setInstlSwitcherMode(AdViewTargeting.InstlSwitcher.CANCLOSED);
        AdViewTargeting.setAdWidthHeight(300, 250);
        AdInstlManager adInstlManager = new AdInstlManager(this, AdView_PID);
        adInstlManager.requestAndshow();
    }

    public void addKyView() {
        String AdView_PID = "YOUR_ADVIEW_SDK_KEY";
        AdViewLayout adView = new AdViewLayout(this, AdView_PID);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The banner wraps its content and is placed at the bottom centre, added on top of the
        // existing content view.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        addContentView(adView, layoutParams);
    }
}
