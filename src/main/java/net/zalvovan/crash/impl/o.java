package net.zalvovan.crash.impl;

/**
 * Signal codes that a crash log carries for out-of-memory crashes, outside the range of real
 * signals.
 */
enum o {
    NATIVE_OUT_OF_MEMORY(1001), VM_OUT_OF_MEMORY(1002);

    final int a;

    o(int code) {
        this.a = code;
    }
}
