/*
 * Runs NetworkExecutor against a local TestServer and checks both what the server received and
 * what the listener reported. Each listener callback becomes one string in the results queue, so
 * the executor's asynchronous answers are read back in order with a ten-second wait. server.next
 * returns the next request the server saw, as method, path and body. setUp registers a JSON body
 * at /json and a CRLF text body at /text and fills params in insertion order, and tearDown closes
 * the server after each test.
 */
package com.zalvovan.pushnotification.network;

import static org.junit.Assert.assertEquals;

import com.zalvovan.pushnotification.TestServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plain JUnit: NetworkExecutor needs no Android host (org.json comes with android-all). */
public class NetworkExecutorTest {

    /**
     * JUnit builds a new instance for each test method, so the executor, queue and params start
     * fresh every time.
     */
    private final NetworkExecutor executor = new NetworkExecutor();

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private final NetworkExecutor.NetworkListener listener = new NetworkExecutor.NetworkListener() {
        @Override
        public void onSuccess(Object response, NetworkExecutor.ResponseType responseType) {
            // Each success becomes "<type> <class> <value>"; for example, the JSON answer gives
            // "JSON_OBJECT JSONObject {"ok":true}", so the class name shows which Java type the
            // executor chose.
            results.add(responseType + " " + response.getClass().getSimpleName() + " " + response);
        }

        @Override
        public void onError(String errorString, NetworkError error) {
            // Errors become "<error> <text>"; an empty error text leaves a trailing space, which
            // the error asserts expect.
            results.add(error + " " + errorString);
        }
    };

    private TestServer server;

    /**
     * LinkedHashMap keeps a before b, so the query string and the JSON body come out in a
     * predictable order.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.bodies.put("/json", "{\"ok\": true}".getBytes(StandardCharsets.UTF_8));
        server.bodies.put("/text", "line one\r\nline two\r\n".getBytes(StandardCharsets.UTF_8));
        params.put("a", 1);
        params.put("b", "x");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A JSON body is posted and a JSON answer comes back as a JSONObject. */
    @Test
    public void postJsonGetsJsonObject() throws Exception {
        executor.executeJson(server.url("/json"), Map.of("Content-Type", "application/json"), params,
                NetworkExecutor.Method.POST, listener);
        assertEquals("JSON_OBJECT JSONObject {\"ok\":true}", result());
        // substring(11) drops the 11-character prefix "POST /json ", leaving the raw body, which
        // must equal params serialized by JSONObject.
        assertEquals(new JSONObject(params).toString(), server.next("POST /json ").substring(11));
    }

    /** Each request kind writes its parameters its own way; a text answer comes as a string. */
    @Test
    public void paramsByKindAndStringAnswer() throws Exception {
        params.put("b", "x y&z=é");
        executor.executeKeyValue(server.url("/text"), null, params, NetworkExecutor.Method.GET, listener);
        // The CRLF line breaks come back as \n, and the trailing one is dropped.
        assertEquals("STRING String line one\nline two", result());
        // GET puts params in the query, form-encoded: space as +, & as %26, = as %3D and é as its
        // two UTF-8 bytes %C3%A9. The request ends in a space because the body is empty.
        assertEquals("GET /text?a=1&b=x+y%26z%3D%C3%A9 ", server.next("GET"));
        executor.executeString(server.url("/text"), null, "raw", NetworkExecutor.Method.POST, listener);
        assertEquals("POST /text raw", server.next("POST"));
        executor.executeByteArray(server.url("/text"), null, new byte[] {'b', 'y'}, NetworkExecutor.Method.POST, listener);
        assertEquals("POST /text by", server.next("POST"));
    }

    /** A non-http(s) URL fails at once, an error status with its first line, a closed port by method. */
    @Test
    public void errorKinds() throws Exception {
        executor.executeString("ftp://127.0.0.1/x", null, "", NetworkExecutor.Method.GET, listener);
        // poll without a wait: the wrong scheme is reported before the call returns, so the result
        // is already queued.
        assertEquals("URL_IS_WRONG ", results.poll());
        executor.executeString(server.url("/missing"), null, "", NetworkExecutor.Method.GET, listener);
        assertEquals("UNSUPPORTED_EXCEPTION no such path", result());

        String closed;
        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        executor.executeString(closed, null, "", NetworkExecutor.Method.GET, listener);
        assertEquals("NETWORK_CONNECTION_EXCEPTION ", result());
        // POST fails on the refused connection with the same error as GET.
        executor.executeString(closed, null, "", NetworkExecutor.Method.POST, listener);
        assertEquals("NETWORK_CONNECTION_EXCEPTION ", result());
    }

    /**
     * A timeout gives null, so the assert fails instead of the test hanging.
     */
    private String result() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }
}
