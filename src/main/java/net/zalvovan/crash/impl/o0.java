package net.zalvovan.crash.impl;

class o0 {
    /**
     * True when the object can be used.
     */
    static boolean a(Object object) {
        return object != null;
    }
}
