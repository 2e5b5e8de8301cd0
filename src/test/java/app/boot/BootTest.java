/*
 * Boots Main through the Launch helpers and checks what the boot leaves behind. The tests cover a
 * refused licence, a full load behind the check, a data update whose table row is too short, and
 * the loading card drawn on its own. After each test the activity is ended, so every test starts
 * its own run.
 */
package app.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.hotel.AppData;

import battle.NpcData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.pelratra.android.depart_ja.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.net.ServerClient;
import ralrarex.android.ui.ImageResource;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.ImagePack;
import ralrarex.android.util.BitFlags;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootTest {
    private ActivityController<Main> run;

    @After
    public void end() throws Exception {
        if (run != null) {
            Launch.end(run);
        }
    }

    @Test
    public void aNewInstallAsksForTheLicenceAndEndsOnTheRefusal() throws Exception {
        run = Launch.start(false);
        AlertDialog dialog = Launch.awaitDialog();
        // On a new install the refused check shows error 1 and its message, and leaves the server
        // result at -1.
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("错误 errcode : 1  "));
        assertEquals("认证失败。", shadowOf(dialog).getMessage().toString());
        assertEquals(-1, ServerClient.getResultCode());
        AppData appData = AppData.getInstance();
        assertTrue(appData.isLoaded());   // the stored system save
        assertTrue(appData.sysSave.values[0] >= 100);
        // The system save is already stored, and values[5] is left at 0 or below, so the next
        // start asks for the licence again.
        assertTrue(appData.sysSave.values[5] <= 0);   // the next start asks again
        dialog.dismiss();
        // Dismissing the dialog ends the activity.
        Launch.await(() -> run.get().isFinishing());
    }

    @Test
    public void behindTheCheckItLoadsEverythingAndHandsOverToTheStore() throws Exception {
        run = Launch.start(true);
        AppData a = Launch.awaitStore();
        for (Object loaded : new Object[] {a.fontPrimary, a.fontSecondary, a.fontTitle, a.fontSmall, a.fontLarge,
                a.fontMono, a.fontBold, a.dataStore.icons, a.buildings, a.mapObjects, a.rooms, a.areas, a.guests,
                a.npcs, a.items, a.events, a.tasks, a.menuItems, AppData.extraStrings, a.chatLines, a.eventScripts,
                a.shopNames}) {
            assertNotNull(loaded);
        }
        // A new system save holds 0 for every customer: each is raised to what its flags give.
        byte[] customers = a.sysSave.tables[2];
        assertEquals(a.npcs.length, customers.length);
        int raised = 0;
        for (int i = NpcData.startIndex; i < customers.length; i++) {
            int flags = a.npcs[i].flags;
            // Mask 2 gives 2, else mask 1 gives 1, else 0; flags of 3 give 2.
            assertEquals(BitFlags.isSet(flags, 2) ? 2 : BitFlags.isSet(flags, 1) ? 1 : 0, customers[i]);
            raised += customers[i];
        }
        // At least one customer must be raised, so the loop cannot pass over an all-zero table.
        assertTrue(raised > 0);
        assertTrue(a.isLoaded());   // read back from the store
        // After the full load the stored values[5] is 29.
        assertEquals(29, a.sysSave.values[5]);
        assertArrayEquals(customers, a.sysSave.tables[2]);
    }

    /**
     * Writes a zip holding the single given entry; it is nested here to build a package that holds
     * a data archive.
     */
    private static byte[] zip(String entry, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(data);
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void aShortTableRowFailsTheLoadWithCodeTwoAndKeepsTheCount() throws Exception {
        run = Launch.create(true);
        // A package laid over the app's assets, as an update of the data would be: its data archive
        // (asset 1/0.dat) holds one short row in tenant.txt.
        File apk = new File(run.get().getCacheDir(), "data.apk");
        // The inner archive's tenant.txt has one line with only two tab-separated fields.
        Files.write(apk.toPath(), zip("assets/1/0.dat", zip("tenant.txt", "0\t楼层\n".getBytes("UTF-8"))));
        AssetManager assets = run.get().getAssets();
        ApkAssets[] installed = assets.getApkAssets();
        ApkAssets[] updated = Arrays.copyOf(installed, installed.length + 1);
        updated[installed.length] = ApkAssets.loadFromPath(apk.getPath());
        // Adding the package after the installed ones makes its asset 1/0.dat the one that is
        // read.
        assets.setApkAssets(updated, true);
        try {
            run.setup();
            Launch.await(() -> FrameLoop.getInstance().currentScene() instanceof Message);
        } finally {
            // The installed assets are put back even when the setup fails, so later runs read the
            // app's own data.
            assets.setApkAssets(installed, true);
        }
        assertEquals("读取失败。", Launch.field(Message.class, "text").get(FrameLoop.getInstance().currentScene()));
        // The short row makes the load fail with error code 2, shown as a Message scene.
        assertEquals(2, Launch.field(BootForm.class, "errorCode").get(null));
        AppData appData = AppData.getInstance();
        assertTrue(appData.isLoaded());
        // Here values[5] is 30, compared with 29 after a full load.
        assertEquals(30, appData.sysSave.values[5]);
    }

    @Test
    public void theLoadingCardDrawsItsLabelAndBar() throws Exception {
        // Only builds the activity, so the assets can be read without a game thread.
        Robolectric.buildActivity(Main.class);   // the assets' context; no game thread
        BootForm boot = new BootForm();
        ImagePack card = new ImagePack();
        card.load(ralrarex.android.f.Assets.read("load.dat"));
        Launch.field(boot, "loadImages").set(boot, card);
        // Stage 2 with 31 of 31 steps done draws the card with a full bar.
        Launch.field(boot, "stage").set(boot, 2);
        Launch.field(boot, "progressTotal").set(boot, 31);
        Launch.field(boot, "progressDone").set(boot, 31);
        Bitmap screen = ImageResource.create(240, 400).getBitmap();
        boot.paint(new Painter(new Canvas(screen)));
        // The 240x240 card is centred: its top is at 80.
        assertEquals(Painter.rgb(11, 180, 255), screen.getPixel(2, 82));
        assertEquals(Painter.rgb(234, 63, 60), screen.getPixel(100, 80 + 129));
        assertEquals(Painter.rgb(64, 40, 50), screen.getPixel(58, 80 + 133));
        // Counts pixels of the label colour in a band across the card, from x 58 to 199 and from
        // 90 to 109 below the card's top.
        int label = 0;
        for (int x = 58; x < 200; x++) {
            for (int y = 80 + 90; y < 80 + 110; y++) {
                label += screen.getPixel(x, y) == Painter.rgb(240, 240, 240) ? 1 : 0;
            }
        }
        assertTrue(label > 0);
    }
}
