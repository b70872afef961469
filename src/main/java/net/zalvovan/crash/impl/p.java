package net.zalvovan.crash.impl;

/**
 * Crash types.
 */
enum p {
    CUSTOM, PLATFORM, NDK, ANR, JAVA_CHECKED, UNITY_CHECKED, UNITY_UNCHECKED;

    /**
     * The code a crash log carries for the type.
     */
    static int a(p type) {
        return type.ordinal();
    }
}
