/*
 * Forwards each trigger broadcast to TriggerUploadService by retargeting the same intent, so all
 * its extras go along.
 */
package com.velnenor.sonymap.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TriggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, TriggerUploadService.class);
        context.startService(intent);
    }

}
