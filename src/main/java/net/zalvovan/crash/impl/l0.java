package net.zalvovan.crash.impl;

/**
 * Result of one request.
 */
class l0 {
    private final int code;
    private final int status;

    l0(int code, int status) {
        this.code = code;
        this.status = status;
    }

    /**
     * 0 when a 2xx came back; else the HTTP status, or the g0.A code of the failure (1 when it
     * has none).
     */
    int a() {
        return this.code;
    }

    /**
     * The HTTP status, -1 when no answer came.
     */
    int b() {
        return this.status;
    }
}
