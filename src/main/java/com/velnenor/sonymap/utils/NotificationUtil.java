/*
 * Sends ContentResolver change notifications for one URI or several, skipping null URIs and
 * logging each notification when debug mode is on.
 */
package com.velnenor.sonymap.utils;

import android.content.Context;
import android.net.Uri;

import com.velnenor.debug.Debug;

public class NotificationUtil {
    public static void notifyChange(Context ctx, Uri uri) {
        if (uri != null) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(NotificationUtil.class, "Notifying on " + uri);
            }
            ctx.getContentResolver().notifyChange(uri, null);
        }
    }

    public static void notifyChange(Context ctx, Uri... uriList) {
        for (Uri uri : uriList) {
            notifyChange(ctx, uri);
        }
    }
}
