/*
 * Runs HttpRequest against in-process HttpServer and HttpsServer instances on loopback, and checks
 * both what the server saw and which callbacks the engine got. handle records each request as one
 * line and answers by path: /slow waits 1.5 seconds, /missing gives 404 "nope", /part gives 206,
 * and anything else gives 200 "hello", always with an ETag. Tests follow the engine's call order:
 * createHttpRequest, StartReq, optional sendContent, SendContentFinished, then readData until a
 * length of 0 or less. tearDown restores the static timeouts, proxy and certificate checking so
 * they cannot leak into later tests.
 */
package com.qualerex.tool;

import static org.junit.Assert.*;

import com.qualerex.stubs.EngineRecord;
import com.qualerex.stubs.EngineRecord.Call;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    /** What the server received: "METHOD uri X-Test=... auth=... body". */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private void handle(HttpExchange ex) throws java.io.IOException {
        // The body is read in full before answering, so POST content sent in chunks is recorded
        // joined.
        byte[] body = ex.getRequestBody().readAllBytes();
        received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " X-Test="
                + ex.getRequestHeaders().getFirst("X-Test") + " auth="
                + ex.getRequestHeaders().getFirst("Proxy-Authorization") + " " + new String(body));
        String path = ex.getRequestURI().getPath();
        // Sleeps 1.5 seconds, longer than the 300 ms limit that the timeout test sets.
        if (path.equals("/slow")) {
            try { Thread.sleep(1500); } catch (InterruptedException e) { }
        }
        byte[] answer = path.equals("/missing") ? "nope".getBytes() : "hello".getBytes();
        ex.getResponseHeaders().add("ETag", "\"abc\"");
        // The length matches answer, so the client sees a Content-Length of 5 or 4.
        ex.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/part") ? 206 : 200, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    private HttpServer start(HttpServer s) {
        s.createContext("/", this::handle);
        s.start();
        return s;
    }

    @Before
    public void setUp() throws Exception {
        EngineRecord.clear();
        // Port 0 picks a free port on every run, and url() reads it back.
        server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // These settings are static, so without this reset a failed test would leave short
        // timeouts, a proxy or disabled certificate checks for the next test.
        HttpRequest.SetTimeouts(30000, 30000, 30000, 30000);
        HttpRequest.SetProxy("", (short) 0, null, null);
        HttpRequest.SetVerifyHTTPSCert(true);
    }

    private String url(HttpServer s, String path) {
        // The scheme follows the server type, so the same paths serve both the plain and the TLS
        // tests.
        return (s instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    /** Reads the body as the engine does, until a length of 0 or less. */
    private static String readBody(HttpRequest req) throws Exception {
        StringBuilder body = new StringBuilder();
        // Counts the earlier readDataComplete records so that await waits for the one this
        // readData produces, not an older one.
        int reads = Engine.calls("readDataComplete").size();
        while (true) {
            // Asks for only 3 bytes at a time, so "hello" takes at least two data reads before the
            // end.
            req.readData(3);
            Call call = Engine.await("readDataComplete", ++reads);
            // args[2] is the byte count, and 0 or less ends the body; args[1] holds that read's
            // bytes.
            if ((Integer) call.args[2] <= 0) return body.toString();
            body.append(new String((byte[]) call.args[1], StandardCharsets.UTF_8));
        }
    }

    private static HttpRequest get(String url, long ptr) throws Exception {
        HttpRequest req = HttpRequest.createHttpRequest(url, ptr);
        req.StartReq("GET", 0, null);
        req.SendContentFinished();
        return req;
    }

    @Test
    public void getWithHeadersReadsBody() throws Exception {
        HttpRequest req = HttpRequest.createHttpRequest(url(server, "/ok"), 7);
        // Extra headers are passed as "Name: value" strings in a list.
        req.StartReq("GET", 0, new ArrayList<>(Arrays.asList("X-Test: one")));
        // The record's first argument is the ptr given to createHttpRequest, here 7.
        assertEquals(7L, Engine.await("sendRequestComplete").args[0]);
        req.SendContentFinished();
        // args[1] of the header callback is the content length, 5 for "hello".
        assertEquals(5, Engine.await("httpHeaderAvaliable").args[1]);
        assertEquals(5, req.getContentLength());
        // The check is on the exact line "Etag: abc" ending in CRLF, so the header name's casing
        // and quoting follow HttpRequest's formatting.
        assertTrue(req.getHttpHeaders(), req.getHttpHeaders().contains("Etag: abc\r\n"));
        assertEquals("hello", readBody(req));
        // X-Test reached the server, Proxy-Authorization was absent and printed as null, and the
        // empty body leaves a trailing space.
        assertEquals("GET /ok X-Test=one auth=null ", received.get(0));
        req.close();
        // A 206 answer is read the same way as a 200.
        assertEquals("hello", readBody(get(url(server, "/part"), 9)));
    }

    @Test
    public void postInChunksAndErrorStatus() throws Exception {
        HttpRequest req = HttpRequest.createHttpRequest(url(server, "/missing"), 8);
        // Declares 6 bytes of content, which are then sent in two calls of 3 bytes each.
        req.StartReq("POST", 6, null);
        Engine.await("sendRequestComplete");
        req.sendContent("abc".getBytes());
        req.sendContent("def".getBytes());
        // The second sendContentComplete reports 3 bytes in args[1].
        assertEquals(3, Engine.await("sendContentComplete", 2).args[1]);
        req.SendContentFinished();
        Engine.await("httpHeaderAvaliable");
        // A 404 still delivers headers and a body rather than an httpRequestFailed record.
        assertTrue(req.getHttpHeaders(), req.getHttpHeaders().contains("404"));
        assertEquals("nope", readBody(req));
        // Both chunks reached the server, joined in order.
        assertEquals("POST /missing X-Test=null auth=null abcdef", received.get(0));
    }

    @Test
    public void unknownHostTimeoutAndUntrustedCertificate() throws Exception {
        // The .invalid top-level domain never resolves, so the failure code is HTTPERR_ADDRERR.
        HttpRequest.createHttpRequest("http://no-such-host.invalid/", 1).StartReq("GET", 0, null);
        assertEquals(HttpRequest.HTTPERR_ADDRERR, Engine.await("httpRequestFailed", 1).args[1]);

        // The receive timeout applies, not the resolve one.
        HttpRequest.SetTimeouts(60000, 5000, 5000, 300);
        get(url(server, "/slow"), 2);
        // The count of 2 selects the second failure record in this test.
        assertEquals(HttpRequest.HTTPERR_TIMEOUT, Engine.await("httpRequestFailed", 2).args[1]);
        HttpRequest.SetTimeouts(30000, 30000, 30000, 30000);

        // The server key comes from a test resource whose certificate the default verification
        // rejects, as the next assertion shows.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/selfsigned.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean defaults are used; only the server side needs
        // the key.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        start(https);
        try {
            get(url(https, "/ok"), 3);
            // With verification on, the handshake fails with HTTPERR_SSL_ERR.
            assertEquals(HttpRequest.HTTPERR_SSL_ERR, Engine.await("httpRequestFailed", 3).args[1]);

            // With verification off, the same URL succeeds; tearDown turns verification back on.
            HttpRequest.SetVerifyHTTPSCert(false);
            HttpRequest req = get(url(https, "/ok"), 4);
            Engine.await("httpHeaderAvaliable");
            assertEquals("hello", readBody(req));
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void proxyIsUsedWithCredentialsUntilCleared() throws Exception {
        // The proxy runs the same handler, so its requests land in the same received list as the
        // server's.
        HttpServer proxy = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        try {
            assertTrue(HttpRequest.SetProxy("127.0.0.1", (short) proxy.getAddress().getPort(), "user", "pw"));
            // The host name never has to resolve, because the request goes to the proxy, which
            // records the absolute URI.
            readBody(get("http://meeting.example/ok", 5));
            // The proxy saw the full URL as the request target and a Basic Proxy-Authorization
            // header built from the given credentials.
            assertEquals("GET http://meeting.example/ok X-Test=null auth=Basic dXNlcjpwdw== ", received.get(0));

            // An empty host clears the proxy, so later requests go straight to the server.
            HttpRequest.SetProxy("", (short) 0, null, null);
            readBody(get(url(server, "/ok"), 6));
            // Entry 1 is the direct request, which reached the server without credentials.
            assertEquals("GET /ok X-Test=null auth=null ", received.get(1));
        } finally {
            proxy.stop(0);
        }
    }
}
