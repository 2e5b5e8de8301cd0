/*
 * Checks store pack 0 on a bare activity. allocate appends zero-filled entries in order, write
 * replaces an entry's bytes, and load reads them back. A fresh handle allocating again leaves
 * existing entries as they were.
 */
package ralrarex.android.net;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.core.GameLoop;
import ralrarex.android.ui.IApplication;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    /** An activity whose game thread ends at once. */
    public static class App extends IApplication {
        /**
         * All three overrides do nothing, so setup returns with no game thread running.
         */
        @Override protected void runMainLoop() {}
        @Override public void stopMainLoop() {}
        @Override public GameLoop getGameLoop() { return null; }
    }

    @Test
    public void storeZeroAllocateWriteRead() throws Exception {
        // Setting up the activity first makes its storage reachable before the store is opened.
        Robolectric.buildActivity(App.class).setup();
        ResourceLoader store = ResourceLoader.getPack(0);
        store.allocate(3);
        store.allocate(5);
        assertArrayEquals(new byte[3], store.read(0));
        assertEquals(5, store.read(1).length);
        assertFalse(store.exists(2));
        store.write(1, new byte[] {7, 8});
        assertArrayEquals(new byte[] {7, 8}, ResourceLoader.load(0, 1));
        // A new handle starts again at entry 0 and leaves the existing file as it is.
        ResourceLoader.getPack(0).allocate(9);
        assertEquals(3, store.read(0).length);
    }
}
