package com.zalvovan.pushnotification.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common log fields that the game keeps in CommonLogJson, and LogURL, where PushLogSender
 * posts the push logs.
 */
public class CommonLogData {

    /**
     * "" when CommonLogJson is absent, unparsable or has no gameCode.
     */
    public final String gameCode;

    /**
     * The fields of CommonLogJson, sent with every push log; empty when unparsable.
     */
    public final JSONObject commonLog;

    public final String logUrl;

    public CommonLogData(String commonLogJson, String logUrl) {
        JSONObject json;
        try {
            json = new JSONObject(commonLogJson);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        this.commonLog = json;
        this.gameCode = json.optString("gameCode", "");
        this.logUrl = logUrl;
    }
}
