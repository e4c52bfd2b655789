/*
 * Builds and posts app notifications. newSonyMapNotificationBuilder sets the shared look and
 * alerts (brand color, the user's sound, and vibration only if enabled in settings), and
 * showCloudPushUrlNotification adds text, icon and a tap action that opens a URL, then posts it
 * through NotificationManager under the caller's id.
 */
package com.velnenor.sonymap.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.velnenor.sonymap.settings.SettingsUtil;

import io.incubation.smartoffice.R;

public class NotificationHelper {

    private static final long SHORT = 200;
    private static final long LONG = 500;
    private static final long PAUSE = 250;
    /**
     * Vibration pattern in milliseconds: start at once, vibrate 500, pause 250, vibrate 200.
     */
    public static final long[] DEFAULT_PATTERN = { 0, LONG, PAUSE, SHORT };

    /**
     * Convenience method for getting a builder for a notification for Sony Map.
     *
     * The small icon is missing but is specific to each incoming notification.
     *
     * @param context Context to access resources
     * @return NotificationCompat.Builder builder to customize notification or build with.
     */
    public static NotificationCompat.Builder newSonyMapNotificationBuilder(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setColor(context.getResources().getColor(R.color.sony_map_primary));
        builder.setSound(SettingsUtil.getNotificationSound(context));
        if (SettingsUtil.getVibrate(context)) {
            builder.setVibrate(DEFAULT_PATTERN);
        }
        return builder;
    }

    public static void showCloudPushUrlNotification(Context context, int notificationId,
                                                    String title, String ticker, String shortDesc,
                                                    String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The notification id doubles as the request code, so notifications with different ids
        // keep separate pending intents; FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pending = PendingIntent.getActivity(context, notificationId, intent,
                                    PendingIntent.FLAG_ONE_SHOT);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder =
                newSonyMapNotificationBuilder(context)
                    .setContentTitle(title)
                    .setContentText(shortDesc)
                    .setSmallIcon(R.drawable.sonymap_statusbar)
                    .setTicker(ticker)
                    .setAutoCancel(true)
                    .setContentIntent(pending);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(notificationId, builder.build());
    }

}
