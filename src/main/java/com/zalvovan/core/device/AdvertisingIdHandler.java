package com.zalvovan.core.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id on the looper it is given, so the lookup never runs on the caller's
 * thread. Message 0 starts one lookup; the result goes to the callback on that looper.
 */
public class AdvertisingIdHandler extends Handler {

    public interface AdvertisingIdCallback {
        void onReceived(String result, boolean limitAdTrackingEnabled);
    }

    private final Context context;
    private final AdvertisingIdCallback callback;

    public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback callback) {
        super(looper);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Any failure of the lookup, or a null id, reports "" and false.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 0) {
            return;
        }

        String id = "";
        boolean limitAdTrackingEnabled = false;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info.getId() != null) {
                id = info.getId();
                limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        callback.onReceived(id, limitAdTrackingEnabled);
    }
}
