/*
 * Runs a small HTTP server on a loopback port picked by the system, records each request it gets
 * and replies with a canned answer chosen by path. Tests set answers with answer, point clients at
 * url, then collect requests with take or poll. These block on the receiver's monitor until handle
 * adds a request and calls notifyAll. The request list is guarded by that monitor, while answers
 * sit in a concurrent map that handler threads read without the lock.
 */
package net.zalvovan.crash.impl;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * A receiver on 127.0.0.1 for the crash-log requests: keeps each request (gzip bodies
 * decoded) and answers as told, 200 with an empty body by default.
 */
class Receiver {
    /**
     * Filled in by handle; the body is already gunzipped when the request came gzip-encoded.
     */
    static class Request {
        String method;
        String path;
        Headers headers;
        byte[] body;

        String text() {
            return new String(this.body, StandardCharsets.UTF_8);
        }
    }

    private final List<Request> requests = new ArrayList<Request>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
    private final HttpServer server;

    Receiver() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this::handle);
        // A cached pool lets each exchange run on its own thread, so one slow reply does not hold
        // up the others.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /**
     * How to answer the path from now on: status, body, then header names and values.
     */
    void answer(String path, int status, String body, String... headers) {
        // Slots are read back by position in handle: 0 the Integer status, 1 the body text, 2 the
        // header array, which must hold name, value pairs.
        this.answers.put(path, new Object[] {status, body, headers});
    }

    /**
     * The first request to the path not yet taken, waiting up to the given milliseconds; null when
     * none came.
     */
    synchronized Request poll(String path, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The time left is recomputed from the deadline on each pass, so a wake-up for another
        // path only waits out what remains; a millis of 0 or less returns null without looking at
        // the list.
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            for (Iterator<Request> it = this.requests.iterator(); it.hasNext(); ) {
                Request request = it.next();
                if (request.path.equals(path)) {
                    it.remove();
                    return request;
                }
            }
            // wait releases the monitor, letting handle add the request and notify.
            this.wait(left);
        }
        return null;
    }

    Request take(String path) throws InterruptedException {
        Request request = this.poll(path, 10000);
        if (request == null) {
            throw new AssertionError("No request to " + path);
        }
        return request;
    }

    void stop() {
        this.server.stop(0);
    }

    /**
     * Waits up to 10 s for the condition.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 200 checks 50 ms apart give the 10 s limit, plus the time the checks take.
        for (int n = 0; !condition.getAsBoolean(); ++n) {
            if (n == 200) {
                throw new AssertionError("Condition not met in 10 s");
            }
            Thread.sleep(50);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.headers = exchange.getRequestHeaders();
        request.body = exchange.getRequestBody().readAllBytes();
        // Only a header value of exactly "gzip" is decoded.
        if ("gzip".equals(request.headers.getFirst("Content-Encoding"))) {
            request.body = new GZIPInputStream(new ByteArrayInputStream(request.body)).readAllBytes();
        }
        // Paths with no answer set get 200, an empty body and no headers.
        Object[] answer = this.answers.getOrDefault(request.path, new Object[] {200, "", new String[0]});
        String[] headers = (String[])answer[2];
        for (int n = 0; n < headers.length; n += 2) {
            exchange.getResponseHeaders().add(headers[n], headers[n + 1]);
        }
        byte[] body = ((String)answer[1]).getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body at all, whereas 0 would mean a chunked
        // body.
        exchange.sendResponseHeaders((Integer)answer[0], body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        // The request is recorded only once its response is sent, so a test that takes it knows it
        // has been answered.
        synchronized (this) {
            this.requests.add(request);
            this.notifyAll();
        }
    }
}
