package net.zalvovan.crash.impl;

import android.util.Log;

/**
 * Log lines of the crash-log component.
 */
class h {
    private static final String TAG = "nmscrash";

    static void c(String message) {
        Log.e(TAG, message);
    }

    static void d(String message) {
        Log.d(TAG, message);
    }
}
