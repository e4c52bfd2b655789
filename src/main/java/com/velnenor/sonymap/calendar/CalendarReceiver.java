/*
 * Wakes up for calendar checks: forceRefresh sends an explicit broadcast to this receiver.
 * onReceive redirects that intent to CalendarAlarmService, and startWakefulService holds a wake
 * lock while the service starts.
 */
package com.velnenor.sonymap.calendar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class CalendarReceiver extends WakefulBroadcastReceiver {
  public static void forceRefresh(Context context) {
    Intent calendarAlarms = new Intent(context, CalendarReceiver.class);
    context.sendBroadcast(calendarAlarms);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ComponentName comp = new ComponentName(context.getPackageName(), CalendarAlarmService.class.getName());
    startWakefulService(context, intent.setComponent(comp));
  }
}
