/*
 * Forwards device thermal status to Unity's UnityInterop.HandleThermalStatusChange as a decimal
 * string. The constructor sends the current status immediately, then registers a listener that
 * sends every later change.
 */
package com.zalvovan.thermalstatehelper;

import android.content.Context;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

public class ThermalStateHelper {
    private PowerManager _powerManager;
    private PowerManager.OnThermalStatusChangedListener thermalListener;

    public ThermalStateHelper(Context context) {
        this._powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The initial status goes out before the listener exists, so Unity has a value even if no
        // change ever occurs.
        UnityPlayer.UnitySendMessage("UnityInterop", "HandleThermalStatusChange", String.valueOf(this._powerManager.getCurrentThermalStatus()));
        this.thermalListener = new PowerManager.OnThermalStatusChangedListener() {
            public void onThermalStatusChanged(int status) {
                UnityPlayer.UnitySendMessage("UnityInterop", "HandleThermalStatusChange", String.valueOf(status));
            }
        };
        this._powerManager.addThermalStatusListener(this.thermalListener);
    }

    /**
     * Uses the same listener instance stored at construction, which removal requires.
     */
    public void unregisterThermalListener() {
        this._powerManager.removeThermalStatusListener(this.thermalListener);
    }
}
