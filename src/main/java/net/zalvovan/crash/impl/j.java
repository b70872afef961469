package net.zalvovan.crash.impl;

class j {
    /**
     * Console capture modes: each line by UDP, or into a file.
     */
    enum a {
        REALTIME, FILE
    }
}
