/*
 * Registers itself on the application and waits for each activity to resume. It looks only at the
 * resumed activity's current intent, so a click that reaches the app through that intent is seen
 * when the activity comes to the front. The other lifecycle callbacks are left empty because only
 * the resume step matters.
 */
package com.zalvovan.pushnotification.remote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.util.DLog;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the click log when an activity of the app resumes with a push click intent: action
 * "&lt;package&gt;.push.action.CLICK" with the extra pushClickLog (JSON gameCode, pushId, abTest).
 * The extra is removed once sent, so each click is logged once.
 */
public class NotificationClickReceiver implements Application.ActivityLifecycleCallbacks {

    private static final String EXTRA_PUSH_CLICK_LOG = "pushClickLog";

    /**
     * Registering on the application context makes every activity of the process report its resume
     * here, not just the one behind this context.
     */
    public void setOnIntentEventReceiver(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intent intent = activity.getIntent();
        // The expected action is compared first, so a missing intent action just gives false. Any
        // other intent, or a click intent without the log, is ignored.
        if (intent == null || !(activity.getPackageName() + ".push.action.CLICK").equals(intent.getAction())
                || !intent.hasExtra(EXTRA_PUSH_CLICK_LOG)) {
            return;
        }
        String clickLog = intent.getStringExtra(EXTRA_PUSH_CLICK_LOG);
        // The extra is removed before parsing because the activity keeps the same intent across
        // resumes. Without this, every later resume would send the click again, even when the text
        // is not valid Json.
        intent.removeExtra(EXTRA_PUSH_CLICK_LOG);
        try {
            JSONObject json = new JSONObject(clickLog);
            // optString gives an empty string for a missing key, so a log that lacks gameCode,
            // pushId or abTest is still sent with empty values.
            new PushLogSender().sendLog(Collections.singletonList("CLICK"), json.optString("gameCode"),
                    json.optString("pushId"), json.optString("abTest"));
        } catch (JSONException e) {
            DLog.e("Wrong pushClickLog: " + clickLog);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
