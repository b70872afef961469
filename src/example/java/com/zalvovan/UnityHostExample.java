/*
 * Plays the Unity side of the app inside Robolectric. It seeds the native side's preferences, runs
 * the init providers and the Unity player activity, and sets up the device's signing, native
 * library, apk, ANDROID_ID and disk space. It then calls each Unity-facing job in turn and prints
 * one "job N" line for each. Callbacks put their answers into the results queue, and next() takes
 * them oldest first, waiting up to 10 s for each, so every asynchronous call must be paired with
 * its next() in the same order. A local HttpServer acts as the log server; its requests go into
 * received, and receiver() prints them sorted. Main-looper work runs only when idle() or await()
 * drives the shadow looper.
 */
package com.zalvovan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.norredor.funnypawplugin.FPPluginBridge;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.device.NativeDeviceInfo;
import com.zalvovan.google.util.GoogleNativeUtils;
import com.zalvovan.googlesignin.GoogleSignInNative;
import com.zalvovan.pushnotification.ApplicationInitProvider;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.network.NetworkError;
import com.zalvovan.pushnotification.network.NetworkExecutor;
import com.zalvovan.pushnotification.permission.PermissionRequestManager;
import com.zalvovan.pushnotification.remote.FCMService;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.tas.loader.ExpansionLoader;
import com.zalvovan.tas.loader.TasManagerHost;
import com.zalvovan.thermalstatehelper.UnityPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does Unity's part: starts the app as Android would, then calls each Unity-facing job of jobs.md
 * (1-24) once and prints what it returns; "UnitySendMessage" lines are what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TasManagerHost.class)
public class UnityHostExample {

    /**
     * Every callback passed to a job adds here, so each next() gets the oldest answer not yet
     * taken, whatever job produced it.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Filled on the server's handler thread with one "METHOD URI body" string per request.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Test
    public void unityCallsEachJob() throws Exception {
        // the game's log server
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path. It records the request and answers 200 with a declared
        // length of 12, which is exactly the byte length of the JSON body written after it.
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, 12);
            exchange.getResponseBody().write("{\"ok\": true}".getBytes());
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port; it is read back here to build the base
        // URL given to LogURL and to NetworkExecutor in job 23.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();

        // the native side's preferences (from an earlier run), the manifest's providers, the launcher
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so these values are in place before the providers and the
        // activity below start.
        app.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("CommonLogJson", "{\"gameCode\": \"G1\", \"userId\": \"7\"}")
                .putString("LogURL", url + "/log").putString("UseLog", "true").putString("PushNickname", "Hero")
                .putString("AllowForegroundLocalPush", "true").putString("AllowForegroundNoticePush", "true")
                .putString("AllowForegroundGamePush", "true").commit();
        // The providers are set up before the activity, as at app start; job 15 later reads
        // DLog.useLog, which depends on this initialisation.
        Robolectric.setupContentProvider(ApplicationInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Read after setup(), so it holds the activity just built.
        Activity activity = UnityPlayer.currentActivity;

        // the device's part: signing, the game's library and apk, an ANDROID_ID, free space
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {new Signature("0102")});
        // Puts the one-signature SigningInfo into this package's record in the shadow package
        // manager, where certificate lookups read it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        var appInfo = app.getApplicationInfo();
        // Both nativeLibraryDir and sourceDir point into the files dir, where a libil2cpp.so and
        // an apk with a single classes.dex entry are then written, so checks on the library and
        // the apk find real files.
        appInfo.nativeLibraryDir = app.getFilesDir().getPath();
        Files.writeString(new File(appInfo.nativeLibraryDir, "libil2cpp.so").toPath(), "il2cpp");
        appInfo.sourceDir = new File(app.getFilesDir(), "base.apk").getPath();
        try (JarOutputStream apk = new JarOutputStream(new FileOutputStream(appInfo.sourceDir))) {
            apk.putNextEntry(new ZipEntry("classes.dex"));
            apk.write("dex".getBytes());
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c2d1e4b5a697");
        // Gives the files dir 2000 blocks, with 1000 free and 1000 available; job 4 queries this
        // same path.
        ShadowStatFs.registerStats(app.getFilesDir(), 2000, 1000, 1000);

        FPPluginBridge bridge = new FPPluginBridge(activity);
        // Of the four sec calls, only secGetCertValue's return value is printed, as job 1.
        bridge.secRun("key");
        bridge.secDetectApkIntgError();
        job(1, "secGetCertValue", bridge.secGetCertValue("cert"));
        bridge.secRequestGetCertValue("cert");
        job(2, "getWIFIStrengthLevel(4)", bridge.getWIFIStrengthLevel(4));
        NativeDeviceInfo info = new NativeDeviceInfo();
        job(3, "versions", bridge.getVersion() + " " + bridge.getAppVersion() + " " + info.getApplicationVersion(app));
        job(4, "getAvailableDiskspace", bridge.getAvailableDiskspace(activity.getFilesDir().getPath()));
        job(5, "getCachingPaths", Arrays.toString(bridge.getCachingPaths("table")).replace("\n", ""));
        bridge.openAnotherApp(activity.getPackageName());
        // getNextStartedActivity pops the queue of started intents, so it is read right after
        // openAnotherApp; the second call in job 6 then yields the intent from
        // openGooglePlayGames.
        Intent started = shadowOf(activity).getNextStartedActivity();
        bridge.openGooglePlayGames();
        job(6, "openAnotherApp, openGooglePlayGames", started.getComponent() + " / "
                + shadowOf(activity).getNextStartedActivity());
        job(7, "PC checks", bridge.isQwertyKeyboard() + " " + bridge.hasHPEExperience() + " "
                + bridge.isRunningOnPC() + " " + GoogleNativeUtils.isRunOnGooglePlayGames(activity));
        job(8, "device facts", String.join(" | ", info.getDeviceManufacturer(), info.getDeviceModel(),
                info.getDeviceOsVersion(), info.getDeviceKey(activity), info.getUdid(activity),
                info.getDeviceLanguageCode(activity), info.getNetworkCarrierName(activity), info.getTag(),
                "target " + info.getTargetSdkVersion(activity)));
        // The answer comes through results, and next() in job 9 takes it.
        info.refreshAdid(activity, results::add);
        job(9, "refreshAdid", next());
        info.getAppSetId(activity, results::add);
        // Runs main-looper work the call may have posted before next() starts waiting.
        idle();
        job(10, "getAppSetId", next());
        job(11, "getScreenSize, getScaleFactor", info.getScreenSize(activity) + " " + info.getScaleFactor(activity));

        GoogleSignInNative signIn = GoogleSignInNative.initialize(activity);
        // Lets any work posted by initialize run before the configuration is created.
        idle();
        signIn.createConfiguration("client-1");
        signIn.signIn((status, message, idToken) -> results.add(status + " " + message + " " + idToken));
        // Answers the sign-in activity with RESULT_OK and an account whose token is built from the
        // request's serverClientId extra, so the printed id token shows which client id the
        // request carried.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
                new GoogleSignInAccount("player@example.com", "token-for-" + request.getStringExtra("serverClientId"))));
        signIn.signOut();
        job(12, "signIn", next());

        UnityPlugin.instance();
        // the device heats up
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        job(13, "UnityPlugin.instance", "status and change sent (lines above)");

        // TasManagerHost is a shadow registered in @Config; its installPackage and startManager
        // calls run before the loader is initialized.
        TasManagerHost.installPackage(activity);
        TasManagerHost.startManager(activity);
        ExpansionLoader loader = ExpansionLoader.getInstance();
        assertTrue(loader.initialize(activity, (type, message) -> results.add(type + ":" + message)));
        loader.sendMessage(7, "state");
        loader.sendAsyncMessage("command");
        // Java evaluates string concatenation left to right, so the first next() takes the answer
        // queued first.
        job(14, "TAS loader", "true " + next() + " " + next() + " " + loader.getPhysicalScreenSize(activity) + " "
                + loader.getVersion());


        job(15, "ApplicationInitProvider, useLog", DLog.useLog);
        // Requested twice before a single idle(); job 16 takes one answer for each call.
        PushNotification.requestRemotePushToken(app, results::add);
        PushNotification.requestRemotePushToken(app, results::add);
        idle();
        job(16, "requestRemotePushToken twice", next() + " " + next());

        int id = PushNotification.setLocalNotification("Come back", "Title", 5, 1, "", "", "", "", "", "", app);
        int other = PushNotification.setLocalNotification("Later", "", 1, 3600, "", "", "", "", "", "", "", app);
        // await blocks until summary 300000005 has been posted, then returns notification id.
        job(17, "setLocalNotification " + id + " " + other + ", 1 s later", text(await(app, id, 300000005)));
        boolean cancelled = PushNotification.cancelLocalNotification(app, other);
        PushNotification.cancelAllLocalNotifications(app);
        // The unique work name is built from the second notification's id, so this prints the
        // state of the cancelled request.
        job(18, "cancelLocalNotification", cancelled + ", work " + WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("CPP-Local-" + other).get().get(0).getState());

        PushNotification.requestNotificationPermission(app, results::add);
        // the system's dialog: the user allows
        Activity dialog = Robolectric.buildActivity(PermissionRequestManager.PermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission is granted in the shadow before the result arrives; the answer then
        // queued is taken by next() in job 19.
        dialog.onRequestPermissionsResult(0, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        PushNotification.openAppNotificationSettings(app);
        job(19, "setting, permission code, request, settings", PushNotification.getNotificationSetting(app) + " "
                + PushNotification.getCurrentNotificationPermissionCode(app) + " " + next() + " "
                + shadowOf(app).getNextStartedActivity().getAction());

        PushNotification.setRemoteSettingResponse("{\"channels\": [{\"channelId\": \"event\", \"name\": \"Events\","
                + " \"iconColor\": \"#FF0000\"}]}");
        // Creates the channels from the settings response set just above, so the "event" channel
        // exists when job 20 reads it by id.
        PushNotification.updateCustomChannels(app);
        job(20, "updateCustomChannels", app.getSystemService(NotificationManager.class).getNotificationChannel("event")
                .getName());

        // the push service: the token made above, then a message
        Robolectric.buildService(FCMService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // content-data selects the "event" channel made in job 20 and carries the big text and
        // character title.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("pushId", "P1")
                .putExtra("alert", "Msg+1").putExtra("content-data", "{\"channelId\": \"event\","
                        + " \"big-alert\": \"Long text\", \"characterTitle\": \"Hi NMG_KEY_CHARACTER\"}");
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);
        // Reads notification other + 1 once summary 200000 has been posted.
        Notification remote = await(app, other + 1, 200000);
        job(21, "FCMService onNewToken onMessageReceived", ShadowLog.getLogsForTag("PushNotification").stream()
                .filter(item -> item.msg.startsWith("onNewToken: ")).findFirst().get().msg + "; posted " + text(remote)
                + " / " + remote.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + " in " + remote.getChannelId()
                + ", color #" + Integer.toHexString(remote.color));
        // Two log-server requests are expected at this point; receiver() sorts them because
        // different threads send them.
        receiver(2);

        // The intent saved in the notification's content PendingIntent is replayed into a new
        // UnityPlayerActivity, as a tap would.
        Intent click = shadowOf(remote.contentIntent).getSavedIntent();
        Robolectric.buildActivity(UnityPlayerActivity.class, click).setup();
        remote.deleteIntent.send();
        // Runs what the dismiss broadcast posted to the main looper; two more log requests follow.
        idle();
        job(22, "click, dismiss", "opened with " + click.getAction() + ", dismissed");
        receiver(2);

        // A GET to /config with no headers and params {a=1}; the listener's answer goes to
        // results.
        new NetworkExecutor().executeKeyValue(url + "/config", null, Map.of("a", 1), NetworkExecutor.Method.GET,
                new NetworkExecutor.NetworkListener() {
                    public void onSuccess(Object response, NetworkExecutor.ResponseType type) {
                        results.add(type + " " + response);
                    }

                    public void onError(String errorString, NetworkError error) {
                        results.add(error + " " + errorString);
                    }
                });
        job(23, "NetworkExecutor GET", next());
        receiver(1);

        DLog.d("Unity host example", app);
        // DLog.d with a context writes to DebugLog.txt in the app's files dir, which is read back
        // here.
        job(24, "DLog DebugLog.txt", Files.readString(app.getFileStreamPath("DebugLog.txt").toPath()));
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static void job(int number, String what, Object result) {
        System.out.println("job " + number + " " + what + " -> " + result);
    }

    /**
     * A missing callback fails the assertion after 10 s, so the test stops instead of hanging.
     */
    private Object next() throws InterruptedException {
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result in 10 s", result);
        return result;
    }

    /** Prints the receiver's next requests, sorted (they come from several threads). */
    private void receiver(int count) throws InterruptedException {
        String[] requests = new String[count];
        for (int i = 0; i < count; i++) {
            // The assignment sits inside the assertion, so each slot is checked as it is filled;
            // all count requests are collected before sorting.
            assertNotNull("no request in 10 s", requests[i] = received.poll(10, TimeUnit.SECONDS));
        }
        Arrays.sort(requests);
        for (String request : requests) {
            System.out.println("  127.0.0.1 receiver got: " + request);
        }
    }

    private static void idle() {
        // Runs the tasks that are due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Notification id, once its group's summary is posted too; the main looper's clock runs meanwhile. */
    private static Notification await(Context app, int id, int summaryId) throws InterruptedException {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each round sleeps 10 ms of real time, giving other threads time to post, and advances
        // the looper by 100 ms; 1000 rounds cap the wait at about 10 s real and 100 s of looper
        // time. If the summary never appears, id is still looked up.
        for (int i = 0; i < 1000 && shadowOf(notifications).getNotification(summaryId) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        return shadowOf(notifications).getNotification(id);
    }

    private static String text(Notification notification) {
        // Prints "title / text"; a missing extra prints as "null".
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
