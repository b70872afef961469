package com.zalvovan.pushnotification.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * What NotificationController needs to post one notification. The strings start empty, the
 * bitmaps and intents null; ImageLoader fills the bitmaps from the URLs.
 */
public class NotificationPayload {

    /**
     * Where the payload comes from: the local worker or a remote (FCM) message.
     */
    public enum PushSendType {
        LOCAL,
        REMOTE
    }

    public int notificationId;
    public int notificationGroupId;
    public String notificationGroupKey = "";
    public String contentTitle = "";
    public String contentText = "";
    public String largeIconUrl = "";
    public String bigContentTitle = "";
    public String bigContentText = "";
    public String bigPictureUrl = "";
    public Bitmap largeIconBitmap;
    public Bitmap bigPictureBitmap;
    public PendingIntent clickIntent;
    public PendingIntent dismissIntent;
    public int remoteType;
    public String characterTitle = "";
    public String characterMessage = "";
    public String characterBigTitle = "";
    public String characterBigMessage = "";
    public String customChannelId = "";
    /**
     * FCMService never sets it, so a payload is remote unless the local worker says otherwise.
     */
    public PushSendType pushSendType = PushSendType.REMOTE;
}
