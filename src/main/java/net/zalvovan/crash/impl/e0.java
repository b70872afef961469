/*
 * Builds the request bodies of the crash-log component. Each body class passes its field names to
 * Body's constructor and returns matching values from values(). When built with a configuration,
 * Body puts the five HEAD names and values in front. json() then pairs names[n] with value n in a
 * Json object, and fbs() gives the same array to FlatbuffersUtils.b, which puts value n in table
 * slot n. Given bodies take their values whole and have no head. The order of names and values is
 * the format itself, so the two must always change together.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The log bodies. Each gives its fields as a Json object (UTF-8) or as a FlatbuffersV3 table of
 * its kind (FlatbuffersUtils), with the same fields in the same order.
 */
class e0 {
    abstract static class Body {
        /**
         * This is also slot order: appId is slot 0 and osVersion is slot 4, so a headed body's own
         * fields start at slot 5.
         */
        private static final String[] HEAD = {"appId", "version", "sessionId", "deviceModel", "osVersion"};
        private final FlatbuffersUtils.a kind;
        private final String[] names;
        private final boolean headed;
        String appId;
        /**
         * apiKey is read from the configuration but is not one of the HEAD fields. It never goes
         * into a body and reaches callers only through the accessors.
         */
        String apiKey;
        String version;
        // The package's d, the component base (here d names e0.d).
        String sessionId = net.zalvovan.crash.impl.d.c();
        String deviceModel = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;

        /**
         * With a configuration the body starts with the HEAD fields, read from it.
         */
        Body(FlatbuffersUtils.a kind, k config, String... names) {
            this.kind = kind;
            this.headed = config != null;
            // For the round log, the 5 HEAD names plus userId, timestamp and userData give 8
            // names. all() must then give 8 values in the same order.
            this.names = this.headed ? concat(HEAD, names) : names;
            if (this.headed) {
                this.appId = config.s();
                this.apiKey = config.E();
                this.version = config.j();
            }
        }

        /**
         * The values of the body's own names, in their order.
         */
        abstract Object[] values();

        byte[] json() {
            Object[] values = this.all();
            JSONObject object = new JSONObject();
            try {
                for (int n = 0; n < values.length; ++n) {
                    // The loop runs over the values, so names[n] labels values[n]. If a values()
                    // array is shorter than its names, the trailing names are simply left out.
                    object.put(this.names[n], jsonValue(values[n]));
                }
            }
            catch (JSONException e) {
                // Only a non-finite number throws, and no field holds one.
            }
            return object.toString().getBytes(StandardCharsets.UTF_8);
        }

        byte[] fbs() {
            // A null value is left out of the FlatbuffersV3 table, while json() writes it as a
            // Json null.
            return FlatbuffersUtils.b(this.kind, this.all());
        }

        byte[] body(boolean flatbuffers) {
            return flatbuffers ? this.fbs() : this.json();
        }

        private Object[] all() {
            Object[] own = this.values();
            // The head values must follow HEAD's order exactly. sessionId is read from the field,
            // so a body whose setter changed it sends the new id.
            return this.headed ? concat(new Object[] {this.appId, this.version, this.sessionId, this.deviceModel, this.osVersion}, own) : own;
        }
    }

    /**
     * A body whose values the caller gives all at once, with the format of its body.
     */
    abstract static class Given extends Body {
        private final Object[] values;
        final boolean flatbuffers;

        Given(FlatbuffersUtils.a kind, boolean fbs, Object[] values, String... names) {
            // A null configuration means there is no head, so the body holds only the caller's
            // names and values.
            super(kind, null, names);
            this.values = values;
            this.flatbuffers = fbs;
        }

        @Override
        Object[] values() {
            return this.values;
        }
    }

    /**
     * A body sent with its own header values: a() version, b() app id, c() API key; d() its
     * FlatbuffersV3 and e() its Json body.
     */
    abstract static class Sent extends Body {
        Sent(FlatbuffersUtils.a kind, k config, String... names) {
            super(kind, config, names);
        }

        String a() {
            return this.version;
        }

        String b() {
            return this.appId;
        }

        String c() {
            return this.apiKey;
        }

        byte[] d() {
            return this.fbs();
        }

        byte[] e() {
            return this.json();
        }
    }

    /**
     * Round log, and at start the app-load log.
     */
    static class a extends Body implements Cloneable {
        private final boolean flatbuffers;
        private String userId;
        private long timestamp = p0.c();
        private String userData;

        a(k config, boolean fbs) {
            super(FlatbuffersUtils.a.ROUND_LOG, config, "userId", "timestamp", "userData");
            this.flatbuffers = fbs;
            this.userId = config.L();
            this.userData = config.x();
        }

        void b(String userId) {
            this.userId = userId;
        }

        void a(long timestamp) {
            this.timestamp = timestamp;
        }

        void a(String userData) {
            this.userData = userData;
        }

        byte[] a() {
            return this.body(this.flatbuffers);
        }

        @Override
        public Object clone() {
            try {
                return super.clone();
            }
            catch (CloneNotSupportedException e) {
                return null;
            }
        }

        @Override
        Object[] values() {
            return new Object[] {this.userId, this.timestamp, this.userData};
        }
    }

    /**
     * Crash log.
     */
    static class b extends Body {
        private static final String[] NAMES = {"userId", "occurTimestamp", "signalCode", "crashType", "exception", "stackTrace", "fileList", "breadcrumbs", "screenBrightness", "batteryStatus", "runningProcessCount", "procCpuUsage", "systemUsedMemory", "systemLeftMemory", "appUsedMemory", "appLeftMemory", "internalStorageLeft", "serviceMemoryUsage", "sharedMemoryUsage", "mainProcName", "screenHeight", "screenWidth", "logcat", "thumbnail", "thumbnailError", "initLog", "reportType"};
        private String userId;
        /**
         * This starts as 26 nulls, one for each name after userId. Until a(...) runs, every crash
         * slot is left out of the FlatbuffersV3 table and is null in Json.
         */
        private Object[] crash = new Object[NAMES.length - 1];

        b(Context context, k config, boolean fbs) {
            super(FlatbuffersUtils.a.CRASH_LOG, config, NAMES);
            this.userId = config.L();
        }

        void b(String sessionId) {
            // This replaces the process's session id, so a crash log can carry the id of the
            // session in which it was recorded.
            this.sessionId = sessionId;
        }

        void a(String userId) {
            this.userId = userId;
        }

        void a(long occurTimestamp, int signalCode, int crashType, String exception, String stackTrace, String fileList, ArrayList<byte[]> breadcrumbs, long screenBrightness, long batteryStatus, long runningProcessCount, long procCpuUsage, long systemUsedMemory, long systemLeftMemory, long appUsedMemory, long appLeftMemory, long internalStorageLeft, long serviceMemoryUsage, long sharedMemoryUsage, String mainProcName, int screenHeight, int screenWidth, String logcat, String thumbnail, String thumbnailError, String initLog, int reportType) {
            // The order must match NAMES from occurTimestamp on. With userId and the 5 head fields
            // this gives 5 + 1 + 26 = 32 slots. breadcrumbs becomes a vector of tables in
            // FlatbuffersV3 and a Json array in json().
            this.crash = new Object[] {occurTimestamp, signalCode, crashType, exception, stackTrace, fileList, breadcrumbs, screenBrightness, batteryStatus, runningProcessCount, procCpuUsage, systemUsedMemory, systemLeftMemory, appUsedMemory, appLeftMemory, internalStorageLeft, serviceMemoryUsage, sharedMemoryUsage, mainProcName, screenHeight, screenWidth, logcat, thumbnail, thumbnailError, initLog, reportType};
        }

        byte[] d() {
            return this.fbs();
        }

        byte[] a() {
            return this.json();
        }

        @Override
        Object[] values() {
            return concat(new Object[] {this.userId}, this.crash);
        }
    }

    /**
     * Ping result that the caller measured.
     */
    static class c extends Given {
        c(String appId, String accountId, int gameCode, long timestamp, String pingList, boolean fbs) {
            // Given gets no configuration, so the body has only these five fields, and appId sits
            // among them rather than in a head.
            super(FlatbuffersUtils.a.PING_RESULT, fbs, new Object[] {appId, accountId, gameCode, timestamp, pingList}, "appId", "accountId", "gameCode", "timestamp", "pingList");
        }

        byte[] g() {
            return this.body(this.flatbuffers);
        }
    }

    /**
     * Httpstat log of one URL.
     */
    static class d extends Sent {
        private final String url;
        /**
         * Five nulls until a(...) fills them, so a log that was never filled keeps only its url
         * slot.
         */
        private Object[] times = new Object[5];

        d(Context context, k config, String url, boolean fbs) {
            super(FlatbuffersUtils.a.HTTPSTAT_LOG, config, "url", "dnsTimes", "connectTimes", "firstByteTimes", "totalTimes", "statusCodes");
            this.url = url;
        }

        /**
         * Milliseconds and statuses, one entry a request, -1 where it failed.
         */
        void a(long[] dns, long[] connect, long[] firstByte, long[] total, long[] status) {
            // The arrays must come in the order dnsTimes to statusCodes, which is the order in
            // which HttpstatChecker passes its five rows.
            this.times = new Object[] {dns, connect, firstByte, total, status};
        }

        @Override
        Object[] values() {
            return concat(new Object[] {this.url}, this.times);
        }
    }

    /**
     * Meta info of the app and the device.
     */
    static class f extends Body {
        private final Object[] values;

        f(Context context, k config) {
            super(FlatbuffersUtils.a.META_INFO, config, "packageName", "appVersion", "manufacturer", "sdkInt", "locale", "timestamp");
            String appVersion;
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                // An empty version when the package cannot be found, so construction does not
                // fail.
                appVersion = "";
            }
            // Computed once here, so the locale and the p0.c() value are those at construction,
            // not at the time of sending.
            this.values = new Object[] {context.getPackageName(), appVersion, Build.MANUFACTURER, Build.VERSION.SDK_INT, Locale.getDefault().toString(), p0.c()};
        }

        String a() {
            return this.appId;
        }

        String b() {
            return this.apiKey;
        }

        byte[] c() {
            return this.fbs();
        }

        byte[] d() {
            return this.json();
        }

        @Override
        Object[] values() {
            return this.values;
        }
    }

    /**
     * Network log: a batch of network events (e0.h bodies) of one session.
     */
    static class g extends Sent {
        private String userId;
        /**
         * Empty until a(List) sets the entries, which gives an empty vector or an empty Json
         * array.
         */
        private List<byte[]> entries = new ArrayList<byte[]>();

        g(Context context, k config, boolean fbs) {
            super(FlatbuffersUtils.a.NETWORK_LOG, config, "userId", "entries");
            this.userId = config.L();
        }

        /**
         * Rebuilt from the snapshot that f() gave in an earlier session.
         */
        g(k config, String snapshot) throws JSONException {
            // The configuration fills the head first and each getString below overwrites it. A
            // missing key throws JSONException, so an incomplete snapshot is rejected.
            this(null, config, false);
            JSONObject kept = new JSONObject(snapshot);
            this.appId = kept.getString("appId");
            this.apiKey = kept.getString("apiKey");
            this.version = kept.getString("version");
            // The session id is taken from the snapshot, so the rebuilt log belongs to the earlier
            // session and not to this process's id.
            this.sessionId = kept.getString("sessionId");
            this.deviceModel = kept.getString("deviceModel");
            this.osVersion = kept.getString("osVersion");
            this.userId = kept.getString("userId");
        }

        void b(String sessionId) {
            this.sessionId = sessionId;
        }

        void a(String userId) {
            this.userId = userId;
        }

        void a(List<byte[]> entries) {
            this.entries = entries;
        }

        /**
         * The header values, session and user of this log as Json.
         */
        String f() {
            // These are exactly the keys that the snapshot constructor reads back, so a key added
            // here must also be read there. Entries are not kept and must be given again through
            // a(List).
            Map<String, String> kept = new HashMap<String, String>();
            kept.put("appId", this.appId);
            kept.put("apiKey", this.apiKey);
            kept.put("version", this.version);
            kept.put("sessionId", this.sessionId);
            kept.put("deviceModel", this.deviceModel);
            kept.put("osVersion", this.osVersion);
            kept.put("userId", this.userId);
            return new JSONObject(kept).toString();
        }

        @Override
        Object[] values() {
            return new Object[] {this.userId, this.entries};
        }
    }

    /**
     * One network event, a breadcrumb and an entry of the network log.
     */
    static class h extends Given {
        h(String scheme, String host, String path, String connectionInfo, int responseCode, String message, int requestMethod, long responseTime, long requestTime, String userData, long timestamp, String gameCode, String accountId, boolean fbs) {
            // Thirteen values and thirteen names in the same order, with no head.
            super(FlatbuffersUtils.a.NETWORK_LOG_DATA, fbs, new Object[] {scheme, host, path, connectionInfo, responseCode, message, requestMethod, responseTime, requestTime, userData, timestamp, gameCode, accountId}, "scheme", "host", "path", "connectionInfo", "responseCode", "message", "requestMethod", "responseTime", "requestTime", "userData", "timestamp", "gameCode", "accountId");
        }

        byte[] a() {
            return this.body(this.flatbuffers);
        }
    }

    /**
     * Ping log of one host.
     */
    static class i extends Sent {
        private final String host;
        /**
         * Empty by default, which gives an empty vector or Json array when no times were set.
         */
        private long[] times = new long[0];

        i(Context context, k config, String host, boolean fbs) {
            super(FlatbuffersUtils.a.PING_LOG, config, "host", "times");
            this.host = host;
        }

        /**
         * Round trips in milliseconds, -1 where no answer came.
         */
        void a(long[] times) {
            this.times = times;
        }

        @Override
        Object[] values() {
            return new Object[] {this.host, this.times};
        }
    }

    private static <T> T[] concat(T[] first, T[] second) {
        // copyOf keeps the runtime type of first, so concat(HEAD, names) gives a String[]. second
        // follows first's elements, so 5 + 3 gives 8 entries.
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * A field's Json value. A byte[] entry that is a Json object goes in as it is, any other (a
     * FlatbuffersV3 one) as Base64.
     */
    @SuppressWarnings("unchecked")
    private static Object jsonValue(Object value) {
        if (value instanceof long[]) {
            JSONArray array = new JSONArray();
            for (long item : (long[])value) {
                array.put(item);
            }
            return array;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (byte[] entry : (List<byte[]>)value) {
                try {
                    // An entry that parses as a Json object, such as an e0.h body built as Json,
                    // is nested as an object.
                    array.put(new JSONObject(new String(entry, StandardCharsets.UTF_8)));
                }
                catch (JSONException e) {
                    // Any other bytes, such as a FlatbuffersV3 entry, become one Base64 string,
                    // and NO_WRAP keeps line breaks out of it.
                    array.put(Base64.encodeToString(entry, Base64.NO_WRAP));
                }
            }
            return array;
        }
        // Strings, Integer and Long pass through unchanged. null becomes JSONObject.NULL, because
        // putting a plain null would remove the key instead of writing it.
        return value == null ? JSONObject.NULL : value;
    }
}
