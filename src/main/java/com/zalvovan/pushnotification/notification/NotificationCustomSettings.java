package com.zalvovan.pushnotification.notification;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the remote settings response that the game saved through setRemoteSettingResponse:
 * {"default": {settings}, "channels": [{"channelId": .., settings}, ..]}. It is read on each call,
 * so a new response applies at once.
 */
public class NotificationCustomSettings {

    private static NotificationCustomSettings INSTANCE;

    private NotificationCustomSettings() {
    }

    public static synchronized NotificationCustomSettings getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationCustomSettings();
        }
        return INSTANCE;
    }

    /**
     * The first custom entry with this channel id that serves this kind of push, or null.
     */
    public NotificationSettings getNotificationSettingsFromChannelId(
            NotificationPayload.PushSendType pushSendType, String channelId) {
        for (NotificationSettings settings : getCustomChannelSettings()) {
            if (settings.channelId.equals(channelId)
                    && (settings.pushSendType.isEmpty() || settings.pushSendType.equals(pushSendType.name()))) {
                return settings;
            }
        }
        return null;
    }

    /**
     * The "default" entry, or null when the response has none.
     */
    public NotificationSettings getDefaultNotificationSettings() {
        JSONObject defaultSettings = loadResponse().optJSONObject("default");
        return defaultSettings == null ? null : new NotificationSettings(defaultSettings);
    }

    /**
     * The "channels" entries that have a channel id.
     */
    List<NotificationSettings> getCustomChannelSettings() {
        List<NotificationSettings> settingsList = new ArrayList<>();
        JSONArray channels = loadResponse().optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null && !channel.optString("channelId").isEmpty()) {
                settingsList.add(new NotificationSettings(channel));
            }
        }
        return settingsList;
    }

    /**
     * An empty object when nothing is saved or the saved text is not a JSON object.
     */
    private JSONObject loadResponse() {
        try {
            return new JSONObject(NotificationSharedPref.getInstance().loadRemoteSettingResponse());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
