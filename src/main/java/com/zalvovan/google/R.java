package com.zalvovan.google;

public final class R {
    private R() {}
}
