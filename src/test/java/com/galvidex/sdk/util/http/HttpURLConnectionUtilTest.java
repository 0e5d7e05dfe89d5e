/*
 * Checks HttpURLConnectionUtil's GET and POST against a local JDK HttpServer on a free loopback
 * port. The handler records each request body in received and answers with a two-line body: status
 * 404 for the path /missing, and 200 for any other path.
 */
package com.galvidex.sdk.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class HttpURLConnectionUtilTest {

    private HttpServer server;
    private String base;
    /**
     * Capacity 4; add throws once four bodies are waiting unread.
     */
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is recorded before answering, so by the time the client gets a response its
            // request is already queued.
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = "first\nsecond".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getGivesTheBodyWithCrlfLinesOrNullWhenNot200() {
        // Each line, the last one included, comes back ending in CRLF, so first\nsecond becomes
        // first\r\nsecond\r\n; a 404 gives null.
        assertEquals("first\r\nsecond\r\n", HttpURLConnectionUtil.doGet(base + "/ok"));
        assertNull(HttpURLConnectionUtil.doGet(base + "/missing"));
    }

    @Test
    public void postSendsAnEncodedFormAndCallsBackOnItsOwnThread() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "Ann Lee");
        // A value with a space and reserved characters, to show how the form is encoded.
        params.put("sig", "a*b+c/=");
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
        BlockingQueue<Thread> threads = new ArrayBlockingQueue<>(2);
        HttpURLConnectionUtil.doPostSync(base + "/ok", params, body -> {
            threads.add(Thread.currentThread());
            answers.add(body);
        });

        assertEquals("first\r\nsecond\r\n", answers.poll(10, TimeUnit.SECONDS));
        // The space becomes %20, not +, and *, +, / and = are percent-encoded. Pairs keep the
        // LinkedHashMap's insertion order, joined by &.
        assertEquals("name=Ann%20Lee&sig=a%2Ab%2Bc%2F%3D", received.poll(10, TimeUnit.SECONDS));
        // The callback adds its thread before its answer, so once the answer has arrived poll
        // needs no wait. A different thread shows that the callback does not run on the caller's
        // thread.
        assertNotEquals(Thread.currentThread(), threads.poll());

        HttpURLConnectionUtil.doPostSync(base + "/missing", params, body -> answers.add(String.valueOf(body)));
        // String.valueOf turns the null body into "null", since an ArrayBlockingQueue rejects null
        // elements.
        assertEquals("null", answers.poll(10, TimeUnit.SECONDS));
    }
}
