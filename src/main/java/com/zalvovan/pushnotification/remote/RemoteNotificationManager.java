/*
 * Provides a process-wide singleton that fetches the Firebase Cloud Messaging registration token
 * and reports the outcome to a listener as a JSON string. A flag blocks overlapping requests: a
 * call made while one is pending gets code -1 at once, and the flag is cleared in the completion
 * callback or when getToken throws. Success yields code 0 with message "success" and a "token"
 * field. Any failure, including an empty token, yields code -9999 with the exception message or a
 * fallback text.
 */
package com.zalvovan.pushnotification.remote;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushNotification sdk 에서 Remote Notification 을 위해 필요한 token 을 할당 받는 클래스 입니다.
 */
public class RemoteNotificationManager {

    private static RemoteNotificationManager INSTANCE = null;

    private final int ERROR_SUCCESS = 0;
    private final int ERROR_ALREADY = -1;
    private final int ERROR_UNKNOWN = -9999;

    /**
     * Set in requestRemotePushToken and cleared on every completion path of getFirebaseIdToken,
     * both the async callback and the catch block.
     */
    private boolean mIsRequestingToken = false;

    /**
     * RemoteNotificationManager 싱글톤 Instance 를 반환합니다.
     *
     * @return {@link RemoteNotificationManager}
     */
    public static synchronized RemoteNotificationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RemoteNotificationManager();
        }

        return INSTANCE;
    }

    private RemoteNotificationManager() { }

    /**
     * Remote Notification(FCM) 을 위해 필요한 token 을 요청합니다.
     * 결과는 JSON 문자열(code, message, granted, 성공 시 token)로 listener 에 전달됩니다.
     *
     * @param listener {@link RemotePushTokenListener} 을 호출하기 위한 Listener
     */
    public void requestRemotePushToken(final RemotePushTokenListener listener) {
        // The pending request keeps running; only this second caller is answered with
        // ERROR_ALREADY.
        if (mIsRequestingToken) {
            listener.onComplete(makeJsonResult(ERROR_ALREADY, "Token request is already in progress.", null));
            return;
        }

        mIsRequestingToken = true;

        getFirebaseIdToken(listener);
    }

    private void getFirebaseIdToken(final RemotePushTokenListener listener) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // Cleared before the listener runs, so the listener can start a new
                            // request from its callback.
                            mIsRequestingToken = false;

                            if (task.isSuccessful()) {
                                String firebaseInstanceId = task.getResult();

                                // A null token is treated like an empty one and falls through to
                                // the failure result below.
                                if (firebaseInstanceId == null) {
                                    firebaseInstanceId = "";
                                }

                                if (!firebaseInstanceId.isEmpty()) {
                                    Map<String, Object> resultData = new HashMap<>();
                                    resultData.put("token", firebaseInstanceId);
                                    listener.onComplete(makeJsonResult(ERROR_SUCCESS, "", resultData));
                                    return;
                                }
                            }

                            // Reached both for failed tasks and for successful tasks that returned
                            // no token; in the second case there is usually no exception, so the
                            // fallback text is used.
                            Exception e = task.getException();
                            String errorMessage = (e != null) ? e.getMessage() : null;
                            listener.onComplete(makeJsonResult(ERROR_UNKNOWN, (errorMessage != null) ? errorMessage : "Getting token is failed.", null));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            // Covers failures thrown synchronously by getInstance or getToken, where no callback
            // would ever clear the flag.
            mIsRequestingToken = false;

            String errorMessage = e.getMessage();
            listener.onComplete(makeJsonResult(ERROR_UNKNOWN, (errorMessage != null) ? errorMessage : "Getting token is failed.", null));
        }
    }

    private String makeJsonResult(int errorCode, String message, Map<String, Object> aditionalData) {
        JSONObject jsonObject = new JSONObject();

        try {
            // On success the passed message is ignored; for example, (0, "", {token: "abc"})
            // yields {"code":0,"message":"success","granted":2,"token":"abc"}. "granted" is always
            // 2, and additional keys with the same name would overwrite these fields.
            String resultMessage = (errorCode == ERROR_SUCCESS) ? "success" : message;
            jsonObject.put("code", errorCode).put("message", resultMessage).put("granted", 2);

            if (aditionalData != null) {
                Set<String> dataKeys = aditionalData.keySet();
                for (String key : dataKeys) {
                    Object value = aditionalData.get(key);
                    jsonObject.put(key, value);
                }
            }
        } catch (JSONException ex) { }

        return jsonObject.toString();
    }

    /**
     * Receives the JSON result string exactly once per call to requestRemotePushToken.
     */
    public interface RemotePushTokenListener {
        void onComplete(String result);
    }
}
