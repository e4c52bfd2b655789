package com.velnenor.sonymap.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velnenor.sonymap.utils.SharedPrefsUtils;

/**
 * Broadcast handler to schedule the alarm for when new data for the history upload is ready.
 */
public class HistoryUploadScheduler extends BroadcastReceiver {
    private static final String UPDATE_ALARM_ACTION = "update_alarm";

    /**
     * Use this to get an intent that will cause this BroadcastReceiver to recheck if an
     * upload alarm should be scheduled.
     * @param context The alarm has to be scheduled from a context.
     * @return An intent that this BroadcastReceiver can handle.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, HistoryUploadScheduler.class).setAction(UPDATE_ALARM_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Boot and package replacement both need the alarm set again. The custom action lets
        // callers recheck after the RecordHistory setting changes.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                || UPDATE_ALARM_ACTION.equals(intent.getAction())) {

            Intent uploadIntent = new Intent(context, HistoryUploadService.class);
            // Request code 0 and an equal intent give the same PendingIntent identity on every
            // call, so the reschedule and the cancel below both act on any earlier alarm.
            PendingIntent operation = PendingIntent
                    .getService(context, 0, uploadIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager
                    = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // A missing preference reads as false, which cancels uploads.
            if (SharedPrefsUtils.getPrefs(context)
                    .getBoolean("RecordHistory", false)) {

                // Upload every 30 minutes.
                long timeOfFirstAlarm = SystemClock.elapsedRealtime() + 1800000L;

                // 1800000 ms is 30 min. ELAPSED_REALTIME does not wake the device, and the inexact
                // timing lets the system batch deliveries.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        timeOfFirstAlarm, 1800000L, operation);
            } else {
                alarmManager.cancel(operation);
            }
        }
    }
}
