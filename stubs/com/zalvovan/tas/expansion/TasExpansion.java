package com.zalvovan.tas.expansion;

import android.content.Context;

import com.zalvovan.tas.OnMessageListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the expansion that the TAS manager app hands over (not to be had). It keeps the
 * game's listener and hands each message back to it: sendMessage at once, on the caller's thread;
 * sendAsyncMessage on a thread of its own, with the command's sequence number as its type.
 */
public class TasExpansion {

    private static String sdkVersion;
    private static OnMessageListener listener;
    private static final AtomicInteger asyncCount = new AtomicInteger();

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    /**
     * Fails for a listener that is not an OnMessageListener.
     */
    public static boolean initialize(Context context, Object messageListener) {
        if (!(messageListener instanceof OnMessageListener)) {
            return false;
        }
        listener = (OnMessageListener) messageListener;
        return true;
    }

    public static void sendMessage(int type, String message) {
        listener.onMessage(type, message);
    }

    public static void sendAsyncMessage(String command) {
        OnMessageListener target = listener;
        int number = asyncCount.incrementAndGet();
        new Thread(() -> target.onMessage(number, command), "TasExpansion-" + sdkVersion).start();
    }
}
