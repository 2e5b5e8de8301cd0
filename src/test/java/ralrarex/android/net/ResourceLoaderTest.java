package ralrarex.android.net;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    @Test
    public void storeZeroAllocateWriteRead() throws Exception {
        Robolectric.buildActivity(ServerClientTest.App.class).setup();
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
        // Pack 1 entry 0 is the zip of the data tables.
        assertNotNull(StringUtils.readLines(new ResourceArchive(ResourceLoader.open(1, 0)), "softkey.txt"));
    }
}
