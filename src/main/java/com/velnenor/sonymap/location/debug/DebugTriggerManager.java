/*
 * Registers and removes a debug floor-change trigger with the NLP service, and routes fired
 * triggers to DebugTriggerReceiver. Each method opens its own NlpManager, connects, issues one
 * request and disconnects straight away, so no connection is kept between calls.
 */
package com.velnenor.sonymap.location.debug;

import android.content.ComponentName;
import android.content.Context;

import com.velnenor.nlp.api.NlpManager;
import com.velnenor.nlp.api.TriggerRequest;

public class DebugTriggerManager {

    public static void enableTriggers(Context context) {
        NlpManager nlpManager = new NlpManager(context);
        nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());

        TriggerRequest trigger = new TriggerRequest("Floor")
                .setProximityType("%")
                .setTriggerOnFloorChange(true)
                .setProximityDistance(10d)
                .setPowerHint(2);

        nlpManager.addTrigger(trigger, new ComponentName(context, DebugTriggerReceiver.class));
        nlpManager.disconnect();
    }

    public static void disableTriggers(Context context) {
        NlpManager nlpManager = new NlpManager(context);
        nlpManager.connect(new NlpManager.SimpleServiceReadyCallback());
        // A null first argument together with the DebugTriggerReceiver component selects the
        // triggers that were registered for this receiver.
        nlpManager.removeTrigger(null, new ComponentName(context, DebugTriggerReceiver.class), true);
        nlpManager.disconnect();
    }
}
