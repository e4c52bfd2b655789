/*
 * Forwards each history broadcast to HistoryUploadService by retargeting the same intent, then
 * announces a HISTORY_CHANGED message on the shared PubSubMessenger.
 */
package com.velnenor.sonymap.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;

public class HistoryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reuses the received intent, keeping its extras, and points it at the upload service.
        intent.setClass(context, HistoryUploadService.class);
        context.startService(intent);
        sendHistoryChanged();
    }

    private void sendHistoryChanged() {
        PubSubMessage message = new PubSubMessage(PubSubMessage.MessageType.HISTORY_CHANGED);
        PubSubMessenger.getInstance().offerMessage(message);
    }
}
