/*
 * Posts one Android notification per push payload, and on Android N and later a group summary as
 * well. showNotification creates or picks a channel and looks up display settings for that
 * channel, falling back to defaults. It stores those settings and the saved push nickname in
 * fields, then hands the payload to an ImageLoader. The notification is built and posted only when
 * the loader calls onComplete. Text for every slot goes through getCharacterText, which puts the
 * nickname into placeholder templates, and then through fromHtml. makeGroupNotification reads the
 * same stored settings, so showNotification must set them first.
 */
package com.zalvovan.pushnotification.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

public class NotificationController {

    /**
     * Placeholder token searched for in the character* payload strings; each occurrence is
     * replaced with the stored nickname.
     */
    private static String CHARACTER_KEY = "NMG_KEY_CHARACTER";

    private enum TextType {

        TITLE,
        MESSAGE,
        BIG_TITLE,
        BIG_MESSAGE,
    }

    /**
     * Settings for the current payload's channel; assigned in showNotification and read later by
     * the completion callback and by makeGroupNotification.
     */
    private NotificationSettings notificationSettings;

    /**
     * Push nickname read from CPPNativeShredPref on each showNotification call; an empty value
     * turns off all placeholder substitution.
     */
    private String characterName;

    public NotificationController() {
        this.notificationSettings = null;
        this.characterName = "";
    }

    public void showNotification(Context context, NotificationPayload payload) {
        // An empty body text posts nothing: no channel is created and no image load starts.
        if (payload.contentText.isEmpty()) {
            return;
        }
        this.characterName = CPPNativeShredPref.getInstance().getPushNickname();
        NotificationChannelManager channelManager = new NotificationChannelManager();
        // The channel is created first because its id is the key for the settings lookup below,
        // and the builder needs it too.
        final String channelId = channelManager.createChannel(context, payload);

        NotificationSettings channelSettings =
                NotificationCustomSettings.getInstance().getNotificationSettingsFromChannelId(payload.pushSendType, channelId);
        // A null result from the channel lookup falls back to the default settings.
        this.notificationSettings = channelSettings == null ?
                NotificationCustomSettings.getInstance().getDefaultNotificationSettings() : channelSettings;

        DLog.d("[" + payload.pushSendType.name() + "] NotificationSettings: " + this.notificationSettings);

        ImageLoader imageLoader = new ImageLoader();
        // Everything inside this listener runs only when the loader calls back, so the payload's
        // bitmaps are read at that point, not when showNotification returns.
        imageLoader.setImageBitmap(payload, new ImageLoader.CompleteListener() {
            @Override
            public void onComplete() {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(fromHtml(getCharacterText(payload, TextType.TITLE)))
                        .setContentText(fromHtml(getCharacterText(payload, TextType.MESSAGE)))
                        .setSmallIcon(getSmallIconResourceId(context))
                        .setPriority(notificationSettings != null ? notificationSettings.getPriority() : NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setAutoCancel(true);

                // A color of 0 is treated as unset, which leaves the system default tint.
                if (notificationSettings != null && (notificationSettings.getNotificationIconColor() != 0)) {
                    builder.setColor(notificationSettings.getNotificationIconColor());
                    DLog.d("[" + payload.pushSendType.name() + "] " + notificationSettings.channelId);
                }

                // On N and later the notification joins the payload's group; GROUP_ALERT_CHILDREN
                // makes sound and vibration come from this child rather than from the summary.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setGroup(payload.notificationGroupKey)
                            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                }

                if (payload.largeIconBitmap != null) {
                    builder.setLargeIcon(payload.largeIconBitmap);
                }

                // An empty expanded title falls back to the collapsed title: with no usable
                // BIG_TITLE template and an empty bigContentTitle, the TITLE text is shown. The
                // message falls back to MESSAGE the same way.
                String charBigTitle = getCharacterText(payload, TextType.BIG_TITLE);
                if (charBigTitle.isEmpty()) {
                    charBigTitle = getCharacterText(payload, TextType.TITLE);
                }
                String charBigMessage = getCharacterText(payload, TextType.BIG_MESSAGE);
                if (charBigMessage.isEmpty()) {
                    charBigMessage = getCharacterText(payload, TextType.MESSAGE);
                }

                NotificationCompat.Style style = null;
                if (payload.bigPictureBitmap != null) {
                    // Passing a null bigLargeIcon hides the large icon while the picture is
                    // expanded.
                    style = new NotificationCompat.BigPictureStyle()
                            .bigPicture(payload.bigPictureBitmap)
                            .bigLargeIcon((Bitmap) null)
                            .setBigContentTitle(fromHtml(charBigTitle))
                            .setSummaryText(fromHtml(charBigMessage));
                } else {
                    style = new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(fromHtml(charBigTitle))
                            .bigText(fromHtml(charBigMessage));
                }
                builder.setStyle(style);

                if (payload.clickIntent != null) {
                    builder.setContentIntent(payload.clickIntent);
                }

                if (payload.dismissIntent != null) {
                    builder.setDeleteIntent((payload.dismissIntent));
                }

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                Notification notification = builder.build();
                // Posting under an id already in use replaces the notification shown with that id.
                notificationManager.notify(payload.notificationId, notification);

                // The summary is posted after the child, under notificationGroupId, with the same
                // group key and channel, so the system bundles them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Notification grpNotification = makeGroupNotification(context, payload, channelId);
                    notificationManager.notify(payload.notificationGroupId, grpNotification);
                }
            }
        });
    }

    /**
     * Builds the group summary, with the app label as both title and text. Its priority is fixed
     * at max, and only its color comes from notificationSettings.
     */
    private Notification makeGroupNotification(Context context, NotificationPayload payload, String channelId) {
        String appName = Utils.getApplicationLabel(context);
        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId)
                .setContentTitle(appName)
                .setContentText(appName)
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.notificationGroupKey)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true);

        if (notificationSettings != null && (notificationSettings.getGroupNotificationIconColor() != 0)) {
            summaryBuilder.setColor(notificationSettings.getGroupNotificationIconColor());
        }

        return summaryBuilder.build();
    }

    private int getSmallIconResourceId(Context context) {
        // getIdentifier returns 0 when the app has no drawable named push_icon; the application's
        // launcher icon is used in that case.
        int resourceId = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName());
        if (resourceId == 0) {
            resourceId = context.getApplicationInfo().icon;
        }
        return resourceId;
    }

    /**
     * Renders the HTML markup in payload text; on N and later legacy mode is requested explicitly,
     * and earlier versions use the one-argument form.
     */
    private Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // noinspection deprecation
            return Html.fromHtml(source);
        }
    }

    /**
     * Uses the nickname template when canUseCharacterText allows it, otherwise the plain payload
     * field for the same slot. For example, nickname "Hero" and characterTitle "Hello
     * NMG_KEY_CHARACTER!" give "Hello Hero!". With an empty nickname, contentTitle is returned
     * unchanged.
     */
    private String getCharacterText(NotificationPayload payload, TextType textType) {
        switch (textType) {
            case TITLE:
                if (canUseCharacterText(payload.characterTitle)) {
                    return payload.characterTitle.replace(CHARACTER_KEY, this.characterName);
                }
                return payload.contentTitle;

            case MESSAGE:
                if (canUseCharacterText(payload.characterMessage)) {
                    return payload.characterMessage.replace(CHARACTER_KEY, this.characterName);
                }
                return payload.contentText;

            case BIG_TITLE:
                if (canUseCharacterText(payload.characterBigTitle)) {
                    return payload.characterBigTitle.replace(CHARACTER_KEY, this.characterName);
                }
                return payload.bigContentTitle;

            case BIG_MESSAGE:
                if (canUseCharacterText(payload.characterBigMessage)) {
                    return payload.characterBigMessage.replace(CHARACTER_KEY, this.characterName);
                }
                return payload.bigContentText;
        }
        return "";
    }

    /**
     * True only when a nickname is stored, the template is non-empty and it contains the
     * placeholder token; a template without the token is ignored in favour of the plain field.
     */
    private boolean canUseCharacterText(String characterText) {
        if (this.characterName.isEmpty() == false && characterText.isEmpty() == false) {
            if (characterText.contains(CHARACTER_KEY)) {
                return true;
            }
        }
        return false;
    }
}
