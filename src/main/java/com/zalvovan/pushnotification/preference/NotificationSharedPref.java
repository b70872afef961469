/*
 * Lazily created singleton over this library's own "push_notification_shared" file, which init()
 * must open before use. It keeps the previous notification id, the raw JSON of a remote settings
 * response and the set of custom channel ids. Each of these has a plain save and load pair.
 */
package com.zalvovan.pushnotification.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class NotificationSharedPref extends BaseSharedPreferences {

    private static final String SHARED_NAME_INNER_ONLY = "push_notification_shared";
    public static final String KEY_PRE_NOTIFICATION_ID = "pre_notification_id";
    public static final String KEY_REMOTE_SETTINGS_RESPONSE = "remote_settings_response";
    public static final String KEY_CUSTOM_CHANNEL_ID_LIST = "custom_channel_id_list";

    private static NotificationSharedPref notificationSharedPref = null;

    private SharedPreferences sharedPref;

    private NotificationSharedPref() {
    }

    public static synchronized NotificationSharedPref getInstance() {
        if (notificationSharedPref == null) {
            notificationSharedPref = new NotificationSharedPref();
        }
        return notificationSharedPref;
    }

    public void init(Context context) {
        sharedPref = context.getApplicationContext().getSharedPreferences(
                SHARED_NAME_INNER_ONLY,
                Context.MODE_PRIVATE
        );
    }

    public void saveNotificationId(int notificationId) {
        this.setInt(KEY_PRE_NOTIFICATION_ID, notificationId);
    }

    public int loadNotificationId() {
        // Defaults to 1 when no id has been saved yet.
        return getInt(KEY_PRE_NOTIFICATION_ID, 1);
    }

    public void saveRemoteSettingResponse(String jsonData) {
        this.setString(KEY_REMOTE_SETTINGS_RESPONSE, jsonData);
    }

    public String loadRemoteSettingResponse() {
        // Returns an empty string when no response has been stored.
        return this.getString(KEY_REMOTE_SETTINGS_RESPONSE, "");
    }

    public void saveCustomChannelIdList(Set<String> channelIdList) {
        // Replaces the whole stored set rather than merging with it.
        this.setStringSet(KEY_CUSTOM_CHANNEL_ID_LIST, channelIdList);
    }

    public Set<String> loadCustomChannelIdList() {
        // A new empty HashSet is returned when the key is absent, so a missing list reads as
        // empty.
        return this.getStringSet(KEY_CUSTOM_CHANNEL_ID_LIST, new HashSet<String>());
    }

    @Override
    public SharedPreferences getPreferences() {
        return this.sharedPref;
    }
}
