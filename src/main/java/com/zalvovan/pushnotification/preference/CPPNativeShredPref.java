/*
 * Lazily created singleton over the "cpp_native_shared" preference file, which must be opened with
 * init() before any read. Boolean options are stored as strings and count as set only when they
 * equal "true", ignoring case. A missing key reads as "" and so means false. The nickname read
 * here is what NotificationController puts into push text.
 */
package com.zalvovan.pushnotification.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.pushnotification.data.CommonLogData;
import com.zalvovan.pushnotification.util.DLog;

public class CPPNativeShredPref extends BaseSharedPreferences {

    private static final String SHARED_NAME_NATIVE_SHARE = "cpp_native_shared";

    // shared data keys
    private static final String KEY_ALLOW_FOREGROUND_LOCAL_PUSH = "AllowForegroundLocalPush";
    private static final String KEY_ALLOW_FOREGROUND_NOTICE_PUSH = "AllowForegroundNoticePush";
    private static final String KEY_ALLOW_FOREGROUND_GAME_PUSH = "AllowForegroundGamePush";
    private static final String KEY_USE_LOG = "UseLog";
    private static final String KEY_COMMON_LOG_JSON = "CommonLogJson";
    private static final String KEY_LOG_URL = "LogURL";
    /**
     * Public so other code can refer to the nickname key directly.
     */
    public static final String KEY_PUSH_NICKNAME = "PushNickname";

    private static CPPNativeShredPref cppNativeShredPref = null;

    private SharedPreferences sharedPref;

    private CPPNativeShredPref() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CPPNativeShredPref getInstance() {
        if (cppNativeShredPref == null) {
            cppNativeShredPref = new CPPNativeShredPref();
        }
        return cppNativeShredPref;
    }

    public void init(Context context) {
        // The application context is used so the singleton does not hold on to a shorter-lived
        // context such as an activity.
        sharedPref = context.getApplicationContext().getSharedPreferences(
                SHARED_NAME_NATIVE_SHARE,
                Context.MODE_PRIVATE);
    }

    public boolean isAllowForegroundLocalPush() {
        String data = this.getString(KEY_ALLOW_FOREGROUND_LOCAL_PUSH);
        return data.equalsIgnoreCase("true");
    }

    public boolean isAllowForegroundNoticePush() {
        String data = this.getString(KEY_ALLOW_FOREGROUND_NOTICE_PUSH);
        return data.equalsIgnoreCase("true");
    }

    public boolean isAllowForegroundGamePush() {
        String data = this.getString(KEY_ALLOW_FOREGROUND_GAME_PUSH);
        return data.equalsIgnoreCase("true");
    }

    /**
     * Only ever turns logging on; any stored value other than "true" leaves DLog.useLog as it was.
     */
    public void setUseLog() {
        String data = this.getString(KEY_USE_LOG);
        if (data.equalsIgnoreCase("true")) {
            DLog.useLog = true;
        }
    }

    public CommonLogData getCommonLogData() {
        // Missing keys give empty strings for both the JSON and the URL.
        return new CommonLogData(getString(KEY_COMMON_LOG_JSON), getString(KEY_LOG_URL));
    }

    public String getPushNickname() {
        return this.getString(KEY_PUSH_NICKNAME, "");
    }

    @Override
    public SharedPreferences getPreferences() {
        return this.sharedPref;
    }
}
