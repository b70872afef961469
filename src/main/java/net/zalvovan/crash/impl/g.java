package net.zalvovan.crash.impl;

import java.util.ArrayList;

/**
 * Breadcrumbs: the trail of the current session's events that crash logs carry. It takes
 * breadcrumbs while it is on.
 */
class g
extends d {
    /**
     * The trail keeps the latest breadcrumbs.
     */
    private static final int LIMIT = 100;
    private final ArrayList<byte[]> current = new ArrayList<byte[]>();

    public void b() {
        b.set(false);
    }

    public void d() {
        b.set(true);
    }

    synchronized ArrayList<byte[]> a(i kind) {
        return new ArrayList<byte[]>(this.current);
    }

    /**
     * Ends the current session's trail.
     */
    synchronized void h() {
        this.current.clear();
    }

    /**
     * Adds the event's body.
     */
    synchronized void a(String name, j kind, e0.h event) {
        if (!this.a()) {
            return;
        }
        this.current.add(event.a());
        if (this.current.size() > LIMIT) {
            this.current.remove(0);
        }
    }

    enum i {
        CURRENT_SESSION_BREADCRUMB
    }

    enum j {
        BREADCRUMB_NETWORK_EVENT
    }
}
