package net.zalvovan.crash.impl;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/**
 * Httpstat check: times count GET requests to an URL off the main thread (name lookup, connect,
 * first byte, whole answer, in milliseconds), records them in the httpstat log and hands it on.
 */
class HttpstatChecker {
    private final e0.d log;
    private final String url;
    private final int count;

    HttpstatChecker(k config, boolean fbs, e0.d log, String url, int count) {
        this.log = log;
        this.url = url;
        this.count = count;
    }

    void a(final a callback) {
        new Thread(new Runnable(){

            @Override
            public void run() {
                long[][] times = new long[5][HttpstatChecker.this.count];
                for (long[] row : times) {
                    Arrays.fill(row, -1);
                }
                for (int n = 0; n < HttpstatChecker.this.count; ++n) {
                    HttpstatChecker.this.measure(times, n);
                }
                HttpstatChecker.this.log.a(times[0], times[1], times[2], times[3], times[4]);
                callback.a(HttpstatChecker.this.log);
            }
        }, "nmscrash-httpstat").start();
    }

    /**
     * Fills column n of the rows dns, connect, first byte, total and status; a failed step leaves
     * its own and the later ones at -1.
     */
    private void measure(long[][] times, int n) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(this.url);
            long start = System.nanoTime();
            InetAddress address = InetAddress.getByName(target.getHost());
            times[0][n] = (System.nanoTime() - start) / 1000000;
            start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, target.getPort() < 0 ? target.getDefaultPort() : target.getPort()), s.TIMEOUT);
            }
            times[1][n] = (System.nanoTime() - start) / 1000000;
            start = System.nanoTime();
            connection = (HttpURLConnection)target.openConnection();
            connection.setConnectTimeout(s.TIMEOUT);
            connection.setReadTimeout(s.TIMEOUT);
            int status = connection.getResponseCode();
            times[2][n] = (System.nanoTime() - start) / 1000000;
            s.body(connection, status);
            times[3][n] = (System.nanoTime() - start) / 1000000;
            times[4][n] = status;
        }
        catch (Exception e) {
            h.c("Httpstat request to " + this.url + " failed : " + e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    interface a {
        void a(e0.d httpstatLog);
    }
}
