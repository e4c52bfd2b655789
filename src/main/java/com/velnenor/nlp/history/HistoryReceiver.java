package com.velnenor.nlp.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.nlp.NlpService;

/**
 * Intent Receiver for Intents sent to activate service to record history
 */
public class HistoryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            Intent i = new Intent(context, NlpService.class);
            i.setAction(HistoryManager.ACTION_GATHER_HISTORY);
            context.startService(i);
        }
    }
}
