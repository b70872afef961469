/*
 * Lazily creates a single UnityPlugin, capturing Unity's current Activity on the first call. That
 * first call also creates the ThermalStateHelper, so thermal reporting starts when instance() is
 * first called.
 */
package com.zalvovan.thermalstatehelper;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityPlugin {
    private static Activity _context;
    private static UnityPlugin _instance = null;
    private static ThermalStateHelper _thermalStateHelper = null;

    public static UnityPlugin instance() {
        if (_instance == null) {
            _instance = new UnityPlugin();
            _context = UnityPlayer.currentActivity;
        }
        if (_thermalStateHelper == null) {
            _thermalStateHelper = new ThermalStateHelper(_context.getApplicationContext());
        }
        return _instance;
    }
}
