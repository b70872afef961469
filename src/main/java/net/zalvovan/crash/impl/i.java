/*
 * Streams this process's logcat lines while switched on, either as one UDP datagram per line or
 * appended to a per-session file. d() opens the file in FILE mode, sets the flag and starts a
 * capture thread; capture() reads lines until a() turns false or the stream ends; e() flushes
 * under the lock the writes take; b() clears the flag and destroys the logcat process.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Console handler: captures this process's console (logcat) lines and sends each by UDP to
 * udp://host:port (REALTIME) or appends it to files/nmscrash/console_current/<session>.log (FILE).
 * Where logcat can't be started it captures nothing.
 */
class i
extends d {
    private final j.a mode;
    private final String udpUrl;
    private Writer file;
    private volatile Process process;

    i(Context context, k config, j.a mode, String udpUrl) {
        this.context = context;
        this.mode = mode;
        this.udpUrl = udpUrl;
    }

    /**
     * Destroying the process ends its output stream, so a readLine blocked in capture() returns or
     * throws instead of waiting for another line.
     */
    public void b() {
        b.set(false);
        if (this.process != null) {
            this.process.destroy();
        }
    }

    public void d() {
        if (this.a()) {
            return;
        }
        // The writer appends, so a restarted capture in the same session adds to the file; when
        // opening fails the flag is never set and no thread starts.
        if (this.mode == j.a.FILE) {
            File console = new File(this.context.getFilesDir(), "/nmscrash//console_current/" + c() + ".log");
            try {
                this.file = new FileWriter(console, true);
            }
            catch (IOException e) {
                h.c("Error to open the console file : " + e.getMessage());
                return;
            }
        }
        // Set before the thread starts so the loop condition in capture() holds on its first
        // check.
        b.set(true);
        new Thread(new Runnable(){

            @Override
            public void run() {
                i.this.capture();
            }
        }, "nmscrash-console").start();
    }

    /**
     * Writes out the lines the file mode holds.
     */
    synchronized void e() {
        if (this.file != null) {
            try {
                this.file.flush();
            }
            catch (IOException e) {
                h.c("Error to flush the console file : " + e.getMessage());
            }
        }
    }

    private void capture() {
        this.process = p0.logcat("-v", "time", "--pid=" + android.os.Process.myPid());
        if (this.process == null) {
            return;
        }
        // A null resource is allowed and skipped on close, so FILE mode runs without a socket.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8));
             DatagramSocket socket = this.mode == j.a.REALTIME ? new DatagramSocket() : null) {
            InetSocketAddress target = null;
            if (socket != null) {
                URI uri = URI.create(this.udpUrl);
                target = new InetSocketAddress(uri.getHost(), uri.getPort());
            }
            for (String line; this.a() && (line = reader.readLine()) != null; ) {
                if (socket != null) {
                    byte[] data = line.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, target));
                } else {
                    // Same lock as e(), so a flush never runs in the middle of a write.
                    synchronized (this) {
                        this.file.write(line + "\n");
                    }
                }
            }
        }
        catch (IOException | IllegalArgumentException e) {
            h.c("Console capture stopped : " + e.getMessage());
        }
        finally {
            this.process.destroy();
        }
    }
}
