package com.zalvovan.pushnotification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalvovan.pushnotification.local.LocalNotificationManager;
import com.zalvovan.pushnotification.notification.NotificationChannelManager;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.permission.PermissionRequestManager;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.remote.RemoteNotificationManager;
import com.zalvovan.pushnotification.util.DLog;

/**
 * Static facade over the singleton managers; it holds no state of its own besides the permission
 * codes.
 */
public class PushNotification {

    /**
     * Not assigned, so it keeps Java's default 0. The codes are 0 for granted, -1 for denied and
     * -99 when no runtime permission applies.
     */
    public static int PERMISSION_CODE_GRANTED;
    public static int PERMISSION_CODE_DENIED = -1;
    public static int PERMISSION_CODE_NONE = -99;

    public interface RemotePushTokenListener {
        public void onNewToken(String token);
    }

    public interface NotificationPermissionResultListener {
        void onRequestPermissionResult(int resultCode);
    }

    /**
     * Request for a remote push token. The result (the token) will be delivered via a callback
     * passed as parameter
     *
     * @param pushTokenCallback The callback implementation that handle the result
     */
    public static void requestRemotePushToken(
        final Context context,
        final RemotePushTokenListener pushTokenCallback) {
        CPPNativeShredPref.getInstance().setUseLog();
        DLog.d("Call requestRemotePushToken");
        // The token is logged and then forwarded. pushTokenCallback must be non-null, or the call
        // throws when the token arrives rather than here.
        RemoteNotificationManager.getInstance().requestRemotePushToken(token -> {
            DLog.d("onNewToken : " + token);
            pushTokenCallback.onNewToken(token);
        });
    }

    /**
     * Schedules a Notification to be triggered at the configured interval in seconds
     *
     * @param message Notification texted message
     * @param title Title to be displayed on the Notification
     * @param groupId Notification Group ID
     * @param seconds Interval in seconds
     * @param executeUrl Destination URL
     * @param attachmentUrl Notification Image resource
     * @param extra Extra content
     * @param largeIconUrl Large icon image to be displayed
     * @param bigContentText Expanded text message of the push notification
     * @param bigContentTitle Expanded title of the push notification
     * @param context Application context
     * @return the Notification ID of the scheduled work, or a negative error code
     */
    public static int setLocalNotification(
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
        Context context
    ) {
        // Same as the full overload with an empty customChannelId.
        return setLocalNotification(message, title, groupId, seconds, executeUrl, attachmentUrl,
            extra, largeIconUrl, bigContentText, bigContentTitle, "", context);
    }

    /**
     * Schedules a Notification to be triggered at the configured interval in seconds
     *
     * @param message          Notification texted message
     * @param title            Title to be displayed on the Notification
     * @param groupId          Notification Group ID
     * @param seconds          Interval in seconds
     * @param executeUrl       Destination URL
     * @param attachmentUrl    Notification Image resource
     * @param extra            Extra content
     * @param largeIconUrl     Large icon image to be displayed
     * @param bigContentText   Expanded text message of the push notification
     * @param bigContentTitle  Expanded title of the push notification
     * @param customChannelId  Notification channel ID
     * @param context          Application context
     * @return the Notification ID of the scheduled work, or a negative error code
     */
    public static int setLocalNotification(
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
            String customChannelId,
            Context context
            ) {
        // Nulls become "" because the manager calls message.isEmpty() and stores every string in
        // WorkManager Data. A null message therefore returns ERR_CONTENT (-4) instead of throwing.
        return LocalNotificationManager.getInstance().setLocalNotification(
                message == null ? "" : message,
                title == null ? "" : title,
                groupId, seconds,
                executeUrl == null ? "" : executeUrl,
                attachmentUrl == null ? "" : attachmentUrl,
                extra  == null ? "" : extra,
                largeIconUrl  == null ? "" : largeIconUrl,
                bigContentText  == null ? "" : bigContentText,
                bigContentTitle  == null ? "" : bigContentTitle,
                customChannelId  == null ? "" : customChannelId,
                context
            );
    }

    /**
     * Cancels or removes from the Push Notification Queue the specified Local Notification
     *
     * @param context Application context
     * @param workNotificationId Worker ID of the Notification to be removed from the Queue
     * @return true if the cancel request was issued, false if the ID is not greater than 0
     */
    public static boolean cancelLocalNotification(Context context, int workNotificationId) {
        DLog.d("Call cancelLocalNotification : " + workNotificationId);
        return LocalNotificationManager.getInstance().cancelLocalNotification(
            context,
            workNotificationId
        );
    }

    /**
     * Cleans and cancel all Local Push Notification stored in the Application Queue
     *
     * @param context Application context
     */
    public static void cancelAllLocalNotifications(Context context) {
        DLog.d("Call cancelAllLocalNotifications");
        LocalNotificationManager.getInstance().cancelAllLocalNotifications(context);
    }

    /**
     * Checks if the Push Notification has been enabled or disabled from the device options
     *
     * @param context Application context
     * @return 2 = Push Notification is enabled, 1 = Push Notification is disabled
     */
    public static int getNotificationSetting(Context context) {
        DLog.d("Call getNotificationSetting");
        // Returns 2 for enabled and 1 for disabled, not a boolean or 0/1, so callers must compare
        // against these values.
        return NotificationUtils.isNotificationEnabled(context) ? 2 : 1;
    }

    public static int getCurrentNotificationPermissionCode(Context context) {
        DLog.d("Call getCurrentNotificationPermissionCode");
        int permissionStatus = PERMISSION_CODE_NONE;
        // Notification permission is only a runtime permission from Android 13 (API 33). On older
        // devices the result stays PERMISSION_CODE_NONE (-99).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean areEnable = PermissionRequestManager.getInstance().areNotificationsEnabled(context);
            permissionStatus = areEnable ? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
        }
        return permissionStatus;
    }

    /**
     * Request notification permission
     * @param context application context
     * @param listener result listener
     */
    public static void requestNotificationPermission(Context context, NotificationPermissionResultListener listener) {
        DLog.d("Call requestNotificationPermission");
        // There are three outcomes. Below Android 13 the result is NONE at once. On 13+ with a
        // target below 13, the default channel is created and the result is NONE. Otherwise the
        // system dialog is shown and the result arrives later through the callback. The listener
        // must be non-null on every path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isTargetingTiramisuOrAbove(context)) {
                String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
                PermissionRequestManager.getInstance().requestPermission(
                    context,
                    permissions,
                    new PermissionRequestManager.PermissionsResultListener() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean areEnable) {
                            // Only areEnable decides the code; permissions and grantResults are
                            // ignored.
                            int permissionStatus = areEnable ? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
                            listener.onRequestPermissionResult(permissionStatus);
                        }
                    });
            }
            else {
                // App targets below Android 13: only create the default channel
                NotificationChannelManager channelManager = new NotificationChannelManager();
                // On Android 13 the system itself prompts an app targeting below 13 when its first
                // channel is created. The outcome is not known here, hence NONE.
                channelManager.createDefaultChannel(context);
                listener.onRequestPermissionResult(PERMISSION_CODE_NONE);
            }
        }
        else {
            listener.onRequestPermissionResult(PERMISSION_CODE_NONE);
        }
    }

    /**
     * Open settings screen to enable notification permission
     * @param context application context
     */
    public static void openAppNotificationSettings(Context context) {
        DLog.d("Call openAppNotificationSettings");
        PermissionRequestManager.getInstance().openAppNotificationSettings(context);
    }

    /**
     * Saves the remote setting response
     * @param responseBody response body
     */
    public static void setRemoteSettingResponse(String responseBody) {
        DLog.d("Call setRemoteSettingResponse : " + responseBody);
        NotificationSharedPref.getInstance().saveRemoteSettingResponse(responseBody);
    }

    /**
     * Update custom notification channels
     * @param context application context
     */
    public static void updateCustomChannels(Context context) {
        DLog.d("Call updateCustomChannels");
        NotificationChannelManager channelManager = new NotificationChannelManager();
        channelManager.updateCustomChannels(context);
    }

    /**
     * getTargetSdkVersion(String) exists only from API 31. If the version check fails or the
     * lookup throws, the value stays 0 and the method returns false.
     */
    private static boolean isTargetingTiramisuOrAbove(Context context) {
        int targetSdkVersion = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                targetSdkVersion = context.getPackageManager().getTargetSdkVersion(context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
    }
}
