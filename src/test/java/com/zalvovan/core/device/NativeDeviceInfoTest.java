/*
 * Checks NativeDeviceInfo under Robolectric against a freshly set up UnityPlayerActivity:
 * identifiers, locale, target SDK, carrier, screen metrics and two asynchronous ID lookups.
 * Asynchronous results are gathered into single-element arrays or lists, and the test waits for
 * them with a latch or by idling the main looper before asserting.
 */
package com.zalvovan.core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NativeDeviceInfoTest {

    private Activity activity;
    private final NativeDeviceInfo info = new NativeDeviceInfo();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void deviceFactsWithTheCarrierFallback() {
        // Setting ANDROID_ID makes it the expected answer for both the device key and the UDID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", info.getDeviceKey(activity));
        assertEquals("a1b2", info.getUdid(activity));
        // The ko-rKR qualifier is expected back as a language tag, "ko-KR".
        assertEquals("ko-KR", info.getDeviceLanguageCode(activity));
        assertEquals(33, info.getTargetSdkVersion(activity));

        // An empty operator name gives "UNKNOWN"; once one is set, it is returned as is.
        assertEquals("UNKNOWN", info.getNetworkCarrierName(activity));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        assertEquals("Carrier", info.getNetworkCarrierName(activity));
    }

    @Test
    public void refreshAdidCallsBackOnItsOwnThreadWhichThenQuits() throws Exception {
        // The arrays let the callback hand back its ID and thread, and the latch bounds the wait
        // to 5 s.
        CountDownLatch received = new CountDownLatch(1);
        String[] result = new String[1];
        Thread[] thread = new Thread[1];

        info.refreshAdid(activity, id -> {
            result[0] = id;
            thread[0] = Thread.currentThread();
            received.countDown();
        });

        assertTrue(received.await(5, TimeUnit.SECONDS));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), result[0]);
        // The callback must run on its own named thread, which is expected to end afterwards; join
        // is bounded so a thread that never ends fails the test instead of hanging it.
        assertEquals("getAdvertisingIdThread", thread[0].getName());
        thread[0].join(5000);
        assertFalse(thread[0].isAlive());
    }

    @Test
    public void appSetIdArrivesThroughTheCallback() {
        List<String> ids = new ArrayList<>();
        // "" is returned at once, and the ID reaches the callback only once the main looper has
        // run its posted tasks.
        assertEquals("", info.getAppSetId(activity, ids::add));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ids.size());
        assertFalse(ids.get(0).isEmpty());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenSizeInPixelsAndScaleFactor() {
        // 360×640 dp at xhdpi (scale 2.0) gives 720×1280 pixels.
        assertEquals("{\"x\":720, \"y\":1280}", info.getScreenSize(activity));
        assertEquals(2.0f, info.getScaleFactor(activity), 0f);
    }
}
