package com.zalvovan.pushnotification.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.zalvovan.pushnotification.notification.NotificationUtils;

/**
 * Asks for runtime permissions with only a context: it opens its own invisible activity
 * (PermissionActivity, registered in the manifest), which asks and hands the answer back.
 */
public class PermissionRequestManager {

    private static final String EXTRA_PERMISSIONS = "permissions";

    private static PermissionRequestManager INSTANCE;

    /**
     * The listener of the request that is showing; a new request replaces it.
     */
    private PermissionsResultListener pendingListener;

    public interface PermissionsResultListener {
        void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean areEnable);
    }

    private PermissionRequestManager() {
    }

    public static synchronized PermissionRequestManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PermissionRequestManager();
        }
        return INSTANCE;
    }

    public boolean areNotificationsEnabled(Context context) {
        return NotificationUtils.isNotificationEnabled(context);
    }

    /**
     * The listener gets the system's answer, with areEnable read after it.
     */
    public void requestPermission(Context context, String[] permissions, PermissionsResultListener listener) {
        pendingListener = listener;
        context.startActivity(new Intent(context, PermissionActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens this app's notification settings (its app details screen below Android 8).
     */
    public void openAppNotificationSettings(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The translucent activity that asks for the permissions of its intent and finishes with the
     * answer.
     */
    public static class PermissionActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Asked once; a recreated activity waits for the answer already asked for.
            if (savedInstanceState == null) {
                requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionRequestManager manager = getInstance();
            PermissionsResultListener listener = manager.pendingListener;
            manager.pendingListener = null;
            if (listener != null) {
                listener.onRequestPermissionsResult(permissions, grantResults, manager.areNotificationsEnabled(this));
            }
            finish();
        }
    }
}
