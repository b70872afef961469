/*
 * Turns a WorkManager request's input Data into a NotificationPayload marked LOCAL and hands it to
 * NotificationController. The click intent is built here, from the app's launch activity. The
 * foreground check comes first, and every path returns success, so WorkManager treats the work as
 * finished and does not retry it.
 */
package com.zalvovan.pushnotification.local;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;

/**
 * Runs after the delay of LocalNotificationManager.setLocalNotification and shows the local
 * notification from the request's Data, unless the app is in the foreground and
 * AllowForegroundLocalPush is off.
 */
public class LocalNotificationWorker extends Worker {

    public LocalNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // A skipped notification still returns success, so the request is treated as done rather
        // than failed.
        if (NotificationUtils.isAppForeground(context) && !CPPNativeShredPref.getInstance().isAllowForegroundLocalPush()) {
            DLog.d("Foreground local notification is NOT allowed");
            return Result.success();
        }

        Data data = getInputData();
        NotificationPayload payload = new NotificationPayload();
        payload.pushSendType = NotificationPayload.PushSendType.LOCAL;
        payload.notificationId = data.getInt("notificationId", 0);
        payload.notificationGroupId = data.getInt("groupId", 0);
        // Data.getString returns null for a missing key, so an absent key replaces the payload's
        // "" default with null.
        payload.notificationGroupKey = data.getString("groupKey");
        payload.contentTitle = data.getString("title");
        payload.contentText = data.getString("alert");
        payload.largeIconUrl = data.getString("large-icon");
        payload.bigContentTitle = data.getString("big-title");
        payload.bigContentText = data.getString("big-alert");
        payload.bigPictureUrl = data.getString("bigPictureUrl");
        payload.customChannelId = data.getString("channelId");
        // The notification id is used as the PendingIntent request code, so each local
        // notification keeps its own click intent and extras instead of updating another's.
        payload.clickIntent = getClickIntent(context, payload.notificationId,
                data.getString("executeUrl"), data.getString("extraKeys"));

        new NotificationController().showNotification(context, payload);
        return Result.success();
    }

    /**
     * Opens the launch activity with the push click action, the execute URL (when there is one)
     * and the extra.
     */
    private PendingIntent getClickIntent(Context context, int requestCode, String executeUrl, String extra) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // When the package has no launch activity, there is no click intent and the payload's
        // clickIntent stays null.
        if (intent == null) {
            return null;
        }
        if (!TextUtils.isEmpty(executeUrl)) {
            intent.putExtra("pushExecuteUrl", executeUrl);
        }
        // pushExtra is always put, even when it is null. NEW_TASK is needed to start an activity
        // from a non-activity context; SINGLE_TOP reuses an instance already on top.
        intent.putExtra("pushExtra", extra)
                .setAction(context.getPackageName() + ".push.action.CLICK")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, NotificationUtils.getUpdateCurrentFlag());
    }
}
