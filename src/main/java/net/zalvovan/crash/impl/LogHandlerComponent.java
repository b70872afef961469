/*
 * Builds and sends payloads: crash and ping data are returned as bytes, while network events,
 * round logs, app-load data and console files are saved under files/nmscrash and POSTed through
 * s.a, with the body type set by options.b(). d() must run first: it clears the round and load
 * folders, creates roundLog, crashLog and networkLog, sends leftovers and the app-load payload,
 * then sets the flag b. Many entry points return early while a() is false. Reply callbacks read
 * Retry-When to set the q.NETWORK switch or retryDelay, which with networkSending decides when
 * network files flush. RetryCallback and RetryTask resend metadata using the shared retryCount and
 * retryTimer.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogHandlerComponent
extends d {
    /**
     * Static, so every instance shares one worker thread, and sendRoundLogs tasks run one at a
     * time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private k config;
    /**
     * options.b() selects the format for new payloads: true gives r.d.FlatbuffersV3 and fbs in
     * saved file names, false gives r.d.Json. Resends of saved files go by the file name instead.
     */
    private CrashReportNDKSupport options;
    private g breadcrumbs;
    /**
     * These three are created in d(). setSessionId and setUserId check crashLog and networkLog for
     * null, so calls made before d() have no effect on them.
     */
    private e0.a roundLog;
    private e0.b crashLog;
    private e0.g networkLog;
    /**
     * Stays null until responseHandler sees a qualifying Console-Tracking header. Each such reply
     * replaces it, and flushConsole does nothing while it is null.
     */
    private i consoleHandler = null;
    /**
     * Three-digit suffix for network file names, e.g. 0 gives sessionId.000. Past 999 the format
     * widens to four digits, such as .1000.
     */
    private AtomicInteger networkFileIndex = new AtomicInteger();
    /**
     * Set true when a delayed flush is scheduled, so later files wait for it. It is cleared by
     * every batch reply and by several early exits of the flush and send paths.
     */
    private AtomicBoolean networkSending = new AtomicBoolean(false);
    /**
     * Suffix counter for round file names, formatted the same way as networkFileIndex.
     */
    private AtomicInteger roundFileIndex = new AtomicInteger();
    /**
     * Written only by responseHandler: true after a reply with a non-zero response.a(), false
     * after a zero one. sendAppLoadFiles resends only while it is true.
     */
    private boolean loadEnabled = false;
    /**
     * Milliseconds to wait before flushing network files, taken from a numeric Retry-When header
     * given in seconds. 0 means flush immediately.
     */
    private long retryDelay = 0;
    /**
     * Remaining metadata resends, starting from 5. RetryTask lowers it on each run, and
     * RetryCallback starts no timer once it is 0.
     */
    int retryCount = 5;
    /**
     * Non-null while a metadata resend timer runs. RetryCallback creates one only when it is null,
     * which keeps a single resend schedule at a time.
     */
    Timer retryTimer;

    /**
     * Throws when context or options is null or when o0.a rejects configuration or breadcrumbs. No
     * log objects are created here; d() does that.
     */
    LogHandlerComponent(Context context, k configuration, CrashReportNDKSupport options, g breadcrumbs) throws Exception {
        if (context == null || !o0.a(configuration) || options == null || !o0.a(breadcrumbs)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.config = configuration;
        this.options = options;
        this.breadcrumbs = breadcrumbs;
    }

    /**
     * Clears the flag b. d() calls it on every failure path, leaving b false.
     */
    public void b() {
        b.set(false);
    }

    public void d() {
        try {
            // A second d() while a() is already true takes this branch and turns b off instead of
            // reinitialising.
            if (this.a()) {
                h.c("Exception occurred during BreadcrumbComponent initializing. Exception Message : Already enabled component.");
                this.b();
                return;
            }
            // Saved load and round files from before this run are deleted rather than resent.
            // Network files are kept, and sendNetworkLogs sends the ones from other sessions.
            this.deleteLoadFiles();
            this.deleteRoundFiles();

            // roundLog must exist before sendAppLoad, which takes its payload from roundLog.a().
            this.roundLog = new e0.a(this.config, this.options.b());
            this.crashLog = new e0.b(this.context, this.config, this.options.b());
            this.networkLog = new e0.g(this.context, this.config, this.options.b());

            // Runs before config.g is given networkLog.f(), so the leftover batch uses the
            // config.y() value read at this point.
            this.sendNetworkLogs();
            this.config.g(this.networkLog.f());
            this.sendConsoleFiles();
            this.sendAppLoad();
            // Reached only when every step above returned without throwing.
            b.set(true);
            h.d("f0 :::: Initializing Successfully Completed :::: ");
        }
        catch (Exception e) {
            h.c("Exception occurred during LogHandlerComponent initializing. Exception Message : " + e.getMessage());
            this.b();
        }
    }

    /**
     * Does nothing unless a() is true and a Console-Tracking reply has already created
     * consoleHandler.
     */
    void flushConsole() {
        if (!this.a()) {
            h.c("LogHandlerComponent is not available.");
            return;
        }
        if (this.consoleHandler != null) {
            this.consoleHandler.e();
        }
    }

    /**
     * Resends one saved app-load file, and only after a reply left loadEnabled true. The reply
     * again goes to responseHandler, so a zero response.a() deletes the load folder and stops
     * further resends.
     */
    boolean sendAppLoadFiles() {
        if (!this.a()) {
            h.c("LogHandlerComponent is not available.");
            return false;
        }
        if (!this.loadEnabled) {
            return false;
        }
        String loadUrl = !o0.a(this.config) ? "" : this.config.b(q.LOAD);
        if (TextUtils.isEmpty(loadUrl)) {
            h.c("Invalid ApploadURL. Do nothing.");
            this.networkSending.set(false);
            return false;
        }
        File loadDir = new File(this.context.getFilesDir(), "/nmscrash//load/");
        if (loadDir.listFiles().length < 1) {
            return false;
        }
        // Only the first entry is sent. File.listFiles gives no order guarantee, so which file
        // that is depends on the file system.
        File load = loadDir.listFiles()[0];
        byte[] body = n0.a(load);
        r.b requestOptions = new r.b();
        requestOptions.c(this.config.s());
        requestOptions.e(this.config.E());
        requestOptions.a(this.config.j());
        // The format comes from the file name, not from options.b(), so a file keeps the format it
        // was saved in. saveLoadLog names it sessionId.fbs when options.b() was true.
        if (load.getName().contains("fbs")) {
            requestOptions.a(r.d.FlatbuffersV3);
        } else {
            requestOptions.a(r.d.Json);
        }
        s.a(loadUrl, "POST", body, requestOptions.a().a(r.c.CommonLog), this.responseHandler);
        return true;
    }

    /**
     * Posts every saved round file as its own request. Returns true as soon as the requests are
     * started, not when they are accepted.
     */
    boolean sendRoundFiles() {
        if (!this.a()) {
            h.c("LogHandlerComponent is not available.");
            return false;
        }
        String roundUrl = !o0.a(this.config) ? "" : this.config.b(q.ROUND);
        if (TextUtils.isEmpty(roundUrl)) {
            h.c("Invalid RoundURL. Do nothing.");
            this.networkSending.set(false);
            return false;
        }
        File roundDir = new File(this.context.getFilesDir(), "/nmscrash//round/");
        if (roundDir.listFiles().length < 1) {
            return false;
        }
        for (final File roundFile : roundDir.listFiles()) {
            byte[] body = n0.a(roundFile);
            r.b requestOptions = new r.b();
            requestOptions.c(this.config.s());
            requestOptions.e(this.config.E());
            requestOptions.a(this.config.j());
            if (roundFile.getName().contains("fbs")) {
                requestOptions.a(r.d.FlatbuffersV3);
            } else {
                requestOptions.a(r.d.Json);
            }
            // Each callback captures its own file, so a reply with response.a() of 0 deletes only
            // that file. The rest stay for the next call.
            s.a(roundUrl, "POST", body, requestOptions.a().a(r.c.CommonLog), new c0.c(){

                @Override
                public void a(l0 response, Map<String, List<String>> headers, String responseBody) {
                    if (response.a() == 0) {
                        roundFile.delete();
                    }
                }
            });
        }
        return true;
    }

    /**
     * Skipped when config.B() is false. Otherwise building and sending happen on the shared
     * executor thread, not on the caller's.
     */
    public void sendRoundLogs() {
        if (!this.config.B()) {
            return;
        }
        Runnable sendRoundLog = new Runnable(){

            @Override
            public void run() {
                // An empty round URL drops this round entirely; nothing is saved for a later
                // resend.
                final String roundUrl = LogHandlerComponent.this.config.b(q.ROUND);
                if (TextUtils.isEmpty(roundUrl)) {
                    h.c("Invalid RoundURL. Do nothing.");
                    return;
                }
                // The values below are set on the object returned by clone(), not on the roundLog
                // that sendAppLoad reads. A null result ends the task.
                final e0.a clonedRoundLog = (e0.a)LogHandlerComponent.this.roundLog.clone();
                if (clonedRoundLog == null) {
                    h.c("Error to clone for RoundLogDomain");
                    return;
                }
                clonedRoundLog.b(LogHandlerComponent.this.config.L());
                clonedRoundLog.a(p0.c());
                clonedRoundLog.a(LogHandlerComponent.this.config.x());
                final byte[] body = clonedRoundLog.a();
                // A null or empty payload is neither sent nor saved.
                if (body != null && body.length > 0) {
                    final byte[] compressedBody = p0.a(body);
                    r.b requestOptions = new r.b();
                    requestOptions.c(LogHandlerComponent.this.config.s());
                    requestOptions.e(LogHandlerComponent.this.config.E());
                    requestOptions.a(LogHandlerComponent.this.config.j());
                    // Format follows options.b(), matching the .fbs suffix that saveRoundLog adds
                    // for the same flag, so sendRoundFiles later resends the file with the same
                    // type.
                    if (LogHandlerComponent.this.options.b()) {
                        requestOptions.a(r.d.FlatbuffersV3);
                    } else {
                        requestOptions.a(r.d.Json);
                    }
                    c0.c callback = new c0.c(){

                        @Override
                        public void a(l0 response, Map<String, List<String>> headers, String responseBody) {
                            // On a non-zero response.a(), the same bytes that were posted are
                            // saved as a round file for sendRoundFiles. A zero result needs no
                            // further work.
                            if (response.a() != 0) {
                                try {
                                    LogHandlerComponent.this.saveRoundLog(LogHandlerComponent.this.options.b(), compressedBody);
                                }
                                catch (IOException e) {
                                    h.c("Error to save RoundLog");
                                }
                            }
                        }
                    };
                    s.a(roundUrl, "POST", compressedBody, requestOptions.a().a(r.c.CommonLog), callback);
                }
            }
        };
        executor.execute(sendRoundLog);
    }

    /**
     * Forwards the id to networkLog and crashLog. Before d() creates them the call changes
     * nothing, and the id is not kept for later.
     */
    public void setSessionId(String sessionId) {
        if (this.networkLog != null) {
            this.networkLog.b(sessionId);
        }
        if (this.crashLog != null) {
            this.crashLog.b(sessionId);
        }
    }

    /**
     * Same forwarding and null handling as setSessionId, for the user id.
     */
    public void setUserId(String userId) {
        if (this.networkLog != null) {
            this.networkLog.a(userId);
        }
        if (this.crashLog != null) {
            this.crashLog.a(userId);
        }
    }

    /**
     * Gathers device metrics, the stack text and breadcrumbs, and writes them into crashLog with
     * crashLog.a(...). Returns crashLog.d() when isGlobal is true, else crashLog.a(). An empty
     * array means a() was false.
     */
    byte[] buildCrashLog(boolean isGlobal, Context context, p type, long occurTimestamp, Throwable throwable, String threadInfo, int signalCode, String fileList, String thumbnail, String thumbnailError, String initLog, int reportType, String exceptionMessage) {
        if (!this.a()) {
            h.c("LogHandlerComponent is not available.");
            return new byte[0];
        }
        String encodedLogcat = "";
        int logcatLimit = this.config.w();
        // Logcat is attached only when the limit is positive and either
        // config.n().getLogcatLogReporting() or config.v() is true. Otherwise an empty string is
        // passed.
        if (logcatLimit > 0 && (this.config.n().getLogcatLogReporting() || this.config.v())) {
            encodedLogcat = p0.a(logcatLimit);
        }
        long batteryStatus = p0.g(context);
        long screenBrightness = p0.c(context);
        long runningProcessCount = p0.i();
        long procCpuUsage = p0.j();
        long systemUsedMemory = p0.c(false, "");
        long systemLeftMemory = p0.a(false, "");
        // -1 is kept as the value below KitKat, or when p0.a(context) returns an empty string.
        long appUsedMemory = -1;
        long appLeftMemory = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String procInfo = p0.a(context);
            if (!TextUtils.isEmpty(procInfo)) {
                appUsedMemory = p0.c(true, procInfo);
                appLeftMemory = p0.a(true, procInfo);
            }
        }
        long internalStorageLeft = p0.f();
        long serviceMemoryUsage = p0.e();
        long sharedMemoryUsage = p0.d();
        String mainProcName = this.config.l();
        int screenHeight = p0.b(context);
        int screenWidth = p0.e(context);
        int crashType = p.a(type);
        String stackTrace = "";
        String encodedException = "";
        // For types other than CUSTOM and PLATFORM, the stack text prefers the throwable, then
        // threadInfo, then buildStackTrace(type, null). That last call yields a full thread dump
        // for NDK and an empty string otherwise.
        if (!p.CUSTOM.equals(type) && !p.PLATFORM.equals(type)) {
            if (throwable != null) {
                stackTrace = this.buildStackTrace(type, throwable);
            } else if (!TextUtils.isEmpty(threadInfo)) {
                stackTrace = threadInfo;
            } else {
                stackTrace = this.buildStackTrace(type, null);
            }
            // NDK crashes carry exceptionMessage, or "N/A" when it is empty. Other types derive
            // the text from the stack through p0.e.
            if (type == p.NDK) {
                encodedException = !TextUtils.isEmpty(exceptionMessage) ? exceptionMessage : "N/A";
            } else {
                encodedException = p0.e(stackTrace);
            }
        } else {
            // CUSTOM and PLATFORM require a non-null throwable, since its message is read here,
            // and take their stack text from threadInfo as given.
            encodedException = throwable.getMessage();
            stackTrace = threadInfo;
        }
        ArrayList<byte[]> breadcrumbsList = new ArrayList<byte[]>();
        // These six types attach the current session's breadcrumbs. Other types, such as NDK, send
        // an empty list and call breadcrumbs.h() instead.
        if (p.ANR.equals(type) || p.JAVA_CHECKED.equals(type) || p.UNITY_CHECKED.equals(type) || p.UNITY_UNCHECKED.equals(type) || p.CUSTOM.equals(type) || p.PLATFORM.equals(type)) {
            if (o0.a(this.breadcrumbs)) {
                breadcrumbsList = this.breadcrumbs.a(g.i.CURRENT_SESSION_BREADCRUMB);
            }
        } else {
            this.breadcrumbs.h();
        }
        // For NDK, any signal other than -1 is replaced by o.NATIVE_OUT_OF_MEMORY.a, so 11 is
        // stored as that value while -1 passes through. Otherwise a java.lang.OutOfMemoryError
        // throwable maps to o.VM_OUT_OF_MEMORY.a.
        if (p.NDK.equals(type) && signalCode != -1) {
            signalCode = o.NATIVE_OUT_OF_MEMORY.a;
        } else if (throwable != null && throwable.getClass().getCanonicalName().equals("java.lang.OutOfMemoryError")) {
            signalCode = o.VM_OUT_OF_MEMORY.a;
        }
        this.crashLog.a(occurTimestamp, signalCode, crashType, encodedException, stackTrace, fileList, breadcrumbsList, screenBrightness, batteryStatus, runningProcessCount, procCpuUsage, systemUsedMemory, systemLeftMemory, appUsedMemory, appLeftMemory, internalStorageLeft, serviceMemoryUsage, sharedMemoryUsage, mainProcName, screenHeight, screenWidth, encodedLogcat, thumbnail, thumbnailError, initLog, reportType);
        return isGlobal ? this.crashLog.d() : this.crashLog.a();
    }

    /**
     * Wraps the arguments in a new e0.c and returns its g() bytes. Unlike buildCrashLog, it keeps
     * no state.
     */
    byte[] buildPingLog(boolean isGlobal, String accountId, String gameId, long occurTimestamp, final String pingList) {
        if (!this.a()) {
            h.c("LogHandlerComponent is not available.");
            return new byte[0];
        }
        // A gameId that isn't a decimal int, including null, leaves -1. For example, "123" gives
        // 123 and "abc" gives -1.
        int gameCode = -1;
        try {
            gameCode = Integer.parseInt(gameId);
        }
        catch (NumberFormatException e) {
        }
        e0.c pingLog = new e0.c(this.config.s(), accountId, gameCode, occurTimestamp, pingList, isGlobal);
        return pingLog.g();
    }

    /**
     * Reuses logNetworkEvent with the URL split into protocol, host, path and query, empty game
     * and account fields, and config.x() as user data. url must be non-null.
     */
    void logNetworkError(String threadName, URL url, int result, long requestTime, long totalTime, int requestType, Exception e) {
        if (!this.a()) {
            h.c("LogHandlerComponent is not available.");
            return;
        }
        this.logNetworkEvent(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), threadName, requestType, result, totalTime, requestTime, e, "", "", this.config.x());
    }

    /**
     * Records one network event as a breadcrumb and a saved file, then calls scheduleNetworkFlush.
     * Returns false when the event is dropped or the write fails. It is synchronized with
     * flushNetworkLogs on this instance, so writing and flushing never interleave.
     */
    synchronized boolean logNetworkEvent(String scheme, String host, String request, String query, String connectionInfo, int responseCode, int requestMethod, long responseTime, long requestTime, Exception error, String metaGameCode, String metaAccountId, String metaUserData) {
        if (!this.a()) {
            h.c("LogHandlerComponent is not available.");
            return false;
        }
        if (!this.isNetworkAllowed()) {
            return false;
        }
        // Request method values of 30000 or more are dropped before any breadcrumb or file is
        // made; 29999 is kept.
        if (requestMethod >= 30000) {
            return false;
        }
        String sessionId = d.c();
        // Without a session id from d.c() there is no file name to use, so nothing is recorded.
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }
        int exceptionCode = responseCode;
        // An exception overrides responseCode with the code that g0.A lists for its canonical
        // class name, or with 1 when the class is not listed.
        if (error != null) {
            Integer code = g0.A.get(error.getClass().getCanonicalName());
            exceptionCode = code != null ? code : 1;
        }
        // "/a" with query "x=1" gives "/a?x=1"; with a null query it gives "/a".
        String requestPath = query == null ? request : request + "?" + query;
        e0.h networkData = new e0.h(scheme, host, requestPath, connectionInfo, exceptionCode, "", requestMethod, responseTime, requestTime, metaUserData, p0.c(), metaGameCode, metaAccountId, this.options.b());
        if (o0.a(this.breadcrumbs)) {
            // The breadcrumb is added before the payload is checked, so an event with an empty
            // payload still appears there.
            this.breadcrumbs.a(null, g.j.BREADCRUMB_NETWORK_EVENT, networkData);
        }
        byte[] networkLogData = networkData.a();
        if (networkLogData == null || networkLogData.length <= 0) {
            return false;
        }
        // Session "s1" and index 4 give s1.fbs.004 when options.b() is true, and s1.004 otherwise.
        // The fbs part lets flushNetworkLogs pick the format from the name.
        File networkFile = this.options.b() ? new File(this.context.getFilesDir(), "/nmscrash//network/" + sessionId + "." + "fbs." + String.format("%03d", this.networkFileIndex.getAndIncrement())) : new File(this.context.getFilesDir(), "/nmscrash//network/" + sessionId + "." + String.format("%03d", this.networkFileIndex.getAndIncrement()));
        try {
            n0.a(networkLogData, networkFile);
            // The flush runs only after the write succeeds, so the new file is among those
            // flushNetworkLogs lists.
            this.scheduleNetworkFlush();
            return true;
        }
        catch (IOException e) {
            h.c("Error to save networkLogData!");
            return false;
        }
    }

    /**
     * Names the file sessionId.NNN.fbs or sessionId.NNN from roundFileIndex. sendRoundFiles reads
     * the fbs part to pick the format.
     */
    private void saveRoundLog(boolean isGlobal, byte[] roundLogData) throws IOException {
        File roundFile;
        if (roundLogData == null || roundLogData.length < 0) {
            return;
        }
        String sessionId = d.c();
        if (isGlobal) {
            roundFile = new File(this.context.getFilesDir(), "/nmscrash//round/" + sessionId + "." + String.format("%03d", this.roundFileIndex.getAndIncrement()) + ".fbs");
        } else {
            roundFile = new File(this.context.getFilesDir(), "/nmscrash//round/" + sessionId + "." + String.format("%03d", this.roundFileIndex.getAndIncrement()));
        }
        n0.a(roundLogData, roundFile);
    }

    /**
     * One name per session, sessionId.fbs or sessionId, with no counter, so this session's load
     * payload always maps to the same path.
     */
    private void saveLoadLog(boolean isGlobal, byte[] appLoadLogData) throws IOException {
        File loadFile;
        if (appLoadLogData == null || appLoadLogData.length < 0) {
            return;
        }
        String sessionId = d.c();
        if (isGlobal) {
            loadFile = new File(this.context.getFilesDir(), "/nmscrash//load/" + sessionId + ".fbs");
        } else {
            loadFile = new File(this.context.getFilesDir(), "/nmscrash//load/" + sessionId);
        }
        n0.a(appLoadLogData, loadFile);
    }

    /**
     * Runs at startup. Files whose name lacks the current session id come from earlier sessions.
     * Only data accepted by the flatbuffers check is batched in the snapshot of config.y(), which
     * gives the header values. Files of the current session stay for flushNetworkLogs.
     */
    private void sendNetworkLogs() {
        String sessionId = d.c();
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        File networkDir = new File(this.context.getFilesDir(), "/nmscrash//network/");
        File[] networkFiles = networkDir.listFiles();
        ArrayList<File> outdatedFiles = new ArrayList<File>();
        for (File networkFile : networkFiles) {
            // Uses contains, not equality: any name that includes the current session id is kept
            // for flushNetworkLogs.
            if (networkFile.getName().contains(sessionId)) continue;
            outdatedFiles.add(networkFile);
        }
        if (outdatedFiles.size() > 0) {
            networkFiles = outdatedFiles.toArray(new File[outdatedFiles.size()]);
            ArrayList<byte[]> outdatedBytes = new ArrayList<byte[]>();
            for (File outdatedFile : networkFiles) {
                byte[] outdatedData = n0.a(outdatedFile);
                if (!FlatbuffersUtils.a(FlatbuffersUtils.a.NETWORK_LOG_DATA, outdatedData)) continue;
                outdatedBytes.add(outdatedData);
            }
            String snapshot = this.config.y();
            if (!TextUtils.isEmpty(snapshot)) {
                try {
                    e0.g domain = new e0.g(this.config, snapshot);
                    domain.a(outdatedBytes);
                    // The format of the whole batch follows the first outdated file's name.
                    boolean isFbs = outdatedFiles.get(0).getName().contains("fbs");
                    // false makes sendNetworkBatch take header values from the snapshot-built
                    // domain instead of the current config.
                    this.sendNetworkBatch(isFbs, domain, false);
                }
                catch (JSONException e) {
                }
            }
            // Every outdated file is removed. That includes files that failed the check, and files
            // never sent because the snapshot was empty or a JSONException was thrown.
            this.deleteFiles(outdatedFiles.toArray(networkFiles));
        }
    }

    /**
     * Saves the app-load payload first, so that sendAppLoadFiles can resend it, then posts it with
     * responseHandler. Returns false when the URL or payload is empty or the save fails; in those
     * cases nothing is posted.
     */
    private boolean sendAppLoad() {
        String loadUrl = !o0.a(this.config) ? "" : this.config.b(q.LOAD);
        if (TextUtils.isEmpty(loadUrl)) {
            h.c("Invalid ApploadURL. Do nothing.");
            return false;
        }
        byte[] initData = this.roundLog.a();
        if (initData == null || initData.length <= 0) {
            return false;
        }
        // The saved file and the request body are the same p0.a result, so a resend posts
        // identical bytes.
        byte[] compressedData = p0.a(initData);
        try {
            this.saveLoadLog(this.options.b(), compressedData);
        }
        catch (IOException e) {
            h.c("Error to save ApploadLog");
            return false;
        }
        r.b requestOptions = new r.b();
        requestOptions.c(this.config.s());
        requestOptions.e(this.config.E());
        requestOptions.a(this.config.j());
        if (this.options.b()) {
            requestOptions.a(r.d.FlatbuffersV3);
        } else {
            requestOptions.a(r.d.Json);
        }
        s.a(loadUrl, "POST", compressedData, requestOptions.a().a(r.c.CommonLog), this.responseHandler);
        return true;
    }

    /**
     * Picks one console file and uploads it to consoleUrl/<config.s()>/android/<config.L()>. With
     * files in console_current, all but the last listed, plus everything in console_last, go to
     * n0.b, and the last one moves into console_last. Otherwise only the last file of console_last
     * is sent. For example, current [a, b, c] and last [x] send a, b and x to n0.b, and c moves to
     * console_last/c and is uploaded.
     */
    private void sendConsoleFiles() {
        String consoleUrl = this.config.a("console_file", null);
        if (TextUtils.isEmpty(consoleUrl)) {
            return;
        }
        File currentConsoleDir = new File(this.context.getFilesDir(), "/nmscrash//console_current/");
        File lastConsoleDir = new File(this.context.getFilesDir(), "/nmscrash//console_last/");
        File[] currentFiles = currentConsoleDir.listFiles();
        File[] lastFiles = lastConsoleDir.listFiles();
        if (currentFiles != null && currentFiles.length > 0) {
            if (currentFiles.length > 1) {
                for (int n = 0; n < currentFiles.length - 1; ++n) {
                    n0.b(currentFiles[n]);
                }
            }
            if (lastFiles != null && lastFiles.length > 0) {
                for (File file : lastFiles) {
                    n0.b(file);
                }
            }
            // "Last" here means last in listFiles order, which File does not define.
            File newLast = currentFiles[currentFiles.length - 1];
            File lastFile = new File(this.context.getFilesDir(), "/nmscrash//console_last/" + newLast.getName());
            newLast.renameTo(lastFile);
            consoleUrl = consoleUrl + "/" + this.config.s() + "/android/" + this.config.L();
            s.a(consoleUrl, lastFile);
        } else if (lastFiles != null && lastFiles.length > 0) {
            if (lastFiles.length > 1) {
                for (int n = 0; n < lastFiles.length - 1; ++n) {
                    n0.b(lastFiles[n]);
                }
            }
            File lastFile = lastFiles[lastFiles.length - 1];
            consoleUrl = consoleUrl + "/" + this.config.s() + "/android/" + this.config.L();
            s.a(consoleUrl, lastFile);
        }
    }

    /**
     * networklog_count, which must be a decimal integer and defaults to 1, is the batch size.
     * Nothing is sent until at least that many files exist, and then all of them are read, from
     * the last listed down to files[0], and deleted. For example, with count 3 and 5 files, files
     * 4 to 0 are sent and all 5 are removed.
     */
    private synchronized void flushNetworkLogs() {
        int networkFlushCount = Integer.parseInt(this.config.a("networklog_count", "1"));
        File[] files = this.listNetworkFiles();
        if (files.length < networkFlushCount) {
            // Clearing the flag lets the next saved file schedule another delayed flush.
            this.networkSending.set(false);
            return;
        }
        String latencyUrl = !o0.a(this.config) ? "" : this.config.b(q.NETWORK);
        if (TextUtils.isEmpty(latencyUrl)) {
            this.networkSending.set(false);
            h.c("Invalid LatencyURL. Do nothing.");
            return;
        }
        // Files that waited for a delayed flush go in the same batch
        int sendFileCount = files.length;
        ArrayList<byte[]> body = new ArrayList<byte[]>();
        for (int n = 0; n < sendFileCount; ++n) {
            byte[] data = n0.a(files[sendFileCount - 1 - n]);
            // Every file's format is judged by the name of files[0]. In fbs mode, data failing the
            // FlatbuffersUtils check is skipped, while Json data is added unchecked.
            boolean isFbs = files[0].getName().contains("fbs");
            if (isFbs && !FlatbuffersUtils.a(FlatbuffersUtils.a.NETWORK_LOG_DATA, data)) continue;
            body.add(data);
        }
        // Deletion happens before the request, so the files are gone whatever the reply; skipped
        // data is deleted too.
        this.deleteFiles(files);
        if (body.size() != 0) {
            // Reuses networkLog from d() with the current config headers (true), unlike the
            // startup batch in sendNetworkLogs.
            this.networkLog.a(body);
            boolean isFbs = files[0].getName().contains("fbs");
            this.sendNetworkBatch(isFbs, this.networkLog, true);
        }
    }

    /**
     * With retryDelay 0, the flush runs at once on the caller's thread, still holding the
     * logNetworkEvent lock, and networkSending is not consulted. A Retry-When of "30" gives 30000
     * ms and instead schedules one flush 30 seconds later.
     */
    private void scheduleNetworkFlush() {
        TimerTask flushTask = new TimerTask(){
            @Override
            public void run() {
                LogHandlerComponent.this.flushNetworkLogs();
            }
        };
        // Wait for the delay the server asked for before sending again; while a delayed flush is
        // pending, it takes this file too
        if (!this.networkSending.get() && this.retryDelay != 0) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask(){

                @Override
                public void run() {
                    flushTask.run();
                    // The one-shot Timer cancels itself after its flush, so its thread ends.
                    timer.cancel();
                }
            }, this.retryDelay);
            // Set after scheduling. It blocks further timers until a flush exit or a batch reply
            // clears it.
            this.networkSending.set(true);
        } else if (this.retryDelay == 0) {
            this.flushNetworkLogs();
        }
    }

    /**
     * Returns every file in the network folder, of any session, in File.listFiles order, which is
     * unspecified.
     */
    private File[] listNetworkFiles() {
        File networkDir = new File(this.context.getFilesDir(), "/nmscrash//network/");
        return networkDir.listFiles();
    }

    /**
     * Removes every saved round file, whichever session wrote it. d() calls it before new rounds
     * are created.
     */
    private void deleteRoundFiles() {
        File roundDir = new File(this.context.getFilesDir(), "/nmscrash//round/");
        File[] roundList = roundDir.listFiles();
        for (File file : roundList) {
            file.delete();
        }
    }

    /**
     * Removes every saved app-load file. d() calls it at startup, and responseHandler calls it
     * after a reply with response.a() of 0.
     */
    private void deleteLoadFiles() {
        File loadDir = new File(this.context.getFilesDir(), "/nmscrash//load/");
        File[] loadList = loadDir.listFiles();
        for (File file : loadList) {
            file.delete();
        }
    }

    /**
     * False once config.a(q.NETWORK) is true; a Retry-When: never reply sets that same key through
     * config.a(q.NETWORK, true).
     */
    private boolean isNetworkAllowed() {
        return !this.config.a(q.NETWORK);
    }

    /**
     * Posts one network batch. useConfigHeaders picks header values from the current config or
     * from the batch itself. The body is FlatbuffersV3 from batch.d() only when both options.b()
     * and isFbs are true, else Json from batch.e().
     */
    private void sendNetworkBatch(boolean isFbs, e0.g batch, boolean useConfigHeaders) {
        if (!this.isNetworkAllowed()) {
            return;
        }
        String latencyUrl = !o0.a(this.config) ? "" : this.config.b(q.NETWORK);
        if (TextUtils.isEmpty(latencyUrl)) {
            this.networkSending.set(false);
            h.c("Invalid LatencyURL. Do nothing.");
            return;
        }
        c0.c callback = new c0.c(){

            @Override
            public void a(l0 response, Map<String, List<String>> headers, String responseBody) {
                // The header is lower-cased with the default locale. "never" sets the q.NETWORK
                // switch. A number of seconds sets retryDelay: "5" gives 5000 ms, and "0" returns
                // to immediate flushing. A non-number resets it to 0. With no header, retryDelay
                // is unchanged.
                if (headers != null && headers.get("Retry-When") != null) {
                    String retryHeader = headers.get("Retry-When").get(0);
                    if (!TextUtils.isEmpty(retryHeader)) {
                        if (retryHeader.toLowerCase(Locale.getDefault()).equals("never")) {
                            LogHandlerComponent.this.config.a(q.NETWORK, true);
                        } else {
                            try {
                                LogHandlerComponent.this.retryDelay = Long.parseLong(retryHeader) * 1000;
                            }
                            catch (NumberFormatException e) {
                                LogHandlerComponent.this.retryDelay = 0;
                            }
                        }
                    }
                }
                // Cleared on every reply, so the next saved file can schedule a delayed flush
                // again.
                LogHandlerComponent.this.networkSending.set(false);
            }
        };
        r.b requestOptions = new r.b();
        if (useConfigHeaders) {
            requestOptions.c(this.config.s());
            requestOptions.e(this.config.E());
            requestOptions.a(this.config.j());
        } else {
            requestOptions.c(batch.b());
            requestOptions.e(batch.c());
            requestOptions.a(batch.a());
        }
        byte[] sendBody;
        if (this.options.b() && isFbs) {
            requestOptions.a(r.d.FlatbuffersV3);
            sendBody = p0.a(batch.d());
        } else {
            requestOptions.a(r.d.Json);
            sendBody = p0.a(batch.e());
        }
        s.a(latencyUrl, "POST", sendBody, requestOptions.a().a(r.c.CommonLog), callback);
    }

    /**
     * Sends a finished ping result with its own header values. The reply is ignored, so a failed
     * ping is not retried.
     */
    private void sendPingLog(e0.i pingLog) {
        if (pingLog == null) {
            return;
        }
        String pingUrl = !o0.a(this.config) ? "" : this.config.b(q.PING);
        if (TextUtils.isEmpty(pingUrl)) {
            h.c("Invalid Ping URL. Do nothing.");
            return;
        }
        c0.c callback = new c0.c(){

            @Override
            public void a(l0 response, Map<String, List<String>> headers, String responseBody) {
            }
        };
        r.b requestOptions = new r.b();
        requestOptions.c(pingLog.b());
        requestOptions.e(pingLog.c());
        requestOptions.a(pingLog.a());
        byte[] sendBody;
        if (this.options.b()) {
            requestOptions.a(r.d.FlatbuffersV3);
            sendBody = p0.a(pingLog.d());
        } else {
            requestOptions.a(r.d.Json);
            sendBody = p0.a(pingLog.e());
        }
        s.a(pingUrl, "POST", sendBody, requestOptions.a().a(r.c.CommonLog), callback);
    }

    /**
     * Works like sendPingLog for httpstat results, using the q.HTTPSTAT URL. It is called from the
     * HttpstatChecker callback in responseHandler and has no a() check.
     */
    void sendHttpstatLog(e0.d httpstatLog) {
        if (httpstatLog == null) {
            return;
        }
        String httpstatUrl = !o0.a(this.config) ? "" : this.config.b(q.HTTPSTAT);
        if (TextUtils.isEmpty(httpstatUrl)) {
            h.c("Invalid Httpstat URL. Do nothing.");
            return;
        }
        c0.c callback = new c0.c(){

            @Override
            public void a(l0 response, Map<String, List<String>> headers, String responseBody) {
            }
        };
        r.b requestOptions = new r.b();
        requestOptions.c(httpstatLog.b());
        requestOptions.e(httpstatLog.c());
        requestOptions.a(httpstatLog.a());
        byte[] sendBody;
        if (this.options.b()) {
            requestOptions.a(r.d.FlatbuffersV3);
            sendBody = p0.a(httpstatLog.d());
        } else {
            requestOptions.a(r.d.Json);
            sendBody = p0.a(httpstatLog.e());
        }
        s.a(httpstatUrl, "POST", sendBody, requestOptions.a().a(r.c.CommonLog), callback);
    }

    /**
     * Posts metadata with two header values from metaInfo. RetryCallback handles the reply, and
     * RetryTask calls this again for each resend, which creates a fresh RetryCallback each time.
     */
    void sendMetaInfo(e0.f metaInfo) {
        if (metaInfo == null) {
            return;
        }
        String metaInfoUrl = !o0.a(this.config) ? "" : this.config.b(q.METAINFO);
        if (TextUtils.isEmpty(metaInfoUrl)) {
            h.c("Invalid MetaInfo URL. Do nothing.");
            return;
        }
        c0.c callback = new RetryCallback(this, metaInfo);
        r.b requestOptions = new r.b();
        requestOptions.c(metaInfo.a());
        requestOptions.e(metaInfo.b());
        byte[] sendBody;
        if (this.options.b()) {
            requestOptions.a(r.d.FlatbuffersV3);
            sendBody = p0.a(metaInfo.c());
        } else {
            requestOptions.a(r.d.Json);
            sendBody = p0.a(metaInfo.d());
        }
        s.a(metaInfoUrl, "POST", sendBody, requestOptions.a().a(r.c.CommonLog), callback);
    }

    /**
     * Accepts null. delete results are ignored, so a file that cannot be removed stays in its
     * folder.
     */
    private void deleteFiles(File[] deleteFileList) {
        if (deleteFileList == null) {
            return;
        }
        for (File file : deleteFileList) {
            file.delete();
        }
    }

    /**
     * For NDK, it ignores the throwable and returns a dump of every live thread. Otherwise it
     * returns "" when there is no throwable or its trace is empty. In the remaining case it
     * returns the throwable and each cause printed by printStackTrace, followed by the same thread
     * dump.
     */
    private String buildStackTrace(p type, Throwable throwable) {
        if (p.NDK.equals(type)) {
            StringBuilder ndkStackTrace = new StringBuilder();
            Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
            if (stackTraces != null) {
                int threadIndex = 1;
                for (Map.Entry<Thread, StackTraceElement[]> stackTrace : stackTraces.entrySet()) {
                    Thread thread = stackTrace.getKey();
                    // Each block reads like "Thread 1:", then "Thread Name : main / Thread state :
                    // RUNNABLE", then one frame per line, then a blank line.
                    ndkStackTrace.append("Thread " + threadIndex + ":\n");
                    ndkStackTrace.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");
                    for (StackTraceElement element : thread.getStackTrace()) {
                        ndkStackTrace.append(element.toString() + "\n");
                    }
                    ndkStackTrace.append("\n");
                    ++threadIndex;
                }
            }
            return ndkStackTrace.toString();
        }
        if (throwable == null || throwable.getStackTrace().length == 0) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        Throwable currentThrowable = throwable;
        // Each link of the cause chain is printed with its own printStackTrace call into the one
        // writer.
        while (currentThrowable != null) {
            currentThrowable.printStackTrace(printWriter);
            currentThrowable = currentThrowable.getCause();
        }
        String stackTrace = stringWriter.toString();
        printWriter.close();
        StringBuilder stackTraceBuilder = new StringBuilder();
        stackTraceBuilder.append(stackTrace);
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        if (stackTraces != null) {
            int threadIndex = 1;
            stackTraceBuilder.append("\n");
            for (Map.Entry<Thread, StackTraceElement[]> stackTraceEntry : stackTraces.entrySet()) {
                Thread thread = stackTraceEntry.getKey();
                stackTraceBuilder.append("Thread " + threadIndex + ":\n");
                stackTraceBuilder.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");
                for (StackTraceElement element : thread.getStackTrace()) {
                    stackTraceBuilder.append(element.toString() + "\n");
                }
                stackTraceBuilder.append("\n");
                ++threadIndex;
            }
        }
        return stackTraceBuilder.toString();
    }

    /**
     * Reply handler shared by sendAppLoad and sendAppLoadFiles. Besides reading Retry-When, it can
     * start console tracking, launch ping and httpstat checks from the body, and it sets
     * loadEnabled.
     */
    private c0.c responseHandler = new c0.c(){

        @Override
        public void a(l0 response, Map<String, List<String>> headers, String responseBody) {
            String retryHeader;
            // Only "never" matters here; a numeric Retry-When does not change retryDelay on this
            // path.
            if (headers != null && headers.get("Retry-When") != null && !TextUtils.isEmpty(retryHeader = headers.get("Retry-When").get(0)) && retryHeader.toLowerCase(Locale.getDefault()).equals("never")) {
                LogHandlerComponent.this.config.a(q.NETWORK, true);
            }
            // Console tracking needs API 19 or later. "realtime" uses the console_udp URL and
            // "file" the console_file setting. Either one replaces any existing consoleHandler and
            // calls d() on the new one.
            if (headers != null && headers.get("Console-Tracking") != null && Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                String consoleTracking = headers.get("Console-Tracking").get(0);
                if (!TextUtils.isEmpty(consoleTracking)) {
                    if (consoleTracking.equals("realtime")) {
                        String url = LogHandlerComponent.this.config.a("console_udp", null);
                        if (!TextUtils.isEmpty(url)) {
                            LogHandlerComponent.this.consoleHandler = new i(LogHandlerComponent.this.context, LogHandlerComponent.this.config, j.a.REALTIME, url);
                            LogHandlerComponent.this.consoleHandler.d();
                        }
                    }
                    if (consoleTracking.equals("file")) {
                        String url = LogHandlerComponent.this.config.a("console_file", null);
                        if (!TextUtils.isEmpty(url)) {
                            LogHandlerComponent.this.consoleHandler = new i(LogHandlerComponent.this.context, LogHandlerComponent.this.config, j.a.FILE, null);
                            LogHandlerComponent.this.consoleHandler.d();
                        }
                    }
                }
            }
            // A body that isn't a JSON object skips both checks silently; absent keys just skip
            // that part.
            if (!TextUtils.isEmpty(responseBody)) {
                try {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    JSONArray pingHosts = jsonResponse.optJSONArray("pingHosts");
                    int pingCount = jsonResponse.optInt("pingCount", -1);
                    // pingCount defaults to -1, so pings run only when the body gives a positive
                    // count. Each non-empty host gets its own e0.i and k0 run, whose callback
                    // posts through sendPingLog.
                    if (pingHosts != null && pingCount > 0) {
                        for (int n = 0; n < pingHosts.length(); ++n) {
                            final String host = pingHosts.optString(n, "");
                            if (TextUtils.isEmpty(host)) continue;
                            e0.i pingLog = new e0.i(LogHandlerComponent.this.context, LogHandlerComponent.this.config, host, LogHandlerComponent.this.options.b());
                            new k0(LogHandlerComponent.this.config, LogHandlerComponent.this.options.b(), pingLog, host, pingCount).a(new k0.a(){

                                @Override
                                public void a(e0.i pingLog) {
                                    LogHandlerComponent.this.sendPingLog(pingLog);
                                }
                            });
                        }
                    }
                    JSONArray httpstatUrls = jsonResponse.optJSONArray("httpstatUrls");
                    // optInt without a default gives 0 when the key is absent. Httpstat checks
                    // also need options.c() to be true.
                    int httpstatCount = jsonResponse.optInt("httpstatCount");
                    if (httpstatUrls != null && httpstatCount > 0 && LogHandlerComponent.this.options.c()) {
                        for (int n = 0; n < httpstatUrls.length(); ++n) {
                            final String httpstatUrl = httpstatUrls.optString(n, "");
                            if (TextUtils.isEmpty(httpstatUrl)) continue;
                            e0.d httpstatLog = new e0.d(LogHandlerComponent.this.context, LogHandlerComponent.this.config, httpstatUrl, LogHandlerComponent.this.options.b());
                            new HttpstatChecker(LogHandlerComponent.this.config, LogHandlerComponent.this.options.b(), httpstatLog, httpstatUrl, httpstatCount).a(new HttpstatChecker.a(){

                                @Override
                                public void a(e0.d httpstatLog) {
                                    LogHandlerComponent.this.sendHttpstatLog(httpstatLog);
                                }
                            });
                        }
                    }
                }
                catch (JSONException e) {
                }
            }
            // A non-zero response.a() keeps load files for sendAppLoadFiles; zero deletes them and
            // stops resends.
            if (response.a() != 0) {
                LogHandlerComponent.this.loadEnabled = true;
            } else {
                LogHandlerComponent.this.loadEnabled = false;
                LogHandlerComponent.this.deleteLoadFiles();
            }
        }
    };

}
