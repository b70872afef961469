package com.zalvovan.pushnotification.notification;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.preference.NotificationSharedPref;

import java.util.List;

public class NotificationUtils {

    /**
     * Notification ids wrap before the group summary ids (remote 200000, local 300000000 and up).
     */
    private static final int MAX_NOTIFICATION_ID = 200000;

    /**
     * Returns the saved id (1 the first time) and saves the next one, so each call gives a new id
     * from 1 to 199999. Synchronized so that a worker and FCMService never share an id.
     */
    public static synchronized int getNotificationId(Context context) {
        NotificationSharedPref sharedPref = NotificationSharedPref.getInstance();
        int notificationId = sharedPref.loadNotificationId();
        sharedPref.saveNotificationId(notificationId + 1 < MAX_NOTIFICATION_ID ? notificationId + 1 : 1);
        return notificationId;
    }

    /**
     * FLAG_UPDATE_CURRENT with FLAG_IMMUTABLE, which Android 12 requires and 6 (the minimum SDK)
     * already knows.
     */
    public static int getUpdateCurrentFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * True when this app's process is in the foreground and the screen is not locked.
     */
    public static boolean isAppForeground(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Also false when the user has turned off the channel that the notification would be posted
     * to: this custom channel when updateCustomChannels made it, else the default channel. A
     * channel that does not exist yet counts as on.
     */
    public static boolean isNotificationEnabled(Context context, String channelId) {
        NotificationChannelCompat channel = NotificationManagerCompat.from(context).getNotificationChannelCompat(
                NotificationSharedPref.getInstance().loadCustomChannelIdList().contains(channelId)
                        ? channelId : NotificationChannelManager.DEFAULT_CHANNEL_ID);
        return isNotificationEnabled(context)
                && (channel == null || channel.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE);
    }
}
