package com.zalvovan.pushnotification.notification;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.util.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates the notification channels: the default one, named after the app, and the custom ones
 * of the saved remote settings. Below Android 8 there are no channels and only the ids count.
 */
public class NotificationChannelManager {

    static final String DEFAULT_CHANNEL_ID = "default";

    /**
     * Returns the payload's custom channel when updateCustomChannels made it, else the default
     * channel, created if needed.
     */
    public String createChannel(Context context, NotificationPayload payload) {
        if (NotificationSharedPref.getInstance().loadCustomChannelIdList().contains(payload.customChannelId)) {
            return payload.customChannelId;
        }
        return createDefaultChannel(context);
    }

    public String createDefaultChannel(Context context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(DEFAULT_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(Utils.getApplicationLabel(context))
                        .build());
        return DEFAULT_CHANNEL_ID;
    }

    /**
     * Creates or renames a channel for each custom entry of the saved remote settings, its
     * importance from the entry's priority, deletes the channels made before that are no longer
     * listed, and saves the new id list.
     */
    public void updateCustomChannels(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Set<String> channelIds = new HashSet<>();
        for (NotificationSettings settings : NotificationCustomSettings.getInstance().getCustomChannelSettings()) {
            // PRIORITY_MIN (-2) .. PRIORITY_HIGH (1) map to IMPORTANCE_MIN (1) .. IMPORTANCE_HIGH (4).
            int importance = Math.max(NotificationManagerCompat.IMPORTANCE_MIN,
                    Math.min(NotificationManagerCompat.IMPORTANCE_HIGH, settings.getPriority() + 3));
            notificationManager.createNotificationChannel(
                    new NotificationChannelCompat.Builder(settings.channelId, importance)
                            .setName(settings.channelName)
                            .build());
            channelIds.add(settings.channelId);
        }
        NotificationSharedPref sharedPref = NotificationSharedPref.getInstance();
        for (String channelId : sharedPref.loadCustomChannelIdList()) {
            if (!channelIds.contains(channelId)) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
        sharedPref.saveCustomChannelIdList(channelIds);
    }
}
