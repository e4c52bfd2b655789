/*
 * Registers the daily beacon upload again after boot and after this app is replaced, since alarms
 * do not survive a reboot. It arms an inexact repeating alarm that starts
 * ObservedBeaconUploadService about once a day, beginning a random whole number of hours from now.
 */
package com.velnenor.sonymap.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ObservedBeaconUploadScheduler extends BroadcastReceiver {
    private static Random sRandom = new Random();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Intent uploadIntent = new Intent(context, ObservedBeaconUploadService.class);
            PendingIntent pi = PendingIntent
                    .getService(context, 0, uploadIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            long daytime = TimeUnit.DAYS.toHours(1);
            // nextDouble is in [0,1). Times 24 and truncated, it gives 0 to 23 hours: 0.5 gives a
            // 12-hour delay.
            long startTime = SystemClock.elapsedRealtime()
                    + TimeUnit.HOURS.toMillis((int)(sRandom.nextDouble() * daytime));
            // ELAPSED_REALTIME does not wake the device, so the upload runs the next time the
            // device is awake after the alarm time.
            am.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    startTime,
                    AlarmManager.INTERVAL_DAY,
                    pi);
        }
    }
}
