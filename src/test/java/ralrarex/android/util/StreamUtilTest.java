/*
 * Writes an int, a short, a boolean and a string into one buffer with StreamUtil, then reads them
 * back in the same order. It checks each fixed value's byte width and that reading the string
 * leaves the stream at its end.
 */
package ralrarex.android.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class StreamUtilTest {
    @Test
    public void roundTripsAtTheirWidths() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt(out, -123456789);
        // Sizes run 4, 6, then 7: four bytes for the int, two for the short, one for the boolean.
        assertEquals(4, out.size());
        StreamUtil.writeShort(out, (short) -2);
        assertEquals(6, out.size());
        StreamUtil.writeBoolean(out, true);
        assertEquals(7, out.size());
        // The non-ASCII character shows the string format carries characters wider than one byte.
        StreamUtil.writeString(out, "店a");
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(-123456789, StreamUtil.readInt(in));
        assertEquals(-2, StreamUtil.readShort(in));
        assertTrue(StreamUtil.readBoolean(in));
        assertEquals("店a", StreamUtil.readString(in));
        assertEquals(-1, in.read());
    }

    @Test(expected = RuntimeException.class)
    public void readIntPastTheEndThrows() {
        // Three bytes are one short of an int.
        StreamUtil.readInt(new ByteArrayInputStream(new byte[3]));
    }
}
