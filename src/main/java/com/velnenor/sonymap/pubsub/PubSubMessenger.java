/*
 * Process-wide publish/subscribe hub. Listeners register per MessageType, and offerMessage posts
 * delivery to the main thread's Handler, where each listener registered for the message's type is
 * called in registration order. All registration state lives in one HashMap from type to listener
 * list.
 */
package com.velnenor.sonymap.pubsub;

import android.os.Handler;
import android.os.Looper;

import com.velnenor.sonymap.pubsub.PubSubMessage.MessageType;

import java.util.ArrayList;
import java.util.HashMap;

public class PubSubMessenger {

    private static final PubSubMessenger sInstance = new PubSubMessenger();

    public static PubSubMessenger getInstance() {
        return sInstance;
    }

    private final Handler mMainHandler;
    private final HashMap<MessageType, ArrayList<PubSubMessageListener>> mListenerMap;

    private PubSubMessenger() {
        mMainHandler = new Handler(Looper.getMainLooper());
        mListenerMap = new HashMap<>();
    }

    /**
     * A listener registered twice for the same type is stored twice and called twice per message.
     * Each unregister call removes only the first matching occurrence.
     */
    public void registerListeners(PubSubMessageListener listener, MessageType... types) {
        for (MessageType type : types) {
            ArrayList<PubSubMessageListener> list = getListenerList(type);
            list.add(listener);
        }
    }

    public void unregisterListeners(PubSubMessageListener listener, MessageType... types) {
        for (MessageType type : types) {
            ArrayList<PubSubMessageListener> list = getListenerList(type);
            list.remove(listener);
        }
    }

    public void offerMessage(PubSubMessage message) {
        // The list is looked up now but iterated later on the main thread. A type that never had a
        // list created is dropped without posting.
        final ArrayList<PubSubMessageListener> list = mListenerMap.get(message.getDataType());
        if (list != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterating a copy lets a listener register or unregister during delivery
                    // without a ConcurrentModificationException. The copy is taken when the
                    // runnable runs, so listeners added between offer and delivery are included.
                    for (PubSubMessageListener listener : new ArrayList<>(list)) {
                        listener.onPubSubMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Lists are created lazily. Unregistering from a type with no listeners therefore creates an
     * empty list, after which offerMessage for that type posts a runnable that calls nobody.
     */
    private ArrayList<PubSubMessageListener> getListenerList(MessageType type) {
        ArrayList<PubSubMessageListener> list = mListenerMap.get(type);
        if (list == null) {
            list = new ArrayList<>();
            mListenerMap.put(type, list);
        }
        return list;
    }

    public interface PubSubMessageListener {
        void onPubSubMessage(PubSubMessage message);
    }

}
