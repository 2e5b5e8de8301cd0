/*
 * Builds a one-entry zip in memory and opens it as a ResourceArchive. It then checks that open()
 * gives the entry's bytes and that StringUtils.readLines returns its text as lines. A missing
 * entry gives null from readLines but a FileNotFoundException from open.
 */
package ralrarex.android.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class ResourceArchiveTest {
    @Test
    public void archiveEntriesAndLines() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("text.txt"));
        // A CRLF ending, an empty line and an LF ending: the expected two lines show that both
        // breaks are stripped and the empty line is dropped.
        zip.write("k1\tv1\r\n\r\nk2\tv2\n".getBytes("UTF-8"));
        zip.close();
        ResourceArchive archive = new ResourceArchive(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals('k', archive.open("text.txt").read());
        assertArrayEquals(new String[] {"k1\tv1", "k2\tv2"}, StringUtils.readLines(archive, "text.txt"));
        assertNull(StringUtils.readLines(archive, "none.txt"));
        try {
            archive.open("none.txt");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
    }
}
