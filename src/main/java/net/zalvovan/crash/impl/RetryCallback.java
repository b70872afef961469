/*
 * Reply handler for sendMetaInfo that controls resending through LogHandlerComponent's retryTimer
 * and retryCount. A response.a() of 0 stops and clears any running timer. A response.b() of 500 or
 * more, or a response.a() of 65537 or 65540, starts RetryTask, but only when no timer runs and
 * retries remain.
 */
package net.zalvovan.crash.impl;

import java.util.List;
import java.util.Map;
import java.util.Timer;

class RetryCallback
implements c0.c {
    final LogHandlerComponent handler;
    final e0.f metaInfo;

    RetryCallback(LogHandlerComponent handler, e0.f metaInfo) {
        this.handler = handler;
        this.metaInfo = metaInfo;
    }

    @Override
    public void a(l0 response, Map<String, List<String>> headers, String responseBody) {
        if (response.a() == 0) {
            if (this.handler.retryTimer != null) {
                this.handler.retryTimer.cancel();
                this.handler.retryTimer = null;
            }
        } else if ((response.b() >= 500 || response.a() == 65537 || response.a() == 65540) && this.handler.retryTimer == null && this.handler.retryCount != 0) {
            // Resend every 10 seconds until it succeeds or the retries run out
            this.handler.retryTimer = new Timer();
            this.handler.retryTimer.scheduleAtFixedRate(new RetryTask(this), 10000, 10000);
        }
    }
}
