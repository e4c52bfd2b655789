/*
 * Forwards each received broadcast to TriggerFloorplanService while holding a wake lock, so the
 * device stays awake until the service starts.
 */
package com.velnenor.sonymap.location.floorplan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class TriggerFloorplanReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Retargeting the incoming intent keeps all of its extras for the service.
        intent.setClass(context, TriggerFloorplanService.class);
        startWakefulService(context, intent);
    }
}
