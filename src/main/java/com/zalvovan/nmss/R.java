package com.zalvovan.nmss;

public final class R {
    private R() {
        // empty default constructor, to prevent instantiation
    }
}
