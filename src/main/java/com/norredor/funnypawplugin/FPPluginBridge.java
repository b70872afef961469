/*
 * Exposes Android and security services to a Unity game through public methods called from the
 * Unity side. Certificate calls go to the NmssSa singleton, and disk and digest queries go to a
 * new LocalManager built on the stored Activity. Most results are returned directly, but
 * secRequestGetCertValue pushes its result back through UnitySendMessage to the FPNativeUtil
 * object. The Activity passed to the constructor must be set before any other call, and the Wi-Fi
 * manager is fetched once and cached.
 */
package com.norredor.funnypawplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.norredor.funnypawplugin.sys.LocalManager;
import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

public class FPPluginBridge
{
    private Activity mActivity;
    private WifiManager mWifiManager;

    /**
     * Calls the method named functionName on the Unity GameObject "FPNativeUtil", passing msg as
     * its single string argument.
     */
    static public void UnitySendMessage(String functionName, String msg)
    {
        UnityPlayer.UnitySendMessage("FPNativeUtil", functionName, msg);
    }

    public FPPluginBridge(Activity activity)
    {
        mActivity = activity;
    }

    // Security
    public void secRun(String argKey)
    {
        NmssSa.getInstObj().run(argKey);
    }

    public void secDetectApkIntgError()
    {
        NmssSa.getInstObj().detectApkIntgError(true, true);
    }

    /**
     * Performs the same lookup as secGetCertValue, but delivers the value to Unity's
     * OnSecurityCertValue handler instead of returning it.
     */
    public void secRequestGetCertValue(String certName)
    {
        String result = NmssSa.getInstObj().getCertValue(certName);
        UnitySendMessage("OnSecurityCertValue", result);
    }

    public String secGetCertValue(String certName)
    {
        String result = NmssSa.getInstObj().getCertValue(certName);
        return result;
    }

    public int getWIFIStrengthLevel(int numOfLevel)
    {
        try
        {
            // The service is looked up through the application context on the first call, and
            // later calls reuse the cached manager.
            if (mWifiManager == null)
            {
                mWifiManager = (WifiManager)mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            // Asking for numOfLevel + 1 buckets gives a result from 0 to numOfLevel; for example,
            // numOfLevel 4 yields 0 (weakest) to 4 (strongest). Any exception, such as a missing
            // service, returns -1.
            int currentLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numOfLevel + 1);

            return currentLevel;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Returns the package's versionName, or "" when the package manager cannot find this app's own
     * package.
     */
    public String getVersion()
    {
        PackageInfo pinfo;
        try
        {
            pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }

        return pinfo.versionName;
    }

    public String getAvailableDiskspace(String path)
    {
        // A fresh LocalManager is made per call because it keeps nothing but the context.
        LocalManager localManager = new LocalManager(mActivity);
        return localManager.getAvailableDiskspace(path);
    }

    public String[] getCachingPaths(String activeMusicTable)
    {
        LocalManager localManager = new LocalManager(mActivity);
        return localManager.getCachingPaths(activeMusicTable);
    }

    /**
     * Performs the same lookup as getVersion, with the same "" result on failure.
     */
    public String getAppVersion()
    {
        PackageInfo pinfo;
        try{
            pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),0);
        }
        catch(PackageManager.NameNotFoundException e){
            return "";
        }
        return pinfo.versionName;
    }
    public void openAnotherApp(String packageName)
    {
        try {
            // For a package that is not installed or has no launcher activity this intent is null,
            // and the resulting exception is logged under tag "Unity" rather than thrown.
            Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
            mActivity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Log.e("Unity", "openAnotherApp("+packageName+") : (Not found)" + e.getMessage());
        }
        catch (Exception e) {
            Log.e("Unity", "openAnotherApp("+packageName+") : " + e.getMessage());
        }

    }
    public void openGooglePlayGames()
    {
        openAnotherApp("com.google.android.play.games");
    }
    public boolean isQwertyKeyboard() {
        return mActivity.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }
    public boolean hasHPEExperience() {
        return mActivity
                .getPackageManager()
                .hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }
    /**
     * Reports true when the device has a hardware QWERTY keyboard or the HPE_EXPERIENCE system
     * feature. Any exception from either check leaves the result false.
     */
    public boolean isRunningOnPC() {
        boolean returnValue = false;
        try
        {
            if (isQwertyKeyboard() || hasHPEExperience()) {
                returnValue = true;
            }
        }
        catch (Exception e)
        {
        }
        return returnValue;
    }

}
