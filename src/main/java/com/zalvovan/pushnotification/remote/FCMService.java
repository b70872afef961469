/*
 * Receives Firebase Cloud Messaging data messages, sends receive logs and turns each message into
 * a local notification. onMessageReceived reads the game code from shared preferences and stops
 * when it is empty. It then stores the push id, A/B test value and in-game flag in fields, which
 * the log sender and the intent builders read later, so those fields must be set before
 * makePayloadFromRemoteData runs. The payload is built from top-level keys plus a nested
 * "content-data" JSON string, with click and dismiss PendingIntents that carry the log data.
 * Foreground messages are shown only when a preference allows them, while background messages
 * always go to NotificationController.
 */
package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    private final String TAG = "FCMService";

    /**
     * Per-message state written at the start of onMessageReceived and read by sendReceivePushLog
     * and both intent builders; the service holds only the values of the message being handled.
     */
    private String mGameCode = "";
    private String mPushId = "";
    private String mABTest = "";
    private boolean mIsInGamePush = false;

    @Override
    public void onNewToken(String token) {
        // The token is only logged here; nothing is stored or sent.
        DLog.d("onNewToken: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> remoteData = remoteMessage.getData();

        DLog.d("onMessageReceived: " + remoteData);

        // Without a game code no log is sent and no notification is built.
        mGameCode = CPPNativeShredPref.getInstance().getCommonLogData().gameCode;

        if (mGameCode.isEmpty()) {
            DLog.d("Did not show notification because the game code is empty");
            return;
        }

        // "0" is passed as the fallback to Utils.optString, while isInGamePush checks the raw
        // "pushId" value, so a message with no push id can still log the id "0".
        mPushId = Utils.optString(remoteData.get("pushId"), "0");
        mABTest = Utils.optString(remoteData.get("abTest"));
        // Sent before the foreground check, so every message that passes the game-code check
        // produces a receive log; the channel id is parsed separately because the payload does not
        // exist yet.
        sendReceivePushLog(getCustomChannelId(remoteData));

        // Must be set before building the payload, because getNotificationClickIntent reads it to
        // decide whether to attach the execute URL.
        mIsInGamePush = isInGamePush(remoteData);
        NotificationPayload payload = makePayloadFromRemoteData(remoteData);

        // 현재 App 잠금 또는 foreground 상태 확인
        if (NotificationUtils.isAppForeground(getApplicationContext())) {
            // foreground 일 경우
            // foreground 수신 로그 서버 전송
            List<String> additionalLogs = new ArrayList<>();
            // In the foreground a second log with RECEIVED_RUN is sent, in addition to the
            // RECEIVED log from sendReceivePushLog.
            additionalLogs.add("RECEIVED_RUN");
            PushLogSender logSender = new PushLogSender();
            logSender.sendLog(additionalLogs, mGameCode, mPushId, mABTest);

            // foreground일 때 푸시 수신 처리
            if (mIsInGamePush) {
                // In-game push (게임 내부 푸시)
                if (CPPNativeShredPref.getInstance().isAllowForegroundGamePush()) {
                    // In-game pushes in the foreground are shown only when the foreground game
                    // push preference is on; otherwise the message is logged and dropped.
                    NotificationController notificationController = new NotificationController();
                    notificationController.showNotification(getApplicationContext(), payload);
                } else {
                    DLog.d("Foreground game notification is NOT allowed");
                }
            } else {
                // Notice push (공지사항 푸시)
                if (CPPNativeShredPref.getInstance().isAllowForegroundNoticePush()) {
                    NotificationController notificationController = new NotificationController();
                    notificationController.showNotification(getApplicationContext(), payload);
                } else {
                    DLog.d("Foreground notice notification is NOT allowed");
                }
            }
        } else {
            // background일 때 푸시 노티피케이션 출력
            NotificationController notificationController = new NotificationController();
            // No preference check in the background; the payload always goes to the controller.
            notificationController.showNotification(getApplicationContext(), payload);
        }
    }

    /**
     * Always logs RECEIVED and appends PUSH_OFF when notifications are disabled for the channel;
     * for example, with the channel disabled the list is ["RECEIVED", "PUSH_OFF"].
     */
    private void sendReceivePushLog(String customChannelId) {
        List<String> additionalLogs = new ArrayList<>();

        additionalLogs.add("RECEIVED");
        if (!NotificationUtils.isNotificationEnabled(getApplicationContext(), customChannelId)) {
            additionalLogs.add("PUSH_OFF");
        }

        PushLogSender logSender = new PushLogSender();
        logSender.sendLog(additionalLogs, mGameCode, mPushId, mABTest);
    }

    private NotificationPayload makePayloadFromRemoteData(Map<String, String> remoteData) {
        // Below API level N (24) the id stays 0.
        int id = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 알림 ID 획득
            id = NotificationUtils.getNotificationId(getApplicationContext());
        }

        String bigContentTitle = "";
        String bigContentText = "";
        String bigPictureUrl = "";
        String executeUrl = "";
        String characterTitle = "";
        String characterMessage = "";
        String characterBigTitle = "";
        String characterBigMessage = "";
        String customChannelId = "";
        int remoteType = 0; // default type: 0
        String contentData = remoteData.get("content-data");
        // When "content-data" is missing or is not valid JSON, every extra field keeps its empty
        // default and remoteType stays 0; the opt calls themselves do not throw, so a parse
        // failure can only come from the constructor.
        if (contentData != null) {
            // 추가 데이터
            try {
                JSONObject contentDataJson = new JSONObject(contentData);
                bigContentTitle = contentDataJson.optString("big-title", "");
                bigContentText = contentDataJson.optString("big-alert", "");
                bigPictureUrl = contentDataJson.optString("url", "");

                characterTitle = contentDataJson.optString("characterTitle", "");
                characterMessage = contentDataJson.optString("characterMSG", "");

                characterBigTitle = contentDataJson.optString("characterBigTitle", "");
                characterBigMessage = contentDataJson.optString("characterBigMSG","");

                customChannelId = contentDataJson.optString("channelId", "");

                // string 또는 int 값을 모두 허용하기 위해 JSONObject.optInt() 를 사용
                remoteType = contentDataJson.optInt("type", 0);

                // Only the "url" of the nested "execute-data" object is read; it is later attached
                // to the click intent for notice pushes only.
                JSONObject executeData = contentDataJson.optJSONObject("execute-data");
                if (executeData != null) {
                    executeUrl = executeData.optString("url", "");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // 현재 시간 기반 값을 Click, Dismiss Intent request code 로 사용
        int requestCode = (int) (System.currentTimeMillis() % 100000000);

        String title = remoteData.get("title");
        String message = remoteData.get("alert");
        String largeIconUrl = remoteData.get("large-icon");

        NotificationPayload payload = new NotificationPayload();
        payload.notificationId = id;
        // Every notification gets the same group id and group key.
        payload.notificationGroupId = 200000;
        payload.notificationGroupKey = "Default";
        // A missing "title" key falls back to the application label, while a missing "alert" goes
        // through Utils.optString before decoding.
        payload.contentTitle = (title != null) ? decodeString(title) : Utils.getApplicationLabel(getApplicationContext());
        payload.contentText = decodeString(Utils.optString(message));
        payload.largeIconUrl = Utils.optString(largeIconUrl);
        payload.bigContentTitle = bigContentTitle;
        payload.bigContentText = bigContentText;
        payload.bigPictureUrl = bigPictureUrl;
        payload.notificationId = id;
        // The click intent uses requestCode and the dismiss intent uses requestCode - 1 so the two
        // PendingIntents do not share a request code; for example, a millisecond time ending in
        // 123456789 gives 23456789 for click and 23456788 for dismiss.
        payload.clickIntent = getNotificationClickIntent(executeUrl, requestCode);
        payload.dismissIntent = getNotificationDismissIntent(requestCode - 1);
        payload.remoteType = remoteType;

        payload.characterTitle = characterTitle;
        payload.characterMessage = characterMessage;

        payload.characterBigTitle = characterBigTitle;
        payload.characterBigMessage = characterBigMessage;

        payload.customChannelId = customChannelId;

        return payload;
    }

    private PendingIntent getNotificationClickIntent(String executeUrl, int requestCode) {
        // Uses the package's own launch intent; when the package has no launchable activity this
        // is null and the payload gets a null click intent.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // Click log 전송용 단일 로그 데이터 추가
            JSONObject clickLog = new JSONObject();
            try {
                // Produces a single JSON string such as {"gameCode":"G","pushId":"0"}, with
                // "abTest" added only when it is non-empty.
                clickLog.put("gameCode", mGameCode).put("pushId", mPushId);
                if (mABTest != null && !mABTest.isEmpty()) {
                    clickLog.put("abTest", mABTest);
                }
            } catch (JSONException e) { }
            intent.putExtra("pushClickLog", clickLog.toString());

            // Execute URLs are attached only to notice pushes; in-game pushes just open the app.
            if (!mIsInGamePush) {
                if (!executeUrl.isEmpty()) {
                    // Notice push 의 경우, 실행 URL 을 Intent 에 추가
                    intent.putExtra("pushExecuteUrl", executeUrl);
                }
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A package-specific action marks the launch as a notification click.
            intent.setAction(getPackageName() + ".push.action.CLICK");
            return PendingIntent.getActivity(
                    getApplicationContext(), requestCode, intent, NotificationUtils.getUpdateCurrentFlag());
        } else {
            return null;
        }
    }

    private PendingIntent getNotificationDismissIntent(int requestCode) {
        // The dismiss broadcast carries the same log values as the click intent, but as separate
        // extras rather than one JSON string.
        Intent intent = new Intent(getApplicationContext(), NotificationDismissReceiver.class);
        intent.putExtra("gameCode", mGameCode).putExtra("pushId", mPushId);
        if (mABTest != null && !mABTest.isEmpty()) {
            intent.putExtra("abTest", mABTest);
        }
        intent.setAction(NotificationDismissReceiver.ACTION_DISMISS);

        return PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, NotificationUtils.getUpdateCurrentFlag());
    }

    private boolean isInGamePush(Map<String, String> remoteData) {
        // A message counts as in-game when its "pushId" is missing or empty; any non-empty id
        // makes it a notice push.
        return TextUtils.isEmpty(Utils.optString(remoteData.get("pushId")));
    }

    private String decodeString(String source) {
        String decoded = "";
        try {
            // Standard form decoding, so "Hello%20World" and "Hello+World" both become "Hello
            // World".
            decoded = URLDecoder.decode(source, "UTF-8");
        } catch (Exception e) { }

        // If decoding throws or yields an empty string, the original text is returned unchanged.
        return (!decoded.isEmpty()) ? decoded : source;
    }

    /**
     * Parses "content-data" separately from makePayloadFromRemoteData because the receive log is
     * sent before the payload is built; it returns "" when the key is missing, the JSON is invalid
     * or "channelId" is empty.
     */
    private String getCustomChannelId(Map<String, String> remoteData) {
        String contentData = remoteData.get("content-data");
        if (contentData == null) {
            // If content-data is null, return ""
            return "";
        }

        String customChannelId = "";
        try {
            JSONObject contentDataJson = new JSONObject(contentData);
            String id = contentDataJson.optString("channelId", "");
            if (!id.isEmpty()) {
                customChannelId = id;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customChannelId;
    }
}
