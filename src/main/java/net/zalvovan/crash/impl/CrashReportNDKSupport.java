package net.zalvovan.crash.impl;

/**
 * Options of the crash-log component, given by its caller.
 */
class CrashReportNDKSupport {
    private final boolean flatbuffers;
    private final boolean httpstat;
    private final boolean logcatLogReporting;

    CrashReportNDKSupport(boolean flatbuffers, boolean httpstat, boolean logcatLogReporting) {
        this.flatbuffers = flatbuffers;
        this.httpstat = httpstat;
        this.logcatLogReporting = logcatLogReporting;
    }

    /**
     * FlatbuffersV3 bodies and .fbs file names instead of Json.
     */
    boolean b() {
        return this.flatbuffers;
    }

    /**
     * Httpstat checks allowed.
     */
    boolean c() {
        return this.httpstat;
    }

    /**
     * Logcat lines in crash logs.
     */
    boolean getLogcatLogReporting() {
        return this.logcatLogReporting;
    }
}
