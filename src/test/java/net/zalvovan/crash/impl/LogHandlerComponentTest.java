/*
 * Builds a LogHandlerComponent over a local Receiver, points each endpoint at a path named after
 * it, then checks requests, headers and the files kept under nmscrash in the app's files folder.
 * Every test must call create, since tearDown reads crash, cancels any retry timer, calls b() on
 * the component and stops the receiver. Many sends run in the background, so tests block on
 * receiver.take for the next request to a path, use poll with a timeout to show that nothing was
 * sent, and use Receiver.until to repeat a check until it holds.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The crash-log jobs (25-34) through LogHandlerComponent as its caller uses it, and the rules they
 * rest on, against a receiver on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LogHandlerComponentTest {
    private Receiver receiver;
    private Context context;
    private k config;
    private LogHandlerComponent crash;

    @Before
    public void setUp() throws Exception {
        this.receiver = new Receiver();
        this.context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // retryTimer is null when no retry is scheduled; cancelling it keeps its timer thread from
        // running into the next test.
        if (this.crash.retryTimer != null) {
            this.crash.retryTimer.cancel();
        }
        this.crash.b();
        this.receiver.stop();
    }

    // 25
    @Test
    public void startSendsAppLoadAfterDeletingOldFilesAndASecondStartTurnsItOff() throws Exception {
        File oldLoad = this.file("load/old");
        File oldRound = this.file("round/old.000");
        n0.a(new byte[] {1}, oldLoad);
        n0.a(new byte[] {1}, oldRound);
        // The old files exist before the component starts, which shows that starting removes them
        // from both load and round.
        this.create(false).d();
        assertTrue(this.crash.a());
        assertFalse(oldLoad.exists() || oldRound.exists());
        Receiver.Request load = this.receiver.take("/load");
        // The three headers come from the app_id, api_key and version values in create.
        assertEquals("app key 1.0", load.headers.getFirst("X-App-Id") + " " + load.headers.getFirst("X-Api-Key") + " " + load.headers.getFirst("X-Sdk-Version"));
        assertEquals("user", json(load).getString("userId"));
        // A second d() on the same component makes a() return false.
        this.crash.d();
        assertFalse(this.crash.a());
    }

    // 26: the load file is resent only after a failed answer and deleted after a good one
    @Test
    public void appLoadAnswerNeverStopsNetworkLogsAndAFailedLoadIsResentUntilAccepted() throws Exception {
        // A 500 answer with Retry-When never keeps the load body as a file, and event() returning
        // false below shows that network logs then stop.
        this.receiver.answer("/load", 500, "", "Retry-When", "never");
        this.create(false).d();
        byte[] sent = this.receiver.take("/load").body;
        assertEquals(d.c(), this.files("load")[0].getName());
        this.receiver.answer("/load", 200, "");
        // until repeats the call until it returns true, meaning the stored file was picked up and
        // sent.
        Receiver.until(() -> this.crash.sendAppLoadFiles());
        assertFalse(this.event());
        // The resent body matches the first byte for byte, so the stored file holds the exact
        // request body.
        assertArrayEquals(sent, this.receiver.take("/load").body);
        Receiver.until(() -> this.files("load").length == 0);
        // The file is deleted after the 200 answer, so nothing is left to send and the call
        // returns false.
        assertFalse(this.crash.sendAppLoadFiles());
    }

    // 27
    @Test
    public void aFailedRoundSendIsStoredThenResentAndDeleted() throws Exception {
        // The 503 answer makes the round send fail, so its body is written to the round folder.
        this.receiver.answer("/round", 503, "");
        this.create(false).d();
        this.crash.sendRoundLogs();
        Receiver.Request round = this.receiver.take("/round");
        assertEquals("user", json(round).getString("userId"));
        Receiver.until(() -> this.files("round").length == 1);
        this.receiver.answer("/round", 200, "");
        // The stored file is found and resent, and it is removed once the 200 answer comes back.
        assertTrue(this.crash.sendRoundFiles());
        assertArrayEquals(round.body, this.receiver.take("/round").body);
        Receiver.until(() -> this.files("round").length == 0);
    }

    // 28
    @Test
    public void sessionAndUserIdsReachNetworkAndCrashLogs() throws Exception {
        this.create(false).d();
        this.crash.setSessionId("s-1");
        this.crash.setUserId("u-1");
        assertTrue(this.event());
        // Both the network log from event() and a crash log built afterwards carry the ids set
        // here.
        for (JSONObject log : new JSONObject[] {json(this.receiver.take("/network")), this.crashLog(p.CUSTOM, new Exception("m"), -1, null)}) {
            assertEquals("s-1 u-1", log.getString("sessionId") + " " + log.getString("userId"));
        }
    }

    // 29: breadcrumbs, out-of-memory signal codes and the NDK message by crash type
    @Test
    public void crashLogFieldsFollowTheCrashType() throws Exception {
        this.create(false).d();
        this.event();
        JSONObject anr = this.crashLog(p.ANR, null, -1, null);
        assertEquals("127.0.0.1", anr.getJSONArray("breadcrumbs").getJSONObject(0).getString("host"));
        assertEquals(p.a(p.ANR), anr.getInt("crashType"));
        JSONObject ndk = this.crashLog(p.NDK, null, 11, null);
        // An NDK crash with no message reports the exception as N/A.
        assertEquals("N/A 0", ndk.getString("exception") + " " + ndk.getJSONArray("breadcrumbs").length());
        assertEquals(o.NATIVE_OUT_OF_MEMORY.a, ndk.getInt("signalCode"));
        // Only the first crash log carries the breadcrumb; later ones, NDK or ANR, have an empty
        // list.
        assertEquals(0, this.crashLog(p.ANR, null, -1, null).getJSONArray("breadcrumbs").length());
        assertEquals("SIGSEGV", this.crashLog(p.NDK, null, -1, "SIGSEGV").getString("exception"));
        // An OutOfMemoryError gives its own signal code and uses its toString as the exception
        // text.
        JSONObject oom = this.crashLog(p.JAVA_CHECKED, new OutOfMemoryError("heap"), -1, null);
        assertEquals(o.VM_OUT_OF_MEMORY.a, oom.getInt("signalCode"));
        assertEquals("java.lang.OutOfMemoryError: heap", oom.getString("exception"));
        JSONObject custom = this.crashLog(p.CUSTOM, new Exception("custom"), -1, null);
        // For CUSTOM, the exception field is the throwable's message alone and stackTrace holds
        // the info argument.
        assertEquals("custom info", custom.getString("exception") + " " + custom.getString("stackTrace"));
    }

    // 30
    @Test
    public void pingLogCarriesTheGameCode() throws Exception {
        this.create(false).d();
        JSONObject ping = new JSONObject(new String(this.crash.buildPingLog(false, "acc", "77", 5, "list"), StandardCharsets.UTF_8));
        // The gameCode "77" is parsed to the number 77.
        assertEquals("app acc 77 list", ping.getString("appId") + " " + ping.getString("accountId") + " " + ping.getInt("gameCode") + " " + ping.getString("pingList"));
        // A gameCode that is not a number, such as "x", becomes -1.
        assertEquals(-1, new JSONObject(new String(this.crash.buildPingLog(false, "acc", "x", 5, "list"), StandardCharsets.UTF_8)).getInt("gameCode"));
    }

    // 31: files flush only at networklog_count
    @Test
    public void networkFilesFlushOnlyAtNetworklogCount() throws Exception {
        // With networklog_count 3, the first two events are only stored as files, and the third
        // sends all three in one batch.
        this.create(false, "networklog_count", "3").d();
        assertTrue(this.event() && this.event());
        assertNull(this.receiver.poll("/network", 300));
        assertEquals(2, this.files("network").length);
        // an error event gives its exception's code in place of the response code
        this.crash.logNetworkError("main", new URL("https://127.0.0.1/api"), 1, 1, 10, 200, new SocketTimeoutException());
        JSONArray entries = json(this.receiver.take("/network")).getJSONArray("entries");
        assertEquals(3, entries.length());
        assertTrue(entries.toString().contains("\"responseCode\":65537"));
        // The flushed files are deleted.
        assertEquals(0, this.files("network").length);
    }

    @Test
    public void retryWhenSecondsDelayTheFlushAndNeverStopsNetworkLogs() throws Exception {
        // Retry-When 1 delays the next flush; the test measures at least one second from the next
        // event to the batch.
        this.receiver.answer("/network", 200, "", "Retry-When", "1");
        this.create(false).d();
        this.event();
        this.receiver.take("/network");
        Thread.sleep(500);
        this.receiver.answer("/network", 200, "", "Retry-When", "never");
        long start = System.nanoTime();
        this.event();
        // a second event waits for the pending flush and goes in its batch
        this.event();
        // Nothing arrives in the first half second, and then a single batch holds both entries.
        assertNull(this.receiver.poll("/network", 500));
        assertEquals(2, json(this.receiver.take("/network")).getJSONArray("entries").length());
        assertTrue(System.nanoTime() - start >= 1000000000L);
        Receiver.until(() -> this.config.a(q.NETWORK));
        // Once the never answer has been handled, further events are refused.
        assertFalse(this.event());
    }

    @Test
    public void outdatedNetworkFilesGoInTheStartupBatchWithTheirSnapshot() throws Exception {
        // This first component, with app_id old-app and flatbuffers on, only prepares the earlier
        // snapshot and files.
        this.create(true, "app_id", "old-app");
        e0.g earlier = new e0.g(this.context, this.config, true);
        earlier.b("old-session");
        this.config.g(earlier.f());
        byte[] entry = new e0.h("https", "old.host", "/", "main", 200, "", 1, 1, 1, "", 1, "", "", true).a();
        // One file is named oldsession, the other after d.c().
        File outdated = this.file("network/oldsession.fbs.000");
        File current = this.file("network/" + d.c() + ".fbs.000");
        n0.a(entry, outdated);
        n0.a(entry, current);
        // A second component with the default app_id starts. The oldsession file goes out with the
        // stored old-app id and the old-session snapshot, while the file named after d.c() stays.
        this.create(true).d();
        Receiver.Request batch = this.receiver.take("/network");
        assertEquals("old-app application/x-flatbuffers", batch.headers.getFirst("X-App-Id") + " " + batch.headers.getFirst("Content-Type"));
        assertTrue(FlatbuffersUtils.a(FlatbuffersUtils.a.NETWORK_LOG, batch.body));
        // ISO-8859-1 maps each byte to one char, so plain strings inside the binary body can be
        // searched.
        String text = new String(batch.body, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("old-session") && text.contains("old.host"));
        assertFalse(outdated.exists());
        assertTrue(current.exists());
    }

    // 32: retries every tick (RetryTask) after 5xx, 65537 or 65540, at most 5 times
    @Test
    public void metaInfoIsRetriedAtMostFiveTimes() throws Exception {
        this.create(false).d();
        RetryCallback callback = new RetryCallback(this.crash, new e0.f(this.context, this.config));
        // 404 schedules no retry, 65540 does, and a success then clears the timer.
        callback.a(new l0(404, 404), null, null);
        assertNull(this.crash.retryTimer);
        callback.a(new l0(65540, -1), null, null);
        assertNotNull(this.crash.retryTimer);
        callback.a(new l0(0, 200), null, null);
        assertNull(this.crash.retryTimer);
        this.receiver.answer("/metainfo", 500, "");
        // The endpoint keeps answering 500, so each task run resends the meta info; after five
        // runs the timer is gone.
        callback.a(new l0(500, 500), null, null);
        RetryTask task = new RetryTask(callback);
        for (int n = 0; n < 5; ++n) {
            task.run();
            this.receiver.take("/metainfo");
        }
        assertNull(this.crash.retryTimer);
        // After those five retries, 65537 schedules nothing.
        callback.a(new l0(65537, -1), null, null);
        assertNull(this.crash.retryTimer);
        this.receiver.answer("/metainfo", 200, "");
        // A direct send posts meta info whose packageName is the app's package.
        this.crash.sendMetaInfo(new e0.f(this.context, this.config));
        assertEquals(this.context.getPackageName(), json(this.receiver.take("/metainfo")).getString("packageName"));
    }

    // 33
    @Test
    public void appLoadAnswerRunsPingAndHttpstatChecks() throws Exception {
        this.receiver.answer("/load", 200, "{\"pingHosts\":[\"127.0.0.1\"],\"pingCount\":2,\"httpstatUrls\":[\"" + this.receiver.url("/stat") + "\"],\"httpstatCount\":3}");
        this.create(false).d();
        JSONObject ping = json(this.receiver.take("/ping"));
        JSONArray times = ping.getJSONArray("times");
        assertEquals("127.0.0.1 2", ping.getString("host") + " " + times.length());
        // Only the sign of a ping time is checked, since the exact value depends on the machine.
        assertTrue(times.getLong(0) >= 0);
        assertEquals("[200,200,200]", json(this.receiver.take("/httpstat")).getJSONArray("statusCodes").toString());
    }

    // 34
    @Test
    public void consoleFileIsKeptAndUploadedAtTheNextStart() throws Exception {
        // Console-Tracking file makes the component keep console output in a file under
        // console_current.
        this.receiver.answer("/load", 200, "", "Console-Tracking", "file");
        this.create(false).d();
        Receiver.until(() -> this.files("console_current").length == 1);
        this.crash.flushConsole();
        String name = this.files("console_current")[0].getName();
        // After b(), the next start uploads the kept file, moves it to console_last under the same
        // name and leaves console_current empty.
        this.crash.b();
        this.receiver.answer("/load", 200, "");
        this.create(false).d();
        // The upload path adds app, android and the user id to the console_file value: "/console"
        // becomes "/console/app/android/user".
        assertEquals("POST", this.receiver.take("/console/app/android/user").method);
        assertTrue(this.file("console_last/" + name).exists());
        assertEquals(0, this.files("console_current").length);
    }

    @Test
    public void flatbuffersBodiesAndFileNames() throws Exception {
        // The 500 answers keep the load and round bodies as files, so their flatbuffers names can
        // be checked.
        this.receiver.answer("/load", 500, "");
        this.receiver.answer("/round", 500, "");
        this.create(true, "networklog_count", "2").d();
        Receiver.Request load = this.receiver.take("/load");
        assertEquals("application/x-flatbuffers", load.headers.getFirst("Content-Type"));
        assertTrue(FlatbuffersUtils.a(FlatbuffersUtils.a.ROUND_LOG, load.body));
        // With flatbuffers on, the names follow three forms: load <name>.fbs, round <name>.000.fbs
        // and network <name>.fbs.000.
        assertEquals(d.c() + ".fbs", this.files("load")[0].getName());
        this.crash.sendRoundLogs();
        this.receiver.take("/round");
        Receiver.until(() -> this.files("round").length == 1);
        assertEquals(d.c() + ".000.fbs", this.files("round")[0].getName());
        this.event();
        assertEquals(d.c() + ".fbs.000", this.files("network")[0].getName());
        assertTrue(FlatbuffersUtils.a(FlatbuffersUtils.a.CRASH_LOG, this.crash.buildCrashLog(true, this.context, p.ANR, 1, null, "info", -1, "", "", "", "", 0, null)));
    }

    /**
     * A component on the receiver's endpoints, its settings given as key, value pairs over the
     * defaults.
     */
    private LogHandlerComponent create(boolean fbs, String... settings) throws Exception {
        // Each endpoint maps to "/" plus its lower-case name; for example, NETWORK maps to
        // /network.
        Map<q, String> urls = new EnumMap<q, String>(q.class);
        for (q endpoint : q.values()) {
            urls.put(endpoint, this.receiver.url("/" + endpoint.name().toLowerCase(Locale.ROOT)));
        }
        Map<String, String> values = new HashMap<String, String>(Map.of("app_id", "app", "api_key", "key", "version", "1.0", "user_id", "user", "console_file", this.receiver.url("/console")));
        // settings are read in key, value pairs that override the defaults, so each key needs a
        // value after it.
        for (int n = 0; n < settings.length; n += 2) {
            values.put(settings[n], settings[n + 1]);
        }
        CrashReportNDKSupport options = new CrashReportNDKSupport(fbs, true, false);
        g breadcrumbs = new g();
        breadcrumbs.d();
        this.config = new k(this.context, urls, values, options);
        this.crash = new LogHandlerComponent(this.context, this.config, options, breadcrumbs);
        return this.crash;
    }

    private boolean event() {
        return this.crash.logNetworkEvent("https", "127.0.0.1", "/api", null, "main", 200, 1, 10, 1, null, "", "", "");
    }

    private JSONObject crashLog(p type, Throwable throwable, int signalCode, String message) throws Exception {
        return new JSONObject(new String(this.crash.buildCrashLog(false, this.context, type, 1, throwable, "info", signalCode, "", "", "", "", 0, message), StandardCharsets.UTF_8));
    }

    private File file(String path) {
        // Every stored file lives under nmscrash in the app's files folder.
        return new File(this.context.getFilesDir(), "nmscrash/" + path);
    }

    private File[] files(String folder) {
        // listFiles returns null for a folder that does not exist.
        return this.file(folder).listFiles();
    }

    private static JSONObject json(Receiver.Request request) throws Exception {
        return new JSONObject(request.text());
    }
}
