/*
 * Runs notification setup when the provider is created and serves no data. onCreate takes the
 * application context, initializes the two preference singletons, turns on logging for the native
 * one and registers the click receiver on that same context. The query, insert, update and delete
 * methods do nothing.
 */
package com.zalvovan.pushnotification;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.remote.NotificationClickReceiver;
import com.zalvovan.pushnotification.util.DLog;

public class ApplicationInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        DLog.d("ApplicationInitProvider created");
        // getContext can return null, in which case all setup is skipped. The application context
        // is passed on so the long-lived singletons hold a process-wide context.
        Context context = getContext();
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            NotificationSharedPref.getInstance().init(applicationContext);
            CPPNativeShredPref nativeSharedPref = CPPNativeShredPref.getInstance();
            nativeSharedPref.init(applicationContext);
            nativeSharedPref.setUseLog();
            NotificationClickReceiver notificationClickReceiver = new NotificationClickReceiver();
            notificationClickReceiver.setOnIntentEventReceiver(applicationContext);
        }
        // The setup above runs whatever this returns.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
        // Serves no data: query, getType and insert return null, and delete and update report zero
        // rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
