/*
 * Drives the crash-log component from the caller's side against a local Receiver. It maps every
 * endpoint of q to a receiver path, adds settings and options, builds LogHandlerComponent from
 * them, then scripts the receiver's answers and calls each job, printing results and what the
 * receiver got. Each receiver.answer(path, ...) is set before the call that reaches that path.
 * show() takes received requests by path in the order given. Receiver.until(...) comes before each
 * check of files or config that depends on work done off the test thread.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the caller's part of the crash-log component (jobs 25-34) against a receiver on
 * 127.0.0.1 (the test folder's Receiver), printing what each call returns and what the receiver
 * gets. Run: mvn -B -o test -Dtest=CrashComponentExample
 */
@RunWith(RobolectricTestRunner.class)
public class CrashComponentExample {
    private final Receiver receiver;

    public CrashComponentExample() throws Exception {
        // Created in the constructor, so the receiver exists before run() builds any URL from it.
        this.receiver = new Receiver();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<q, String> urls = new EnumMap<q, String>(q.class);
        // Each endpoint maps to the receiver path spelled by its lower-case name, e.g. a constant
        // NETWORK becomes "/network".
        for (q endpoint : q.values()) {
            urls.put(endpoint, this.receiver.url("/" + endpoint.name().toLowerCase(Locale.ROOT)));
        }
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("app_id", "nanarise");
        settings.put("api_key", "example-key");
        settings.put("version", "1.4.1");
        settings.put("user_id", "player-1");
        settings.put("networklog_count", "2");
        settings.put("console_file", this.receiver.url("/console"));
        CrashReportNDKSupport options = new CrashReportNDKSupport(false, true, true);
        k config = new k(context, urls, settings, options);
        g breadcrumbs = new g();
        breadcrumbs.d();
        LogHandlerComponent crash = new LogHandlerComponent(context, config, options, breadcrumbs);

        // 25, 26, 33, 34: the app-load answer fails once and asks for checks and a console file
        this.receiver.answer("/load", 500, "{\"pingHosts\":[\"127.0.0.1\"],\"pingCount\":2,\"httpstatUrls\":[\"" + this.receiver.url("/stat") + "\"],\"httpstatCount\":2}", "Console-Tracking", "file");
        crash.d();
        print("25 d() -> enabled " + crash.a());
        this.show("/load");
        print("33 the answer's pingHosts and httpstatUrls are measured and posted:");
        this.show("/stat", "/stat", "/ping", "/httpstat");
        // The second answer is 200, so the resend below clears the stored load files.
        this.receiver.answer("/load", 200, "");
        print("26 sendAppLoadFiles() -> " + crash.sendAppLoadFiles());
        this.show("/load");
        Receiver.until(() -> files(context, "load").length == 0);
        print("26 load files after the good answer: " + files(context, "load").length);

        // 27
        this.receiver.answer("/round", 503, "");
        crash.sendRoundLogs();
        this.show("/round");
        Receiver.until(() -> files(context, "round").length == 1);
        print("27 round file after the failed send: " + files(context, "round")[0].getName());
        this.receiver.answer("/round", 200, "");
        print("27 sendRoundFiles() -> " + crash.sendRoundFiles());
        this.show("/round");
        Receiver.until(() -> files(context, "round").length == 0);
        print("27 round files after the resend: " + files(context, "round").length);

        // 28, 31: two events make a batch of networklog_count
        crash.setSessionId("game-session-7");
        crash.setUserId("player-1");
        print("28 setSessionId(game-session-7), setUserId(player-1): see the network batch and crash log");
        print("31 logNetworkEvent() -> " + crash.logNetworkEvent("https", "127.0.0.1", "/api/login", "id=3", "main", 200, 1, 120, p0.c() - 120, null, "2001", "account-9", "vip"));
        crash.logNetworkError("main", new URL("https://127.0.0.1/api/shop"), 2, p0.c() - 3000, 3000, 0, new java.net.SocketTimeoutException("read timed out"));
        print("31 logNetworkError() stored one more");
        this.show("/network");

        // 29, 30, 32
        print("29 buildCrashLog(Json, JAVA_CHECKED) -> " + describe(crash.buildCrashLog(false, context, p.JAVA_CHECKED, p0.c(), new IllegalStateException("example"), null, -1, "", "", "", "init", 0, null)));
        print("29 buildCrashLog(FlatbuffersV3, NDK) -> " + describe(crash.buildCrashLog(true, context, p.NDK, p0.c(), null, null, 11, "", "", "", "init", 0, "SIGSEGV at 0x0")));
        print("30 buildPingLog() -> " + describe(crash.buildPingLog(false, "account-9", "2001", p0.c(), "127.0.0.1:1ms")));
        crash.sendMetaInfo(new e0.f(context, config));
        print("32 sendMetaInfo():");
        this.show("/metainfo");

        // 34, 25: flush the console file; the next start uploads it and "never" stops network logs
        crash.flushConsole();
        // Lists console_current under nmscrash to show what flushConsole() left there.
        print("34 flushConsole(); console files: " + Arrays.toString(new File(context.getFilesDir(), "nmscrash/console_current").list()));
        crash.d();
        print("25 second d() -> enabled " + crash.a());
        // A second component shares config, options and breadcrumbs; its /load answer carries
        // Retry-When: never. The console upload path is expected under app_id/android/user_id
        // before /load.
        LogHandlerComponent next = new LogHandlerComponent(context, config, options, breadcrumbs);
        this.receiver.answer("/load", 200, "", "Retry-When", "never");
        next.d();
        this.show("/console/nanarise/android/player-1", "/load");
        // Waits on config.a(q.NETWORK) so the network event below runs after the answer has taken
        // effect.
        Receiver.until(() -> config.a(q.NETWORK));
        print("26 after Retry-When: never, logNetworkEvent() -> " + next.logNetworkEvent("https", "127.0.0.1", "/api", null, "main", 200, 1, 5, p0.c(), null, "", "", ""));
        next.b();
        print("25 b() -> enabled " + next.a());
        this.receiver.stop();
    }

    private void show(String... paths) throws InterruptedException {
        for (String path : paths) {
            // Takes one request per path, in the order given, and prints its method, Content-Type
            // and the three X- headers.
            Receiver.Request request = this.receiver.take(path);
            print("   receiver <- " + request.method + " " + path + " [" + request.headers.getFirst("Content-Type") + ", X-App-Id " + request.headers.getFirst("X-App-Id") + ", X-Api-Key " + request.headers.getFirst("X-Api-Key") + ", X-Sdk-Version " + request.headers.getFirst("X-Sdk-Version") + "] " + describe(request.body));
        }
    }

    private static File[] files(Context context, String folder) {
        return new File(context.getFilesDir(), "nmscrash/" + folder).listFiles();
    }

    private static String describe(byte[] body) {
        // A body starting with '{' is printed as text, cut to 400 characters plus its byte count;
        // e.g. a 600-byte body prints 400 characters, then "... (600 bytes)". Other bodies of 8
        // bytes or more show bytes 4 to 7 as ASCII.
        if (body.length > 0 && body[0] == '{') {
            String text = new String(body, StandardCharsets.UTF_8);
            return text.length() > 400 ? text.substring(0, 400) + "... (" + body.length + " bytes)" : text;
        }
        return body.length >= 8 ? "FlatbuffersV3 " + new String(body, 4, 4, StandardCharsets.US_ASCII) + ", " + body.length + " bytes" : body.length + " bytes";
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
