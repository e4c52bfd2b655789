/*
 * Runs a rate-limited update check on its own thread. If at least half a day has passed since the
 * timestamp stored in preferences, it asks the server for the latest app version. It then posts
 * the result to the handler's thread, which compares it with the installed versionCode, shows the
 * update notification when the server's number is higher, and passes the version to the callback.
 * The new timestamp is saved right after posting, so the next check waits another half day.
 */
package com.velnenor.sonymap.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.velnenor.sonymap.NotificationTargetIntentService;
import com.velnenor.sonymap.R;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.GaeCommunication;
import com.velnenor.sonymap.ui.NotificationHelper;

/**
 * Checks if a newer version of the APK exists than this
 * version. If it does a reminder notification about the APK update is shown to the
 * user.
 */
public class UpdateCheck extends Thread {

    public interface OnVersionInformation {
        void onVersionInformation(int version);
    }

    private final ApplicationContext mContext;
    private OnVersionInformation mOnVersionInformation;
    /**
     * Bound to the looper of the thread that constructs this object, so the posted comparison,
     * notification and callback run there rather than on the worker thread.
     */
    private final Handler mHandler = new Handler();
    private final SharedPreferences mPrefs;

    public UpdateCheck(ApplicationContext context, SharedPreferences prefs, OnVersionInformation onVersionInformation) {
        mContext = context;
        mOnVersionInformation = onVersionInformation;
        mPrefs = prefs;
    }

    @Override
    public void run() {
        // A missing key defaults to 0, so the first run on a device always queries the server.
        long latestCheck = mPrefs.getLong("LatestVersionCheck", 0);

        // Example: a check 13 hours ago exceeds the 12-hour interval and queries again, while one
        // 5 hours ago skips everything, including the callback.
        if (System.currentTimeMillis() - latestCheck >= AlarmManager.INTERVAL_HALF_DAY) {
            GaeCommunication gaeCommunication = GaeCommunication.getInstance(mContext);
            final int outVersion = gaeCommunication.getAppVersionFromServer(mContext);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        if (outVersion > pi.versionCode) {
                            showUpdateAvailableNotification(mContext);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Reached even when the package lookup fails, so the callback still receives
                    // the server version.
                    mOnVersionInformation.onVersionInformation(outVersion);

                }
            });
            // Saved before the posted comparison has run, so the timestamp advances even if that
            // comparison later fails.
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putLong("LatestVersionCheck", System.currentTimeMillis());
            edit.commit();
        }
    }

    public static void showUpdateAvailableNotification(ApplicationContext context) {
        Intent downloadApkIntent = new Intent(context, NotificationTargetIntentService.class);
        downloadApkIntent.setAction("com.velnenor.sonymap.ACTION_NEW_APK_DOWNLOAD");
        PendingIntent piDownloadApkIntent = PendingIntent.getService(context, 0,
                downloadApkIntent,
                0);

        String msg = context.getString(R.string.sonymap_update_available);
        NotificationCompat.Builder notificationBuilder = NotificationHelper.newSonyMapNotificationBuilder(context)
                .setContentTitle(context.getString(R.string.sonymap_application_name))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setSmallIcon(R.drawable.sonymap_statusbar)
                .setTicker(context.getString(R.string.sonymap_application_name))
                .setContentIntent(piDownloadApkIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means a repeated notification replaces the earlier one instead of
        // stacking.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
