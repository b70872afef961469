package com.zalvovan.pushnotification.data;

import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * One entry of the remote settings response: a custom channel, or the default settings (then
 * channelId is ""). Colours are "#RRGGBB" or "#AARRGGBB"; an absent or unreadable colour is 0,
 * which means not set.
 */
public class NotificationSettings {

    public final String channelId;

    public final String channelName;

    /**
     * "LOCAL" or "REMOTE" when the entry serves only that kind of push, "" for both.
     */
    public final String pushSendType;

    private final int priority;

    private final int notificationIconColor;

    private final int groupNotificationIconColor;

    public NotificationSettings(JSONObject json) {
        this.channelId = json.optString("channelId", "");
        this.channelName = json.optString("name", channelId);
        this.pushSendType = json.optString("pushSendType", "");
        this.priority = json.optInt("priority", NotificationCompat.PRIORITY_MAX);
        this.notificationIconColor = parseColor(json.optString("iconColor"));
        this.groupNotificationIconColor = parseColor(json.optString("groupIconColor"));
    }

    /**
     * NotificationCompat priority, PRIORITY_MIN (-2) to PRIORITY_MAX (2).
     */
    public int getPriority() {
        return priority;
    }

    public int getNotificationIconColor() {
        return notificationIconColor;
    }

    public int getGroupNotificationIconColor() {
        return groupNotificationIconColor;
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "NotificationSettings{channelId=" + channelId + ", name=" + channelName
                + ", pushSendType=" + pushSendType + ", priority=" + priority
                + ", iconColor=#" + Integer.toHexString(notificationIconColor)
                + ", groupIconColor=#" + Integer.toHexString(groupNotificationIconColor) + "}";
    }
}
