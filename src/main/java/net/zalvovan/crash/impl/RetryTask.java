/*
 * Timer task that resends its RetryCallback's metadata through sendMetaInfo and lowers the shared
 * retryCount. When the count reaches zero, it stops and clears retryTimer.
 */
package net.zalvovan.crash.impl;

import java.util.TimerTask;

class RetryTask
extends TimerTask {
    final RetryCallback callback;

    RetryTask(RetryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.handler.sendMetaInfo(this.callback.metaInfo);
        --this.callback.handler.retryCount;
        if (this.callback.handler.retryCount == 0) {
            this.callback.handler.retryTimer.cancel();
            this.callback.handler.retryTimer = null;
        }
    }
}
