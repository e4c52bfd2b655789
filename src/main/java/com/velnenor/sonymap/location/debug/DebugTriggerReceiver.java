/*
 * Turns each trigger broadcast into a notification. The notification shows the transition, the
 * proximity, the seconds since entry, the request id and the building:floor pair. A broadcast
 * without a trigger request or a transition type is dropped, and a missing proximity id is shown
 * as "Unknown". Entering and any other transition get different titles and vibration patterns. The
 * notification id comes from the request id, so a repeated firing of the same trigger replaces its
 * earlier notification.
 */
package com.velnenor.sonymap.location.debug;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.velnenor.nlp.api.TriggerRequest;

import io.incubation.smartoffice.R;

import java.util.concurrent.TimeUnit;

public class DebugTriggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TriggerRequest request = intent.getParcelableExtra("trigger_request");
        // Building and floor are shown as null when missing, e.g. "Floor (null:null)".
        String buildingId = intent.getStringExtra("building_id");
        String floorId = intent.getStringExtra("floor_id");
        String proximityId = intent.getStringExtra("proximity_id");
        int transitionType = intent.getIntExtra("transition_type", -1);
        long millisSinceEnter = intent.getLongExtra("millis_since_enter", 0);

        // -1 is the default passed to getIntExtra above, so it marks a broadcast that has no
        // transition_type extra.
        if (request == null || transitionType == -1) {
            return;
        }

        if (proximityId == null) {
            proximityId = "Unknown";
        }

        // Truncates to whole seconds: 1999 ms is shown as "(1s)".
        long secondsSinceEnter = TimeUnit.MILLISECONDS.toSeconds(millisSinceEnter);

        String transitionString;
        long []vibrationsPattern;

        // Transition type 1 means the trigger area was entered
        if (transitionType == 1) {
            transitionString = "Entered ";

            // The pattern alternates wait and vibrate durations in milliseconds: no delay, then
            // one 200 ms buzz.
            vibrationsPattern = new long[]{
                    0, 200
            };
        } else {
            // Any transition value other than 1 and the rejected -1 is reported as an exit.
            transitionString = "Exited ";


            // Two 200 ms buzzes with a 200 ms pause between them, so an exit feels different from
            // an entry.
            vibrationsPattern = new long[]{
                    0, 200, 200, 200
            };
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.sonymap_check_mark_icon)
                        .setContentTitle(transitionString + proximityId + " (" + secondsSinceEnter + "s)")
                        .setContentText(request.getRequestId() + " (" + buildingId + ":" + floorId + ")")
                        .setColor(context.getResources().getColor(R.color.sony_map_primary))
                        .setVibrate(vibrationsPattern);
        // Sets an ID for the notification
        int mNotificationId = request.getRequestId().hashCode();
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}
