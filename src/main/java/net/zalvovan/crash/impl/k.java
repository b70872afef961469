package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Configuration of the crash-log component: the endpoint URLs, the settings, the switches that
 * answers turn off and the network-log header snapshot kept across restarts. Settings keys:
 * app_id, api_key, version (the three header values), user_id, user_data, round_log ("false"
 * turns round logs off), logcat ("true" adds logcat lines to crash logs), logcat_lines,
 * console_udp (udp://host:port), console_file (upload base URL), networklog_count.
 */
class k {
    private static final String PREFERENCES = "nmscrash";
    private static final String SNAPSHOT = "network_snapshot";
    private final Context context;
    private final Map<q, String> urls;
    private final Map<String, String> settings;
    private final CrashReportNDKSupport options;
    private final Set<q> off = Collections.synchronizedSet(EnumSet.noneOf(q.class));

    /**
     * Also makes the folders where the component stores its logs, which it lists from the start.
     */
    k(Context context, Map<q, String> urls, Map<String, String> settings, CrashReportNDKSupport options) {
        this.context = context;
        this.urls = new EnumMap<q, String>(q.class);
        this.urls.putAll(urls);
        this.settings = new HashMap<String, String>(settings);
        this.options = options;
        for (String folder : new String[] {"load", "round", "network", "console_current", "console_last"}) {
            new File(context.getFilesDir(), "nmscrash/" + folder).mkdirs();
        }
    }

    /**
     * The endpoint's URL, null when none.
     */
    String b(q endpoint) {
        return this.urls.get(endpoint);
    }

    /**
     * True when that log kind is switched off.
     */
    boolean a(q kind) {
        return this.off.contains(kind);
    }

    void a(q kind, boolean isOff) {
        if (isOff) {
            this.off.add(kind);
        } else {
            this.off.remove(kind);
        }
    }

    String a(String key, String defaultValue) {
        String value = this.settings.get(key);
        return value != null ? value : defaultValue;
    }

    String s() {
        return this.a("app_id", "");
    }

    String E() {
        return this.a("api_key", "");
    }

    String j() {
        return this.a("version", "");
    }

    String L() {
        return this.a("user_id", "");
    }

    String x() {
        return this.a("user_data", "");
    }

    boolean B() {
        return Boolean.parseBoolean(this.a("round_log", "true"));
    }

    int w() {
        return Integer.parseInt(this.a("logcat_lines", "0"));
    }

    boolean v() {
        return Boolean.parseBoolean(this.a("logcat", "false"));
    }

    CrashReportNDKSupport n() {
        return this.options;
    }

    /**
     * The main process name.
     */
    String l() {
        return this.context.getApplicationInfo().processName;
    }

    void g(String snapshot) {
        this.preferences().edit().putString(SNAPSHOT, snapshot).apply();
    }

    /**
     * The snapshot kept last, null when none.
     */
    String y() {
        return this.preferences().getString(SNAPSHOT, null);
    }

    private SharedPreferences preferences() {
        return this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
