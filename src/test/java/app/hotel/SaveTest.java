/*
 * Tests that the game survives a restart through the app's store. Each test boots Main behind the
 * licence check and takes over the state once the game exists. One test sends a built-up store
 * through saveGame, a simulated restart and loadGame. The other crosses into year 16 and checks
 * what is merged into the system save, and that it happens once. restart drops the store's
 * singletons and both saves in memory but keeps AppData, and stored reads the raw bytes of entries
 * in store pack 0.
 */
package app.hotel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.boot.BaseForm;
import app.boot.FrameLoop;
import app.boot.Launch;
import app.boot.Message;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.UnitManager;

import battle.BattleSlot;
import battle.GameState;
import battle.ItemTemplate;
import battle.ShopState;

import java.lang.reflect.Field;

import net.pelratra.android.depart_ja.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.net.ResourceLoader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
    private ActivityController<Main> run;

    // Main behind the licence check until the store's entry has made the game; then the test owns
    // the game's state.
    private AppData start() throws Exception {
        run = Launch.start(true);
        return Launch.awaitGame(run);
    }

    @After
    public void end() throws Exception {
        Launch.end(run);
    }

    // What a restart drops: the store's singletons and the saves in memory.
    private static void restart(AppData appData) throws Exception {
        Launch.dropStore();
        appData.saveData = null;
        appData.sysSave = null;
        assertTrue(appData.isLoaded());
    }

    private static byte[] stored(int entry) throws Exception {
        // Entry 1 holds the game save written by saveGame. The year-16 test reads entry 0 after
        // the merge.
        return ResourceLoader.getPack(0).read(entry);
    }

    // Places the template over its footprint as MapGrid does; a built one finishes its countdown.
    private static BattleSlot place(int type, int col, int row, boolean built) {
        ItemTemplate card = AppData.getInstance().buildings[type];
        BattleSlot[][] cells = MapGrid.getInstance().cells;
        // Only the top row of the footprint is assigned here. Every cell across the width gets the
        // same origin col, row and the full width and height.
        for (int x = 0; x < card.width; x++) {
            cells[row][col + x].assignCard(card, col, row, card.width, card.height);
        }
        if (built) {
            // Setting countdown to 1 and ticking once ends the build on that tick.
            cells[row][col].countdown = 1;
            cells[row][col].tick();
        }
        return cells[row][col];
    }

    @Test
    public void roundTripGivesBackTheStore() throws Exception {
        AppData appData = start();
        // One built template and one that is still building, so both states go through the save.
        BattleSlot tenant = place(12, 14, 7, true);
        place(13, 16, 7, false);
        tenant.stall.level = 2;
        tenant.stall.incomeByDay[0][3] = 4321;
        // Moves the clock forward by 4 × 10800 ticks, so the saved date differs from the start.
        ShopState.getInstance().advanceTime(4 * 10800);
        appData.addMoney(777);
        UnitManager.getInstance().units[5].alive = 1;
        LaneTrack.getInstance().spawn(3, 5);
        GameState.getInstance().resetToWait();
        GameState.getInstance().ranks[1] = 2;
        MapCamera.cameraPos.set(120.0F, -40.0F, 3.0F);
        appData.saveGame();
        // The bytes are kept for the byte-for-byte check at the end. The date is cloned because
        // loadGame sets up saveData again.
        byte[] saved = stored(1);
        int[] date = appData.saveData.values.clone();
        int money = appData.saveData.totals[0];

        // loadGame must now rebuild every dropped singleton from entry 1 alone.
        restart(appData);
        assertTrue(appData.loadGame());
        assertArrayEquals(date, appData.saveData.values);
        assertEquals(money, appData.saveData.totals[0]);
        BattleSlot loaded = MapGrid.getInstance().cells[7][14];
        assertEquals(2, loaded.stall.level);
        assertEquals(4321, loaded.stall.incomeByDay[0][3]);
        assertEquals(1, UnitManager.getInstance().units[5].alive);
        assertEquals(120.0F, MapCamera.cameraPos.x, 0.0F);
        // The loaded cell's stall is the same object as the one in the shop's list, so loading
        // links the two again.
        assertTrue(ShopState.getInstance().stalls.contains(loaded.stall));
        // Saving again writes what was read, field for field.
        appData.saveGame();
        assertArrayEquals(saved, stored(1));
    }

    @Test
    public void year16MergesTheUnlocksOnce() throws Exception {
        AppData appData = start();
        ShopState shop = ShopState.getInstance();
        // A fresh NetworkHandler and a bare BaseForm on the loop make the year-end message the
        // only one above it.
        appData.networkHandler = new NetworkHandler();
        FrameLoop.getInstance().setGameState(new BaseForm(6) { });
        int building = 0;
        // Finds the first building template with kind 0 and listMode 1.
        while (appData.buildings[building].kind != 0 || appData.buildings[building].listMode != 1) {
            building++;
        }
        shop.itemEnabled[building] = true;
        shop.adFlagsA[2] = true;
        // Year 15, month 2, and the clock at 3 and 10799, so advanceTime(1) crosses into the next
        // year.
        appData.saveData.values[1] = 15;
        appData.saveData.values[2] = 2;
        appData.saveData.values[3] = 3;
        appData.saveData.values[4] = 10799;
        shop.advanceTime(1);
        assertEquals("Message:1", FrameLoop.getInstance().getMessage(1));
        Field text = Launch.field(Message.class, "text");
        assertTrue(((String) text.get(FrameLoop.getInstance().currentScene())).contains("15"));
        // values[11] set to 1 records that the merge has been done.
        assertEquals(1, appData.sysSave.values[11]);
        restart(appData);
        // After the restart, the system save holds the enabled building and ad flag 2 as 1 in its
        // blobs.
        assertEquals(1, appData.sysSave.blobs[0][building]);
        assertEquals(1, appData.sysSave.blobs[1][2]);
        // A second pass over the same date stores nothing.
        ResourceLoader.getPack(0).write(0, new byte[0]);
        appData.saveData = new SaveData();
        appData.saveData.values[1] = 15;
        appData.saveData.values[2] = 2;
        appData.saveData.values[3] = 3;
        appData.saveData.values[4] = 10799;
        shop.advanceTime(1);
        assertEquals(0, stored(0).length);
    }
}
