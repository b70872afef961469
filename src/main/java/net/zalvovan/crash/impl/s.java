/*
 * Sends HTTP requests on a shared cached thread pool and reports each outcome to an optional
 * callback. Both entry points flatten their headers into name/value pairs for send(), which writes
 * the body, reads status, headers and body, and turns the outcome into an l0: 0 for any 2xx, the
 * status otherwise, or a g0.A code with status -1 when the request throws.
 */
package net.zalvovan.crash.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP sender of the logs. Each request runs on a background thread and answers through its
 * callback.
 */
class s {
    /**
     * Applied to both the connect and the read, in milliseconds.
     */
    static final int TIMEOUT = 15000;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Sends a gzip body with the three header values (X-App-Id, X-Api-Key, X-Sdk-Version), the
     * log category (X-Log-Category) and the Content-Type of its format.
     */
    static void a(String url, String method, byte[] body, r options, c0.c callback) {
        // A null category becomes a null value, which send() skips, so that header is left out.
        send(url, method, body, callback, "Content-Type", options.format.contentType, "Content-Encoding", "gzip", "X-App-Id", options.appId, "X-Api-Key", options.apiKey, "X-Sdk-Version", options.version, "X-Log-Category", options.category == null ? null : options.category.name());
    }

    /**
     * Uploads a console file as it is.
     */
    static void a(String url, File file) {
        // An unreadable file reads as an empty array and is posted as an empty body; no callback
        // gets the result.
        send(url, "POST", n0.a(file), null, "Content-Type", "text/plain; charset=utf-8");
    }

    /**
     * The response body, read from the error stream for an error status.
     */
    static byte[] body(HttpURLConnection connection, int status) throws IOException {
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream can give null, for example when the server sent no body.
        if (in == null) {
            return new byte[0];
        }
        try {
            return n0.a(in);
        }
        finally {
            in.close();
        }
    }

    private static void send(final String url, final String method, final byte[] body, final c0.c callback, final String... headers) {
        executor.execute(new Runnable(){

            @Override
            public void run() {
                l0 result;
                Map<String, List<String>> responseHeaders = null;
                String responseBody = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection)new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod(method);
                    // headers alternates name and value, so each pair is headers[n] and headers[n
                    // + 1].
                    for (int n = 0; n < headers.length; n += 2) {
                        if (headers[n + 1] != null) {
                            connection.setRequestProperty(headers[n], headers[n + 1]);
                        }
                    }
                    // Without a body no output stream is opened.
                    if (body != null) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                    }
                    int status = connection.getResponseCode();
                    // Header names are case-insensitive; the status line's null name is left out.
                    responseHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        if (header.getKey() != null) {
                            responseHeaders.put(header.getKey(), header.getValue());
                        }
                    }
                    responseBody = new String(body(connection, status), StandardCharsets.UTF_8);
                    // 204 gives 204 / 100 = 2, so code 0; 404 gives code 404 with status 404.
                    result = new l0(status / 100 == 2 ? 0 : status, status);
                }
                catch (Exception e) {
                    // Only the exact class matches: a MalformedURLException, or a subclass not in
                    // the map, gets code 1. Headers may already be filled when the failure came
                    // while reading the body.
                    Integer code = g0.A.get(e.getClass().getCanonicalName());
                    result = new l0(code != null ? code : 1, -1);
                    h.c("Request to " + url + " failed : " + e);
                }
                finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Runs on the pool thread.
                if (callback != null) {
                    callback.a(result, responseHeaders, responseBody);
                }
            }
        });
    }
}
