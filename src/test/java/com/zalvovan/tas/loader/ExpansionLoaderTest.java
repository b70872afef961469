/*
 * Walks ExpansionLoader.initialize through its failure cases and then a working connection, with
 * TasManagerHost as the package manager shadow. The steps must run in this order because the
 * loader is one instance per process. A plain ContextWrapper, a null listener and a missing
 * manager package each return false, and an installed manager that has not started returns false
 * only after at least 500 ms. Once the manager's receiver runs, initialize succeeds and messages
 * reach the listener; a further initialize returns false.
 */
package com.zalvovan.tas.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Point;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.tas.OnMessageListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TasManagerHost.class)
public class ExpansionLoaderTest {

    /** The loader is one per process, so its failures, success and second call share one test. */
    @Test
    public void initializeFailsInOrderThenLoadsTheExpansionOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        OnMessageListener listener = (type, message) -> received.add(type + ":" + message);
        ExpansionLoader loader = ExpansionLoader.getInstance();

        assertFalse(loader.initialize(new ContextWrapper(activity), listener));
        assertFalse(loader.initialize(activity, null));
        assertFalse(loader.initialize(activity, listener));
        TasManagerHost.installPackage(activity);
        long start = System.nanoTime();
        assertFalse(loader.initialize(activity, listener));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(500));

        TasManagerHost.startManager(activity);
        assertTrue(loader.initialize(activity, listener));
        loader.sendMessage(7, "state");
        // The message is delivered before sendMessage returns, so a poll without a wait finds it.
        assertEquals("7:state", received.poll());
        loader.sendAsyncMessage("command");
        // The async answer comes from the manager's own thread, so this waits up to five seconds;
        // only the suffix of the answer is fixed.
        assertTrue(received.poll(5, TimeUnit.SECONDS).endsWith(":command"));
        Point size = loader.getPhysicalScreenSize(activity);
        assertEquals(activity.getDisplay().getMode().getPhysicalWidth(), size.x);
        assertFalse(loader.initialize(activity, listener));
    }
}
