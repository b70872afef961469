/*
 * Builds one push-log JSON body from the CommonLogData held in the native preferences, plus the
 * given fields, and posts it with NetworkExecutor. The listener only writes to DLog: a failed post
 * is neither retried nor stored, and no result reaches the caller.
 */
package com.zalvovan.pushnotification.log;

import com.zalvovan.pushnotification.data.CommonLogData;
import com.zalvovan.pushnotification.network.NetworkError;
import com.zalvovan.pushnotification.network.NetworkExecutor;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Posts push logs (RECEIVED, PUSH_OFF, RECEIVED_RUN, CLICK, DISMISS) to the game's LogURL.
 */
public class PushLogSender {

    /**
     * Posts one JSON object: the fields of CommonLogJson, then gameCode, pushId, abTest (when
     * not empty), logs (the list) and time (UTC). Nothing is sent when LogURL is empty.
     */
    public void sendLog(List<String> logs, String gameCode, String pushId, String abTest) {
        CommonLogData commonLogData = CPPNativeShredPref.getInstance().getCommonLogData();
        // The check runs before any body is built, so an empty LogURL costs no work.
        if (commonLogData.logUrl.isEmpty()) {
            DLog.d("Push log is not sent because LogURL is empty: " + logs);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        // CommonLogJson fields are copied first, so the gameCode and pushId put after them win on
        // clashing keys. For example, CommonLogJson {"gameCode":"G1"} with argument "G2" sends
        // "G2".
        for (Iterator<String> keys = commonLogData.commonLog.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, commonLogData.commonLog.opt(key));
        }
        params.put("gameCode", gameCode);
        params.put("pushId", pushId);
        if (abTest != null && !abTest.isEmpty()) {
            params.put("abTest", abTest);
        }
        params.put("logs", new JSONArray(logs));
        params.put("time", Utils.getCurrentTime(Utils.FORMAT_TIME_YYYY_MM_DD_HH_MM_SS_SSS, Locale.US, true));

        // Only a Content-Type header is sent; the logs list is captured by the listener so both
        // outcomes can name it.
        new NetworkExecutor().executeJson(commonLogData.logUrl,
                Collections.singletonMap("Content-Type", "application/json"), params,
                NetworkExecutor.Method.POST, new NetworkExecutor.NetworkListener() {
                    @Override
                    public void onSuccess(Object response, NetworkExecutor.ResponseType responseType) {
                        DLog.d("Push log sent: " + logs);
                    }

                    @Override
                    public void onError(String errorString, NetworkError error) {
                        DLog.e("Push log failed: " + logs + " | " + error.name() + " | " + errorString);
                    }
                });
    }
}
