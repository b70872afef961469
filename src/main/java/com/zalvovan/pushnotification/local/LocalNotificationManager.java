/*
 * Schedules delayed local notifications as WorkManager one-time jobs that run
 * LocalNotificationWorker, and cancels them one at a time or all together. setLocalNotification
 * checks its input, picks an ID, packs the payload into Data and enqueues unique work named with
 * the prefix plus notificationId. cancelLocalNotification builds the same name, so the ID returned
 * from scheduling is the key for cancelling it. cancelAllLocalNotifications relies on the shared
 * main tag that every scheduled job carries.
 */
package com.zalvovan.pushnotification.local;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;

import java.util.concurrent.TimeUnit;

public class LocalNotificationManager {

    /**
     * Negative codes returned by setLocalNotification in place of a notification ID.
     */
    static final int ERR_SECONDS = -1;
    static final int ERR_GROUP_ID = -2;
    static final int ERR_CONTENT = -4;

    private static final String TAG = "LocalPushNotification";

    /**
     * This prefix starts the unique work name, the group tag and the groupKey.
     */
    private static final String TAG_PREFIX_WORK = "CPP-Local-";

    private static final String TAG_PREFIX_GROUP = TAG_PREFIX_WORK + "Group-";

    private static final String TAG_MAIN_WORK = TAG_PREFIX_WORK + "Notification";

    /**
     * Created lazily in getInstance. The method is synchronized, so concurrent first calls still
     * create only one instance.
     */
    private static LocalNotificationManager INSTANCE;

    private LocalNotificationManager() {
    }

    public static synchronized LocalNotificationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocalNotificationManager();
        }
        return INSTANCE;
    }

    public int setLocalNotification(
        String message,
        String title,
        int groupId,
        int seconds,
        String executeUrl,
        String attachmentUrl,
        String extra,
        String largeIconUrl,
        String bigContentText,
        String bigContentTitle,
        String channelId,
        Context context
    ) {
        DLog.d("Call setLocalNotification ----------\n"
                + "message: " + message + "\n"
                + "title: " + title + "\n"
                + "groupId: " + groupId + "\n"
                + "delaySeconds: " + seconds + "\n"
                + "executeUrl: " + executeUrl + "\n"
                + "attachmentUrl: " + attachmentUrl + "\n"
                + "extra: " + extra + "\n"
                + "largeIconUrl: " + largeIconUrl + "\n"
                + "bigContentText: " + bigContentText + "\n"
                + "bigContentTitle: " + bigContentTitle + "\n"
                + "customChannelId: " + channelId + "\n"
                + "----------");
        // Checks run in order, so seconds 0 with groupId -1 returns ERR_SECONDS. message must not
        // be null. The PushNotification entry point turns null into "", which is then rejected
        // here with ERR_CONTENT.
        if (seconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0");
            return ERR_SECONDS;
        }

        if (groupId < 0) {
            Log.d(TAG, "groupId must be equal to or greater than 0");
            return ERR_GROUP_ID;
        }

        if (message.isEmpty()) {
            Log.d(TAG, "payload.content is empty");
            return ERR_CONTENT;
        }

        int notificationId = NotificationUtils.getNotificationId(context.getApplicationContext());
        // For example, groupId 5 gives 300000005. Below API 24 this value is the payload ID, so
        // all notifications of one group share it. The returned value and the work name still use
        // notificationId.
        int localGroupId = groupId + 300000000; // To differentiate UIPush and Local-Notification (300M+)
        int id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? notificationId : localGroupId;

        // groupKey carries the offset group ID, for example CPP-Local-300000005.
        final Data inputData = new Data.Builder()
                .putInt("notificationId", id)
                .putInt("groupId", localGroupId)
                .putString("groupKey", TAG_PREFIX_WORK + localGroupId)
                .putString("title", title)
                .putString("alert", message)
                .putString("large-icon", largeIconUrl)
                .putString("big-title", bigContentTitle)
                .putString("big-alert", bigContentText)
                .putString("bigPictureUrl", attachmentUrl)
                .putString("executeUrl", executeUrl)
                .putString("extraKeys", extra)
                .putString("channelId", channelId)
                .build();
        // The main tag lets cancelAllLocalNotifications find this job. The group tag uses the raw
        // groupId, for example CPP-Local-Group-5, not the offset one.
        final OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                        .setInputData(inputData)
                        .setInitialDelay(seconds, TimeUnit.SECONDS)
                        .addTag(TAG_MAIN_WORK)
                        .addTag(TAG_PREFIX_GROUP + groupId)
                        .build();
        // APPEND chains this request after any pending work with the same name instead of
        // replacing that work.
        WorkManager.getInstance(context)
                   .enqueueUniqueWork(TAG_PREFIX_WORK + notificationId, ExistingWorkPolicy.APPEND, workRequest);
        DLog.d("LocalNotification scheduled - notificationId: " + notificationId);
        return notificationId;
    }

    public boolean cancelLocalNotification(Context context, int workRequestNotificationId) {
        DLog.d("cancelNotification - notificationID: " + workRequestNotificationId);
        // IDs of zero or below are rejected. A true result only means a cancel was issued, not
        // that matching work existed.
        if (workRequestNotificationId <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.");
            return false;
        }
        WorkManager.getInstance(context).cancelUniqueWork(TAG_PREFIX_WORK + workRequestNotificationId);
        return true;
    }

    public void cancelAllLocalNotifications(Context context) {
        // Every job from setLocalNotification carries TAG_MAIN_WORK, so this cancels them across
        // all groups.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG_MAIN_WORK);
    }
}
