/*
 * Collects device, app and display facts and returns most of them as plain strings. The
 * synchronous getters read Build constants, Settings.Secure, the package manager, telephony and
 * display metrics from the given Context or Activity. The two identifier lookups are asynchronous:
 * refreshAdid drives an AdvertisingIdHandler on its own background looper thread, and getAppSetId
 * asks Play services for the app set ID. Both hand the value to a caller-supplied callback instead
 * of returning it.
 */
package com.zalvovan.core.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class NativeDeviceInfo {

    public interface AdvertisingIdCallback {
        void onReceived(String result);
    }

    public interface AppSetIdCallback {
        void onAppSetId(String appSetId);
    }

    private final String tag = "NativeDeviceInfo";
    /**
     * Checked by name through containsClass, so the advertising ID path runs only when this class
     * is present at runtime.
     */
    private final String googleAdvertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private final String getAdvertisingIdThreadName = "getAdvertisingIdThread";

    /**
     * Returns this package's versionName, or "" when context is null or NameNotFoundException is
     * thrown, which is printed, not rethrown.
     */
    public final String getApplicationVersion(Context context) {
        String version = "";

        if (context == null) {
            return version;
        }

        try {
            context = context.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public final String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public final String getDeviceModel() {
        return Build.MODEL;
    }

    public final String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads ANDROID_ID, the same value getUdid returns; "" comes back only on platform levels
     * below CUPCAKE.
     */
    public final String getDeviceKey(Context context) {
        String androidId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    public final String getDeviceLanguageCode(Context context) {
        // Takes the configuration's primary locale as a BCP 47 tag, for example "en-US" rather
        // than the "en_US" form of toString.
        String languageTag = context.getApplicationContext().getResources().getConfiguration().locale.toLanguageTag();
        return languageTag;
    }

    /**
     * Without the ad identifier class, the callback gets "" at once on the caller's thread.
     * Otherwise each call starts a new background HandlerThread, and the value arrives later on
     * that thread.
     */
    public final void refreshAdid(Context context, AdvertisingIdCallback callback) {
        if (containsClass(googleAdvertisingIdClientClassName)) {
            HandlerThread thread = new HandlerThread(getAdvertisingIdThreadName, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            Looper looper = thread.getLooper();

            // The handler is bound to the new thread's looper. Its callback drops the
            // limit-ad-tracking flag, passes only the ID on, and then quits the looper so the
            // thread can end.
            AdvertisingIdHandler handler = new AdvertisingIdHandler(looper, context, new AdvertisingIdHandler.AdvertisingIdCallback() {
                @Override
                public void onReceived(String result, boolean limitAdTrackingEnabled) {

                    if (callback != null) {
                        callback.onReceived(result);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                        thread.quit();
                    }
                }
            });

            handler.sendEmptyMessage(0);
        }
        else {
            callback.onReceived("");
        }
    }

    public final String getUdid(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return "";
    }

    public final String getNetworkCarrierName(Context context) {
        // Uses the operator name of the current network registration; null or "" becomes
        // "UNKNOWN", so this never returns an empty name.
        TelephonyManager phoneTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = phoneTelephonyManager.getNetworkOperatorName();
        if (carrier == null || carrier.isEmpty()) {
            carrier = "UNKNOWN";
        }
        return carrier;
    }

    public final String getTag() {
        return tag;
    }

    private boolean containsClass(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns "" at once; the real ID reaches callback later, and only when the task succeeds.
     */
    public String getAppSetId(Context context, AppSetIdCallback callback) {
        AppSetIdClient client = AppSet.getClient(context);

        Task<AppSetIdInfo> task = client.getAppSetIdInfo();

        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo appSetIdInfo) {
                appSetIdInfo.getScope();

                String id = appSetIdInfo.getId();
                callback.onAppSetId(id);
            }
        });

        return "";
    }

    /**
     * Returns the pixel width and height as JSON, for example 1080 by 2400 gives {"x":1080,
     * "y":2400}. API 30+ uses real metrics, so both branches can differ on one device; a null
     * display leaves 0.
     */
    public String getScreenSize(Activity activity) {
        DisplayMetrics realMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display != null)
                display.getRealMetrics(realMetrics);
        } else {
            WindowManager service = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            service.getDefaultDisplay().getMetrics(realMetrics);
        }

        return "{" + "\"x\":" + realMetrics.widthPixels + ", " + "\"y\":" + realMetrics.heightPixels + "}";
    }

    /**
     * Returns density, which is dpi divided by 160, for example 2.75 at 440 dpi; it is read as in
     * getScreenSize.
     */
    public float getScaleFactor(Activity activity) {
        DisplayMetrics realMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display != null)
                display.getRealMetrics(realMetrics);
        } else {
            WindowManager service = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            service.getDefaultDisplay().getMetrics(realMetrics);
        }

        return realMetrics.density;
    }

    public int getTargetSdkVersion(Activity activity) {
        return activity.getApplicationContext().getApplicationInfo().targetSdkVersion;
    }
}
