/*
 * Calls the activity's HTTP GET and POST entry points against a local HttpServer on a free
 * loopback port. Each test checks what reached the server and which engine callback answered. The
 * server records the method, the X-Token and Content-Type headers and the body of the latest
 * request in seen, and answers with text naming the request URI. Some paths change the answer:
 * /slow waits two seconds, /empty sends 204 with no body and /missing sends 404. Each test then
 * idles the main looper until the expected callbacks are recorded.
 */
package se.zalvetix.protracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ShadowZalvetixLib;

/** The engine's HTTP calls through the activity, against a server on the loopback address. */
public class HttpSenderTest extends AppTestBase {
    private HttpServer server;
    /**
     * A concurrent map, because the server's handler thread writes it while the test thread reads
     * it; each request overwrites the previous values.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private String base;

    @Before
    public void startServer() throws Exception {
        startApp();
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            seen.put("method", exchange.getRequestMethod());
            // String.valueOf turns a missing header into the text null, because ConcurrentHashMap
            // rejects null values.
            seen.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = ("answer to " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/empty")) {
                // A length of -1 tells HttpServer that no body follows, so the client reads an
                // empty answer.
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsHeadersAndReturnsBody() {
        // Header names and values go in parallel arrays, and 41 is the id echoed back as the
        // callback's first argument.
        activity.httpGet(base + "/scores?bay=3", new String[] {"X-Token", "Unused"}, new String[] {"abc", "x"}, 1, 2.5f, 41);

        await(() -> last("httpGetOkCallback") != null);
        assertEquals("httpGetOkCallback(41, answer to /scores?bay=3)", last("httpGetOkCallback"));
        assertEquals("GET", seen.get("method"));
        assertEquals("abc", seen.get("token"));

        activity.httpGet(base + "/empty", new String[0], new String[0], 0, 2f, 43);
        // Waits for the callback with id 43 in particular, since an earlier OK callback is already
        // recorded.
        await(() -> last("httpGetOkCallback").startsWith("httpGetOkCallback(43"));
        // A 204 reaches the engine as a success with an empty body.
        assertEquals("httpGetOkCallback(43, )", last("httpGetOkCallback"));
    }

    @Test
    public void postSendsFormBody() {
        activity.httpPost(base + "/score", "name=Ann&shots=20", new String[] {"X-Token"}, new String[] {"xyz"}, 1, 2f, 42);

        await(() -> last("httpPostOkCallback") != null);
        assertEquals("httpPostOkCallback(42, answer to /score)", last("httpPostOkCallback"));
        assertEquals("POST", seen.get("method"));
        assertEquals("name=Ann&shots=20", seen.get("body"));
        assertEquals("xyz", seen.get("token"));
        // Checked by prefix, since a charset may follow the media type.
        assertTrue(seen.get("type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void failuresReachTheEngineWithRequestId() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so a later connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/x";

        activity.httpGet(refused, new String[0], new String[0], 0, 2f, 7);
        activity.httpPost(refused, "a=1", new String[0], new String[0], 0, 2f, 8);
        // The space makes the URL invalid, so the request fails before any connection is made.
        activity.httpGet("http://bad host/", new String[0], new String[0], 0, 2f, 9);
        // The float argument acts as a read timeout in seconds: 0.5 s is shorter than the server's
        // 2 s delay on /slow.
        activity.httpGet(base + "/slow", new String[0], new String[0], 0, 0.5f, 10);
        activity.httpPost("http://bad host/", "a=1", new String[0], new String[0], 0, 2f, 11);
        // A 404 counts as a failure and is reported with its status line.
        activity.httpGet(base + "/missing", new String[0], new String[0], 0, 5f, 12);
        activity.httpPost(base + "/missing", "a=1", new String[0], new String[0], 0, 5f, 13);

        // The seven requests may finish in any order, so the test waits on the callback counts and
        // checks contents with contains.
        await(() -> ShadowZalvetixLib.callsOf("httpGetFailedCallback").size() == 4 && ShadowZalvetixLib.callsOf("httpPostFailedCallback").size() == 3);
        String get = ShadowZalvetixLib.callsOf("httpGetFailedCallback").toString();
        // Every failure asserted here carries 2 as its second value.
        assertTrue(get, get.contains("httpGetFailedCallback(7, 2, "));
        assertTrue(get, get.contains("httpGetFailedCallback(9, 2, Illegal character in authority"));
        assertTrue(get, get.contains("httpGetFailedCallback(10, 2, Read timed out"));
        assertTrue(get, get.contains("httpGetFailedCallback(12, 2, HTTP/1.1 404 Not Found)"));
        String post = ShadowZalvetixLib.callsOf("httpPostFailedCallback").toString();
        // The refused connection is matched only on the word refused, since the rest of the
        // message can vary.
        assertTrue(post, post.contains("httpPostFailedCallback(8, 2, ") && post.contains("refused"));
        assertTrue(post, post.contains("httpPostFailedCallback(11, 2, Illegal character in authority"));
        assertTrue(post, post.contains("httpPostFailedCallback(13, 2, HTTP/1.1 404 Not Found)"));
    }
}
