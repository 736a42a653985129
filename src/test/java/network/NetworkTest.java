/*
 * Tests networking and data-format code against loopback servers bound to free ports. The running
 * game's EngineBase sends ScriptValues over a socket to an echo server and polls the replies, and
 * a refused connection must read as closed. AdaHTTP must report content size, download progress
 * and errors. JsonParser and XmlParser turn documents into nested ScriptValue pairs, and
 * ZipExtractor unpacks archives stored through AdaIO. Results arrive asynchronously, so checks
 * poll in 20 ms steps for up to 250 tries before asserting.
 */
package network;

import static org.junit.Assert.*;

import adapter.AdaHTTP;
import adapter.AdaIO;
import com.sun.net.httpserver.HttpServer;
import common.ScriptValue;
import core.ObjVector;
import extend.JsonParser;
import extend.XmlParser;
import extend.ZipExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import com.zenravio.chenyuan.GameStartTest;
import engine.EngineBase;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class, shadows = engine.RenderQueueTest.ShadowGles.class)
public class NetworkTest {

    @Before
    public void setUp() {
        // Robolectric makes a new application for each test, so AdaIO is given the current one
        // before any file access.
        AdaIO.initialize(RuntimeEnvironment.getApplication());
    }

    /** Polls as a script does each frame, through the running game's EngineBase.receive. */
    private static ScriptValue poll(EngineBase game) throws Exception {
        ScriptValue message = new ScriptValue();
        for (int i = 0; i < 250; i++) {
            game.receive(message);
            if (message.getType() != 3) break;
            Thread.sleep(20);
        }
        return message;
    }

    @Test
    public void scriptValueGoesToEchoServerAndBack() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the game's
        // single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Echoes each chunk back as it arrives until the game closes its side; try-with-resources
        // closes the socket when the thread ends.
        Thread echo = new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] bytes = new byte[4096];
                for (int n; (n = in.read(bytes)) > 0; ) out.write(bytes, 0, n);
            } catch (IOException ignored) { }
        });
        echo.start();
        // The EngineBase behind the started game is read from its private gameManager field by
        // reflection.
        EngineBase game = ReflectionHelpers.getField(GameStartTest.start().get(), "gameManager");
        game.connect("127.0.0.1", server.getLocalPort(), 10000, 1000);
        ObjVector items = new ObjVector();
        items.append(new ScriptValue(7));
        // The non-ASCII character checks that strings survive being encoded and decoded.
        items.append(new ScriptValue("hé"));
        items.append(new ScriptValue(true));
        ObjVector inner = new ObjVector();
        inner.append(new ScriptValue(-3));
        // A nested ObjVector checks that arrays inside arrays make the round trip.
        items.append(new ScriptValue(inner));
        // send returns true while connected, unlike in the refused case below.
        assertTrue(game.send(42, new ScriptValue(items)));
        // The code 42 given to send comes back third, ahead of the echoed items, and the nested -3
        // keeps its sign.
        assertEquals("[1,32,42,[7,hé,true,[-3]]]", poll(game).toString());
        // A null value goes out as type 5 with code 0 and comes back as an empty array.
        assertTrue(game.send(9, new ScriptValue()));
        assertEquals("[1,11,9,[]]", poll(game).toString());
        server.close();
    }

    @Test
    public void refusedConnectionReadsAsClosed() throws Exception {
        // Binding and then closing gives a port that nothing listens on, so connect is refused.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        EngineBase game = ReflectionHelpers.getField(GameStartTest.start().get(), "gameManager");
        game.connect("127.0.0.1", port, 10000, 1000);
        // The refusal shows up as type 0 from receive.
        assertEquals(0, poll(game).getType());
        assertFalse(game.send(1, new ScriptValue()));
    }

    /**
     * Polls while the size reads State_Doing, up to 250 × 20 ms, and returns what it last read: a
     * byte count, -1 on failure, or State_Doing after a timeout.
     */
    private static int contentSize(AdaHTTP http) throws Exception {
        int size = http.getContentSize();
        for (int i = 0; i < 250 && size == AdaHTTP.State_Doing; i++) {
            Thread.sleep(20);
            size = http.getContentSize();
        }
        return size;
    }

    @Test
    public void httpGetReturnsJsonAsScriptValue() throws Exception {
        AtomicInteger pings = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the raw query string into the JSON so the test can see what setRequest sent.
        server.createContext("/data", exchange -> {
            byte[] body = ("{\"q\":\"" + exchange.getRequestURI().getQuery()
                    + "\",\"n\":5,\"l\":[1,null],\"o\":{\"k\":false}}").getBytes(StandardCharsets.UTF_8);
            // A fixed length lets the client learn the body size from the headers alone.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/ping", exchange -> {
            // An AtomicInteger is used because handlers run on the server's own thread.
            pings.incrementAndGet();
            // Length -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AdaHTTP http = new AdaHTTP(base + "/data");
            // With false the parameters arrive as the URL query, as the echoed q value a=1 shows.
            http.setRequest("a=1", false);
            int size = contentSize(http);
            assertTrue(size > 0);
            http.download();
            // The download runs in the background: the test first waits for all size bytes, then
            // separately for getContent to be set.
            for (int i = 0; i < 250 && http.getReceiveSize() < size; i++) Thread.sleep(20);
            for (int i = 0; i < 250 && http.getContent() == null; i++) Thread.sleep(20);
            ScriptValue value = JsonParser.parseJson(http.getContent(), "UTF-8");
            // JSON objects become lists of [key, value] pairs in document order, and JSON null
            // prints as jsnull.
            assertEquals("[[q,a=1],[n,5],[l,[1,jsnull]],[o,[[k,false]]]]", value.toString());
            http.close();
            // Asked at once after opening, as a script may in the same frame; a 404 is a failure.
            AdaHTTP missing = new AdaHTTP(base + "/none");
            assertEquals(-1, contentSize(missing));
            missing.close();
            AdaHTTP.httpNotify(base + "/ping");
            // pings is read with no wait, so httpNotify must finish the request before it returns.
            assertEquals(1, pings.get());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void shortHttpBodyEndsInTheErrorState() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread serve = new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                // Reads the request until four CR or LF bytes come in a row, the blank line that
                // ends the headers; any other byte resets the count.
                for (int n = 0, b; n < 4 && (b = in.read()) >= 0; ) n = (b == '\r' || b == '\n') ? n + 1 : 0;
                // Promises a 10-byte body but sends 3, and the socket then closes, leaving the
                // body short.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) { }
        });
        serve.start();
        AdaHTTP http = new AdaHTTP("http://127.0.0.1:" + server.getLocalPort() + "/short");
        // polled before the download starts, as a script may
        assertEquals(0, http.getReceiveSize());
        // The Content-Length header alone gives 10, before any body is read.
        assertEquals(10, contentSize(http));
        http.download();
        int received = http.getReceiveSize();
        // Polls until getReceiveSize reports State_Error, caused by the early close.
        for (int i = 0; i < 250 && received != AdaHTTP.State_Error; i++) {
            Thread.sleep(20);
            received = http.getReceiveSize();
        }
        assertEquals(AdaHTTP.State_Error, received);
        // A failed download leaves no content.
        assertNull(http.getContent());
        http.close();
        server.close();
    }

    @Test
    public void jsonTopLevelArrayGivesNull() {
        // Only a top-level object parses; a top-level array gives null.
        assertNull(JsonParser.parseJson("[1,2]".getBytes(StandardCharsets.UTF_8), "UTF-8"));
    }

    @Test
    public void xmlGivesRootChildren() {
        byte[] xml = "<r><a>1</a><b><c>x</c></b><d/></r>".getBytes(StandardCharsets.UTF_8);
        // The root's children become [name, value] pairs. An element with children nests a list of
        // pairs, and an empty element is the one-item [name].
        assertEquals("[[a,1],[b,[[c,x]]],[d]]", XmlParser.parseXml(xml, "UTF-8").toString());
    }

    /**
     * Builds a zip in memory and stores it through AdaIO at path. Each file's content is its own
     * name, and names ending in / are directory entries with no data.
     */
    private static void writeZip(String path, String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        AdaIO.setFileContent(path, bytes.toByteArray(), false);
    }

    @Test
    public void zipExtractsIntoDirectory() throws Exception {
        writeZip("/pack.zip", "a.txt", "sub/", "sub/deep/b.txt");
        // No entry exists for sub/deep/, so extraction has to create missing parent folders.
        ZipExtractor.unzipFile("/pack.zip", "/out");
        // AdaIO paths are relative to its base directory, so the output is read from there on
        // disk.
        String out = AdaIO.getBaseDirectory() + "/out/";
        assertEquals("a.txt", new String(Files.readAllBytes(new File(out + "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("sub/deep/b.txt", new String(Files.readAllBytes(new File(out + "sub/deep/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test(expected = IOException.class)
    public void zipEntryOutsideTargetIsRejected() throws Exception {
        // The ../ entry would land outside /out, so unzipFile throws IOException.
        writeZip("/evil.zip", "../escape.txt");
        ZipExtractor.unzipFile("/evil.zip", "/out");
    }
}
