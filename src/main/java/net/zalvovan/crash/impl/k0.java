/*
 * Tests a host's reachability count times on a new thread, storing each round trip in milliseconds
 * (-1 when unreachable or on error), fills the ping log with that array and then passes the log to
 * the callback on the same thread.
 */
package net.zalvovan.crash.impl;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Ping check: times count reaches of a host off the main thread, records them in the ping log
 * and hands it on.
 */
class k0 {
    private static final int TIMEOUT = 3000;
    private final e0.i log;
    private final String host;
    private final int count;

    k0(k config, boolean fbs, e0.i log, String host, int count) {
        this.log = log;
        this.host = host;
        this.count = count;
    }

    void a(final a callback) {
        new Thread(new Runnable(){

            @Override
            public void run() {
                long[] times = new long[k0.this.count];
                for (int n = 0; n < times.length; ++n) {
                    long start = System.nanoTime();
                    try {
                        // Nanoseconds to milliseconds: 42,000,000 ns gives 42; the timed span
                        // includes the name lookup.
                        times[n] = InetAddress.getByName(k0.this.host).isReachable(TIMEOUT) ? (System.nanoTime() - start) / 1000000 : -1;
                    }
                    catch (IOException e) {
                        times[n] = -1;
                    }
                }
                k0.this.log.a(times);
                callback.a(k0.this.log);
            }
        }, "nmscrash-ping").start();
    }

    interface a {
        void a(e0.i pingLog);
    }
}
