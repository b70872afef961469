package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Facts of the device and of this process for the logs, -1 where a fact can't be read, and the
 * gzip of the bodies.
 */
class p0 {
    static long c() {
        return System.currentTimeMillis();
    }

    static byte[] a(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        catch (IOException e) {
            h.c("Error to gzip : " + e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * Starts logcat with the arguments, or gives null where it can't be started (off a device).
     */
    static Process logcat(String... args) {
        List<String> command = new ArrayList<String>();
        command.add("logcat");
        Collections.addAll(command, args);
        try {
            return new ProcessBuilder(command).redirectErrorStream(true).start();
        }
        catch (IOException e) {
            h.d("logcat can't be started : " + e.getMessage());
            return null;
        }
    }

    /**
     * The last lines of the logcat, Base64; "" where logcat can't be started.
     */
    static String a(int lines) {
        Process process = logcat("-d", "-t", String.valueOf(lines));
        if (process == null) {
            return "";
        }
        try {
            return Base64.encodeToString(n0.a(process.getInputStream()), Base64.NO_WRAP);
        }
        catch (IOException e) {
            return "";
        }
        finally {
            process.destroy();
        }
    }

    /**
     * Battery level in percent.
     */
    static long g(Context context) {
        BatteryManager battery = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        int level = battery == null ? -1 : battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return level < 0 ? -1 : level;
    }

    static long c(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * The processes this process can see.
     */
    static long i() {
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return -1;
        }
        long count = 0;
        for (File entry : entries) {
            if (entry.getName().matches("\\d+")) {
                ++count;
            }
        }
        return count;
    }

    /**
     * CPU time of this process in milliseconds.
     */
    static long j() {
        try {
            return android.os.Process.getElapsedCpuTime();
        }
        catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Used memory in bytes: of this process (its procInfo) or of the system.
     */
    static long c(boolean app, String procInfo) {
        if (app) {
            return kb(procInfo, "VmRSS");
        }
        String memInfo = text("/proc/meminfo");
        long total = kb(memInfo, "MemTotal");
        long available = kb(memInfo, "MemAvailable");
        return total < 0 || available < 0 ? -1 : total - available;
    }

    /**
     * Free memory in bytes: what this process's heap can still take, or what the system has.
     */
    static long a(boolean app, String procInfo) {
        if (app) {
            Runtime runtime = Runtime.getRuntime();
            return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        }
        return kb(text("/proc/meminfo"), "MemAvailable");
    }

    /**
     * This process's memory info: its /proc status.
     */
    static String a(Context context) {
        return text("/proc/self/status");
    }

    /**
     * Free internal storage in bytes.
     */
    static long f() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    /**
     * This process's own (anonymous) resident memory in bytes.
     */
    static long e() {
        return kb(text("/proc/self/status"), "RssAnon");
    }

    /**
     * This process's shared resident memory in bytes.
     */
    static long d() {
        return kb(text("/proc/self/status"), "RssShmem");
    }

    static int b(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    static int e(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The exception line of a trace: its first line.
     */
    static String e(String stackTrace) {
        if (stackTrace == null) {
            return "";
        }
        int end = stackTrace.indexOf('\n');
        return end < 0 ? stackTrace : stackTrace.substring(0, end);
    }

    private static String text(String path) {
        return new String(n0.a(new File(path)), StandardCharsets.UTF_8);
    }

    /**
     * A "Key:   123 kB" line of a /proc file, in bytes.
     */
    private static long kb(String text, String key) {
        for (String line : text.split("\n")) {
            if (line.startsWith(key + ":")) {
                try {
                    return Long.parseLong(line.substring(key.length() + 1).replace("kB", "").trim()) * 1024;
                }
                catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
