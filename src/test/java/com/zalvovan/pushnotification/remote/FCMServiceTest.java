/*
 * Drives FCMService under Robolectric the way the push service would, by starting it with a
 * messaging-event intent. Each test then checks two effects: the JSON logs POSTed to a local
 * TestServer and the notifications posted through NotificationManager. setUp stores the common log
 * fields and the log URL in the cpp_native_shared preferences, sets up ApplicationInitProvider and
 * puts the process at cached importance. Tests change these prefs or the importance before they
 * deliver. Logs come from several threads, so nextLogs sorts them before they are compared.
 */
package com.zalvovan.pushnotification.remote;

import static com.zalvovan.pushnotification.PushNotificationTest.awaitNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.pushnotification.ApplicationInitProvider;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotificationTest;
import com.zalvovan.pushnotification.TestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    private Application context;

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new TestServer();
        // The log endpoint answers with an empty JSON object.
        server.bodies.put("/log", "{}".getBytes());
        setPref("CommonLogJson", "{\"gameCode\": \"G1\", \"userId\": \"7\"}");
        setPref("LogURL", server.url("/log"));
        // On a device, content providers start with the app process, so the provider is set up
        // here before any push is delivered.
        Robolectric.setupContentProvider(ApplicationInitProvider.class);
        // Background importance by default; the foreground test raises it before delivering.
        PushNotificationTest.setImportance(context, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** RECEIVED log with the common fields; decoded title and text; big text; summary. */
    @Test
    public void remotePushIsLoggedAndShown() throws Exception {
        // Title and alert arrive URL-encoded, where %20 and + both decode to a space; content-data
        // is a JSON string carried inside the data map.
        deliver(Map.of("pushId", "P1", "title", "Hello%20there", "alert", "Msg+1",
                "content-data", "{\"big-alert\": \"Long text\"}"));

        // substring(10) strips the 10-character "POST /log ", leaving the JSON body.
        JSONObject log = new JSONObject(server.next("POST /log ").substring(10));
        // logs is a JSON array, so RECEIVED appears with its brackets and quotes.
        assertEquals("[\"RECEIVED\"] G1 P1 7", log.get("logs") + " " + log.get("gameCode") + " "
                + log.get("pushId") + " " + log.get("userId"));
        Notification notification = awaitNotification(1, 200000);
        assertEquals("Hello there", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Msg 1", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Long text", text(notification, Notification.EXTRA_BIG_TEXT));
    }

    /** The launcher opened with the click intent logs CLICK once; a dismiss logs DISMISS. */
    @Test
    public void clickAndDismissAreLogged() throws Exception {
        deliver(Map.of("pushId", "P1", "abTest", "B", "alert", "Msg"));
        Notification notification = awaitNotification(1, 200000);
        // nextLogs appends pushId and abTest, so the trailing B is the abTest value carried into
        // the log.
        assertEquals(List.of("[\"RECEIVED\"]P1B"), nextLogs(1));

        // The activity is started with the intent saved in the notification's content
        // PendingIntent, as a tap on the notification would do.
        ActivityController<UnityPlayerActivity> activity = Robolectric.buildActivity(UnityPlayerActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        assertEquals(List.of("[\"CLICK\"]P1B"), nextLogs(1));
        // Pausing and resuming the same activity must not log CLICK again; the final count of 0
        // shows that no extra request was left unread.
        activity.pause().resume();
        notification.deleteIntent.send();
        // The delete PendingIntent is handled on the main looper, so the looper is idled before
        // the DISMISS log is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("[\"DISMISS\"]P1B"), nextLogs(1));
        assertEquals(0, server.count());
    }

    /** In the foreground: RECEIVED_RUN too; a game push (no pushId) and a notice push each follow their flag. */
    @Test
    public void foregroundPushesFollowTheirAllowFlags() throws Exception {
        PushNotificationTest.setImportance(context, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Only the notice flag is set here; the size check below shows that both pushes still end
        // in a notification.
        setPref("AllowForegroundNoticePush", "TRUE");
        deliver(Map.of("alert", "Game"));
        deliver(Map.of("pushId", "P2", "alert", "Notice"));

        // A push without a pushId logs "0". In the foreground each push logs both RECEIVED and
        // RECEIVED_RUN, and sorting puts every RECEIVED entry first because '"' sorts before '_'.
        assertEquals(List.of("[\"RECEIVED\"]0", "[\"RECEIVED\"]P2", "[\"RECEIVED_RUN\"]0", "[\"RECEIVED_RUN\"]P2"),
                nextLogs(4));
        assertEquals("Notice", text(awaitNotification(2, 200000), Notification.EXTRA_TEXT));
        assertEquals(2, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    /** PUSH_OFF goes with RECEIVED when notifications are off, or the channel that the push would use. */
    @Test
    public void pushOffIsLoggedWhenNotificationsAreOff() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With notifications disabled, the push is still handled: PUSH_OFF joins RECEIVED in the
        // same logs array and a notification is still posted.
        shadowOf(manager).setNotificationsEnabled(false);
        deliver(Map.of("pushId", "P1", "alert", "Msg"));
        assertEquals(List.of("[\"RECEIVED\",\"PUSH_OFF\"]P1"), nextLogs(1));
        assertNotNull(awaitNotification(1, 200000));

        shadowOf(manager).setNotificationsEnabled(true);
        // The default channel is switched off with IMPORTANCE_NONE. The push names an unknown
        // channel, which falls back to default, so PUSH_OFF is logged again.
        manager.createNotificationChannel(new NotificationChannel("default", "Off", NotificationManager.IMPORTANCE_NONE));
        // No alert, so nothing is posted after the test ends.
        deliver(Map.of("pushId", "P2", "content-data", "{\"channelId\": \"unknown\"}"));
        assertEquals(List.of("[\"RECEIVED\",\"PUSH_OFF\"]P2"), nextLogs(1));
    }

    @Test
    public void withoutGameCodeNothingIsLoggedOrShown() throws Exception {
        // Without gameCode in the common fields, the push is dropped before any log or
        // notification.
        setPref("CommonLogJson", "{}");
        deliver(Map.of("pushId", "P1", "alert", "Msg"));
        assertEquals(0, server.count());
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    /** The nickname replaces NMG_KEY_CHARACTER; a character text without the key is not used. */
    @Test
    public void nicknameReplacesTheCharacterKey() throws Exception {
        // characterTitle contains the key, so it replaces the plain title with the nickname.
        // characterMSG lacks the key, so the plain alert stays.
        setPref("PushNickname", "Hero");
        deliver(Map.of("pushId", "P1", "title", "Plain title", "alert", "Plain",
                "content-data", "{\"characterTitle\": \"Hi NMG_KEY_CHARACTER\", \"characterMSG\": \"No key\"}"));
        Notification notification = awaitNotification(1, 200000);
        assertEquals("Hi Hero", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Plain", text(notification, Notification.EXTRA_TEXT));
    }

    /** A loaded picture gives the big picture style; a large icon that fails to load is left out. */
    @Test
    public void bigPictureFromTheUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x2 PNG written by ImageIO serves as a picture that can be decoded.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        server.bodies.put("/big.png", png.toByteArray());
        // The large icon points at a path with no body on the server, so loading it fails.
        deliver(Map.of("pushId", "P1", "alert", "Msg", "large-icon", server.url("/missing.png"),
                "content-data", "{\"url\": \"" + server.url("/big.png") + "\"}"));
        Notification notification = awaitNotification(1, 200000);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertNull(notification.getLargeIcon());
    }

    /** A custom channel gets its own settings; any other push the default channel and settings. */
    @Test
    public void customChannelSettingsOrDefault() throws Exception {
        // The remote settings give the default channel a blue icon colour, and the event channel
        // red with a green group icon colour.
        PushNotification.setRemoteSettingResponse("{\"default\": {\"iconColor\": \"#0000FF\"}, \"channels\": ["
                + "{\"channelId\": \"event\", \"iconColor\": \"#FF0000\", \"groupIconColor\": \"#00FF00\"}]}");
        // The stored response becomes channels only here, so this must run before the push that
        // names event.
        PushNotification.updateCustomChannels(context);

        deliver(Map.of("pushId", "P1", "alert", "Msg", "content-data", "{\"channelId\": \"event\"}"));
        assertEquals("event 0xffff0000", channelAndColor(awaitNotification(1, 200000)));
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // The notification under id 200000 takes groupIconColor, while the push's own notification
        // takes the channel's iconColor.
        assertEquals(0xFF00FF00, shadowOf(notificationManager).getNotification(200000).color);
        // Clears the first push's notifications before the second push is delivered.
        notificationManager.cancelAll();
        deliver(Map.of("pushId", "P1", "alert", "Msg", "content-data", "{\"channelId\": \"none\"}"));
        // An unknown channel id uses the default channel and its blue icon colour.
        assertEquals("default 0xff0000ff", channelAndColor(awaitNotification(2, 200000)));
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private String channelAndColor(Notification notification) {
        // The colour prints as unsigned hex; for example, red 0xFFFF0000 gives 0xffff0000.
        return notification.getChannelId() + " 0x" + Integer.toHexString(notification.color);
    }

    /** As the push service delivers a message: a MESSAGING_EVENT intent whose extras are the data. */
    private void deliver(Map<String, String> data) {
        // The extras are the data pairs; the service is created and then started with flags 0 and
        // start id 1.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        data.forEach(intent::putExtra);
        Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1);
    }

    private void setPref(String key, String value) {
        // commit writes synchronously, so the value is in place before the next deliver.
        context.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The next count push logs as "logs" + pushId + abTest, sorted (they come from several threads). */
    private List<String> nextLogs(int count) throws Exception {
        List<String> logs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject log = new JSONObject(server.next("POST /log ").substring(10));
            // abTest is optional, so optString adds an empty string when it is absent; getString
            // requires pushId to be present.
            logs.add(log.get("logs") + log.getString("pushId") + log.optString("abTest"));
        }
        Collections.sort(logs);
        return logs;
    }
}
