package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.pushnotification.log.PushLogSender;

import java.util.Collections;

/**
 * Gets the delete intent of a remote notification that the user dismissed and sends the dismiss
 * log.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

    public static final String ACTION_DISMISS = "com.zalvovan.pushnotification.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        new PushLogSender().sendLog(Collections.singletonList("DISMISS"), intent.getStringExtra("gameCode"),
                intent.getStringExtra("pushId"), intent.getStringExtra("abTest"));
    }
}
