package com.zalvovan.pushnotification;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * HTTP server on 127.0.0.1 for the tests: answers a path with the body put in bodies (200), any
 * other with 404 and "no such path", and keeps each request as "METHOD URI BODY".
 */
public class TestServer implements AutoCloseable {

    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            byte[] answer = body != null ? body : "no such path\nsecond line".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? 200 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request that starts with prefix (others are dropped), null after 10 s. */
    public String next(String prefix) throws InterruptedException {
        String request;
        do {
            request = requests.poll(10, TimeUnit.SECONDS);
        } while (request != null && !request.startsWith(prefix));
        return request;
    }

    /** The requests that came so far and in the next 300 ms. */
    public int count() throws InterruptedException {
        Thread.sleep(300);
        return requests.size();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
