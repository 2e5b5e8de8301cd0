/*
 * Runs ServerClient against a local HTTP server, covering GET and POST bodies and the query that
 * reaches the server. It also covers an NG header giving a code and message, a missing length or
 * bad status giving -98, and a score URL answered with no server at all.
 */
package ralrarex.android.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private HttpServer server;
    private String base, seenQuery;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /post echoes the request body, /ng sends an error header, /chunked sends no length,
        // /err answers 500; the rest answer "hello".
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Records the last query received, so a test can see what the client actually sent.
            seenQuery = ex.getRequestURI().getQuery();
            byte[] body = path.equals("/post") ? ex.getRequestBody().readAllBytes()
                    : (path.equals("/ng") ? "NG\n12\nbad|line" : "hello").getBytes();
            // A length of 0 makes HttpServer use chunked encoding, so /chunked gives no
            // Content-Length.
            ex.sendResponseHeaders(path.equals("/err") ? 500 : 200, path.equals("/chunked") ? 0 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void fails(String url, int code) {
        // The request must throw IOException, and the result code it leaves must match.
        assertThrows(IOException.class, () -> ServerClient.request(url, null, true));
        assertEquals(code, ServerClient.getResultCode());
    }

    @Test
    public void getAndPostReturnTheBody() throws IOException {
        // The client rewrites the query, so the URL's id value reaches the server as android_id.
        assertEquals("hello", new String(ServerClient.request(base + "/get?id=NULLGWDOCOMO", null, false)));
        assertEquals("id=android_id", seenQuery);
        // Echoing the body shows that the client appends a 4-byte big-endian int, 1234567890,
        // after the given bytes.
        byte[] sent = ByteBuffer.allocate(6).put("ab".getBytes()).putInt(1234567890).array();
        assertArrayEquals(sent, ServerClient.request(base + "/post", "ab".getBytes(), false));
    }

    @Test
    public void ngHeaderGivesCodeAndMessage() {
        // From "NG\n12\nbad|line" the code is 12, and the message has "|" turned into a newline.
        fails(base + "/ng", 12);
        assertEquals("bad\nline", ServerClient.getResultMessage());
    }

    @Test
    public void missingLengthOrBadStatusGives98() {
        fails(base + "/chunked", -98);
        fails(base + "/err", -98);
    }

    @Test
    public void scoreIsAnsweredLocally() throws IOException {
        // Nothing listens on port 1, so this answer must come from the client itself.
        assertEquals("OK\n0,0", new String(ServerClient.request("http://127.0.0.1:1/get_score.php", null, true)));
    }
}
