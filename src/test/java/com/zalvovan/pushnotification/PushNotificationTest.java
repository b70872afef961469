/*
 * Tests PushNotification under Robolectric with the TasManagerHost shadow. It covers local
 * notifications scheduled as WorkManager unique work named CPP-Local-<id>, the remote push token,
 * permission and settings, channels taken from a remote settings response, and DLog. setUp writes
 * UseLog=true and clears DLog.useLog before creating ApplicationInitProvider, so a true flag
 * afterwards shows the provider read the preference. It then installs a test WorkManager with a
 * synchronous executor, so work runs on the calling thread once runAfterDelay marks its delay as
 * met. Posted notifications are polled with awaitNotification.
 */
package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zalvovan.pushnotification.permission.PermissionRequestManager;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.tas.loader.TasManagerHost;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TasManagerHost.class)
public class PushNotificationTest {

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The preferences file and key that the provider reads at start; commit writes them before
        // the provider is created.
        context.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("UseLog", "true").commit();
        // Cleared so that only the provider can turn it back on.
        DLog.useLog = false;
        Robolectric.setupContentProvider(ApplicationInitProvider.class);
        // With SynchronousExecutor, released work runs inside the test driver call instead of on a
        // background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        // Closing the work database gives the next test a fresh WorkManager.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** The provider turns the log switch on from UseLog and sets up the preferences. */
    @Test
    public void appStartReadsUseLogAndSetsUpPreferences() {
        assertTrue(DLog.useLog);
        // Ids are expected to count up from 1 after the provider runs: 1, then 2.
        assertEquals(1, setLocal("Hello", 0, 60));
        assertEquals(2, setLocal("Hello", 0, 60));
    }

    @Test
    public void remotePushTokenIsReturnedAndSecondPendingRequestFails() throws Exception {
        List<String> results = new ArrayList<>();
        // The second request is made while the first is still pending, so its failure (code -1) is
        // recorded first; the third comes after the first has finished and succeeds.
        PushNotification.requestRemotePushToken(context, results::add);
        PushNotification.requestRemotePushToken(context, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        PushNotification.requestRemotePushToken(context, results::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, new JSONObject(results.get(0)).getInt("code"));
        JSONObject first = new JSONObject(results.get(1));
        assertEquals("0 success 2", first.get("code") + " " + first.get("message") + " " + first.get("granted"));
        assertFalse(first.getString("token").isEmpty());
        assertEquals(0, new JSONObject(results.get(2)).getInt("code"));
    }

    /** The worker posts the notification and its group summary after the delay. */
    @Test
    public void localNotificationIsPostedAfterTheDelay() throws Exception {
        // A cached process counts as background, so the worker posts without the foreground flag.
        setImportance(context, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The arguments are message "Come back", title "Title", group 5 and 60 seconds; the
        // summary id is 300000000 + group, 300000005.
        int id = PushNotification.setLocalNotification("Come back", "Title", 5, 60, "", "", "", "",
                "", "", context);
        // Nothing is posted before the delay is released.
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());

        runAfterDelay(id);

        Notification notification = awaitNotification(id, 300000005);
        assertEquals("Come back", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("CPP-Local-300000005", notification.getGroup());
    }

    /** In the foreground the worker shows it only when AllowForegroundLocalPush is on. */
    @Test
    public void foregroundLocalNotificationFollowsItsFlag() throws Exception {
        // The flag is off at first, so this one is never shown while the app is in the foreground.
        int hidden = setLocal("Hidden", 0, 60);
        runAfterDelay(hidden);
        context.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("AllowForegroundLocalPush", "true").commit();
        int shown = setLocal("Shown", 0, 60);
        runAfterDelay(shown);
        assertNotNull(awaitNotification(shown, 300000000));
        // The notification released before the flag was set stays unposted.
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(hidden));
    }

    /** The first failing check wins: seconds, then group id, then message. */
    @Test
    public void setLocalNotificationErrorCodesInOrder() {
        // Seconds are checked first: 0 gives -1 even with an empty message and group -1; with 1
        // second, group -1 gives -2; with group 0, a null message gives -4.
        assertEquals(-1, setLocal("", -1, 0));
        assertEquals(-2, setLocal("", -1, 1));
        assertEquals(-4, setLocal(null, 0, 1));
    }

    @Test
    public void cancelLocalNotifications() throws Exception {
        int first = setLocal("One", 0, 60);
        int second = setLocal("Two", 1, 60);

        // Id 0 is never handed out, so there is nothing to cancel.
        assertFalse(PushNotification.cancelLocalNotification(context, 0));
        assertTrue(PushNotification.cancelLocalNotification(context, first));
        // Cancelling one id leaves the other group's work enqueued; cancelAll then cancels the
        // rest.
        assertEquals(WorkInfo.State.CANCELLED, workOf(first).getState());
        assertEquals(WorkInfo.State.ENQUEUED, workOf(second).getState());
        PushNotification.cancelAllLocalNotifications(context);
        assertEquals(WorkInfo.State.CANCELLED, workOf(second).getState());
    }

    /** On Android 15 with target 33: the codes follow the switch, the request asks. */
    @Test
    public void permissionAndSettings() {
        // With notifications enabled, the setting is 2 and the permission code 0; once they are
        // disabled and the permission denied, they are 1 and -1.
        assertEquals(2, PushNotification.getNotificationSetting(context));
        assertEquals(0, PushNotification.getCurrentNotificationPermissionCode(context));

        List<Integer> codes = new ArrayList<>();
        PushNotification.requestNotificationPermission(context, codes::add);
        // The request opens PermissionActivity; building that activity from the same intent lets
        // the test answer the system prompt.
        Intent request = shadowOf(context).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(PermissionRequestManager.PermissionActivity.class, request)
                .setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Notifications are turned off before the denial so the callback code and the later reads
        // all agree on -1.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(-1), codes);
        assertEquals(1, PushNotification.getNotificationSetting(context));
        assertEquals(-1, PushNotification.getCurrentNotificationPermissionCode(context));

        PushNotification.openAppNotificationSettings(context);
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** A target below 33 gets the default channel and -99; so does a device below 13. */
    @Test
    public void permissionCodeIsNoneBelowTiramisuTargetOrDevice() {
        List<Integer> codes = new ArrayList<>();
        // Target 32 skips the permission activity, creates a single default channel and reports
        // -99.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.targetSdkVersion = 32;
        PushNotification.requestNotificationPermission(context, codes::add);
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(1, context.getSystemService(NotificationManager.class).getNotificationChannels().size());

        // Robolectric's ShadowBuild resets SDK_INT after the test
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        PushNotification.requestNotificationPermission(context, codes::add);
        assertEquals(List.of(-99, -99), codes);
        assertEquals(-99, PushNotification.getCurrentNotificationPermissionCode(context));
    }

    /** Channels follow the saved settings; those no longer listed are deleted. */
    @Test
    public void customChannelsFollowTheRemoteSettings() {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // A priority of -1 maps to IMPORTANCE_LOW, and a channel with no priority gets
        // IMPORTANCE_HIGH.
        PushNotification.setRemoteSettingResponse("{\"channels\": [{\"channelId\": \"event\", \"name\": \"Events\","
                + " \"priority\": -1}, {\"channelId\": \"guild\"}]}");
        PushNotification.updateCustomChannels(context);
        assertEquals("Events", notificationManager.getNotificationChannel("event").getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("event").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("guild").getImportance());

        // A later response that no longer lists "event" makes updateCustomChannels delete it.
        PushNotification.setRemoteSettingResponse("{\"channels\": [{\"channelId\": \"guild\"}]}");
        PushNotification.updateCustomChannels(context);
        assertNull(notificationManager.getNotificationChannel("event"));
        assertNotNull(notificationManager.getNotificationChannel("guild"));
    }

    @Test
    public void debugLogWritesToLogcatAndFile() throws Exception {
        // With the switch off, nothing is written to the file or to logcat.
        DLog.useLog = false;
        DLog.d("hidden", context);
        DLog.useLog = true;
        DLog.d("shown", context);

        // The log file is DebugLog.txt in the app's files directory.
        String text = Files.readString(context.getFileStreamPath("DebugLog.txt").toPath());
        assertTrue(text.contains("shown") && !text.contains("hidden"));
        assertTrue(ShadowLog.getLogsForTag("PushNotification").stream()
                .anyMatch(item -> item.type == Log.DEBUG && item.msg.startsWith("shown")));
    }

    private int setLocal(String message, int groupId, int seconds) {
        // Title and every optional string are left empty; only the message, group and seconds
        // vary.
        return PushNotification.setLocalNotification(message, "", groupId, seconds, "", "", "", "", "", "",
                "", context);
    }

    private void runAfterDelay(int id) throws Exception {
        // Marking the initial delay as met makes the synchronous executor run the worker now.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(workOf(id).getId());
    }

    private WorkInfo workOf(int id) throws Exception {
        // Each id has its own unique work, so the first entry is that notification's work.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("CPP-Local-" + id).get().get(0);
    }

    /** Sets the importance of the app's process (Robolectric's is in the foreground). */
    public static void setImportance(Context context, int importance) {
        // Replaces the process list with one entry for this package, whose importance decides
        // whether the app counts as in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), 1, new String[] {context.getPackageName()});
        process.importance = importance;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /**
     * The notification posted under id once it and the group summary are there (ImageLoader posts
     * on its own thread, and one left from an earlier test may post first); null after 10 s.
     */
    public static Notification awaitNotification(int id, int summaryId) throws InterruptedException {
        ShadowNotificationManager notificationManager = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Polls every 10 ms, 1000 times at most, so it waits 10 s in total.
        for (int i = 0; i < 1000 && (notificationManager.getNotification(summaryId) == null
                || notificationManager.getNotification(id) == null); i++) {
            Thread.sleep(10);
        }
        // Returns null whenever the summary is missing, even if the notification itself was
        // posted.
        return notificationManager.getNotification(summaryId) == null ? null : notificationManager.getNotification(id);
    }
}
