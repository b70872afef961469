/*
 * Reports whether the device declares the HPE_EXPERIENCE Play feature, which this code treats as
 * running on Google Play Games.
 */
package com.zalvovan.google.util;

import android.app.Activity;
import android.content.pm.PackageManager;

public class GoogleNativeUtils {
    public static boolean isRunOnGooglePlayGames(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        return packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }
}
