/*
 * A process-wide listener that ignores progress and completion and turns a failed domain update
 * into an UPDATE_DOMAINS_ERROR message on the shared PubSubMessenger.
 */
package com.velnenor.sonymap.fragments.domain;

import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;

public class PubSubUpdateDomainListener implements OnUpdateDomainListener {

    private static PubSubUpdateDomainListener sInstance;

    public static PubSubUpdateDomainListener getInstance() {
        // Locking on the class makes concurrent first callers share one instance instead of each
        // creating its own.
        synchronized (PubSubUpdateDomainListener.class) {
            if (sInstance == null) {
                sInstance = new PubSubUpdateDomainListener();
            }
            return sInstance;
        }
    }

    private PubSubUpdateDomainListener() {}

    @Override
    public void onProgress(float progress) {
    }

    @Override
    public void onComplete(boolean changed) {
    }

    @Override
    public void onError() {
        PubSubMessage message = new PubSubMessage(PubSubMessage.MessageType.UPDATE_DOMAINS_ERROR);
        PubSubMessenger.getInstance().offerMessage(message);
    }

}
