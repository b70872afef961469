package com.zalvovan.pushnotification.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.util.DLog;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a payload's large icon and big picture off the main thread.
 */
public class ImageLoader {

    public interface CompleteListener {
        void onComplete();
    }

    /**
     * Fills largeIconBitmap and bigPictureBitmap from their http(s) URLs on a new thread, then
     * calls the listener once on that thread. A URL that is empty, not http(s) or fails to load
     * leaves its bitmap null.
     */
    public void setImageBitmap(final NotificationPayload payload, final CompleteListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                payload.largeIconBitmap = loadBitmap(payload.largeIconUrl);
                payload.bigPictureBitmap = loadBitmap(payload.bigPictureUrl);
                listener.onComplete();
            }
        }).start();
    }

    private Bitmap loadBitmap(String url) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            return null;
        }
        try (InputStream inputStream = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            DLog.e("Image load failed: " + url + " | " + e);
            return null;
        }
    }
}
