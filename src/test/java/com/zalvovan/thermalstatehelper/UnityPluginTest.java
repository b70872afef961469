/*
 * Checks that thermal status reaches Unity, where UnityOutput captures each UnitySendMessage call
 * as one text line. setUp starts every test at THERMAL_STATUS_LIGHT. The first test expects that
 * current value (1) when the plugin starts and one more line for the change to SEVERE (3), even
 * though instance() is called twice. The second test builds a helper directly and unregisters it,
 * after which a status change sends nothing.
 */
package com.zalvovan.thermalstatehelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.PowerManager;

import com.unity3d.player.UnityOutput;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {

    /**
     * Prefix of each captured line; the status value follows in parentheses.
     */
    private static final String TO_UNITY = "UnitySendMessage UnityInterop.HandleThermalStatusChange";

    private Activity activity;
    private PowerManager powerManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        powerManager = activity.getSystemService(PowerManager.class);
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
    }

    /** UnityPlugin keeps its helper for the process, so this is the one test that starts it. */
    @Test
    public void currentStatusAndEachChangeReachUnityOnce() {
        String out = UnityOutput.capture(() -> {
            UnityPlugin.instance();
            UnityPlugin.instance();
            shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        });

        assertEquals(TO_UNITY + "(1)\n" + TO_UNITY + "(3)\n", out);
    }

    @Test
    public void unregisterStopsTheChangeMessages() {
        ThermalStateHelper helper = new ThermalStateHelper(activity);
        helper.unregisterThermalListener();

        assertEquals("", UnityOutput.capture(() -> shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)));
    }
}
