package com.zalvovan.pushnotification.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.zalvovan.pushnotification.notification.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for runtime permissions with only a context: it opens its own invisible activity
 * (PermissionActivity, registered in the manifest), which asks and hands the answer back.
 */
public class PermissionRequestManager {

    private static final String EXTRA_PERMISSIONS = "permissions";

    private static final String EXTRA_REQUEST = "request";

    private static PermissionRequestManager INSTANCE;

    /**
     * The listeners of the requests not answered yet, by request number.
     */
    private final Map<Integer, PermissionsResultListener> pendingListeners = new HashMap<>();

    private int lastRequest;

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
    public synchronized void requestPermission(Context context, String[] permissions, PermissionsResultListener listener) {
        pendingListeners.put(++lastRequest, listener);
        context.startActivity(new Intent(context, PermissionActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_REQUEST, lastRequest)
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
            PermissionsResultListener listener;
            synchronized (manager) {
                listener = manager.pendingListeners.remove(getIntent().getIntExtra(EXTRA_REQUEST, 0));
            }
            if (listener != null) {
                listener.onRequestPermissionsResult(permissions, grantResults, manager.areNotificationsEnabled(this));
            }
            finish();
        }
    }
}
