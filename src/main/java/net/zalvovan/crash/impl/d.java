package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the crash-log components: a context, the enabled flag and this process's session id.
 */
abstract class d {
    /**
     * Made once a process. Stored files whose name lacks it come from earlier sessions.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "");
    Context context;
    final AtomicBoolean b = new AtomicBoolean(false);

    boolean a() {
        return this.b.get();
    }

    static String c() {
        return SESSION_ID;
    }

    /**
     * Turns the component off.
     */
    public abstract void b();

    /**
     * Starts the component.
     */
    public abstract void d();
}
