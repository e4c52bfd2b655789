/*
 * In-process change signal: observers register here, and notifyChange() calls each of them with
 * selfChange false and no Uri. getInstance() returns one shared instance, but the public
 * constructor also allows separate ones.
 */
package com.velnenor.sonymap.provider;

import android.database.ContentObservable;
import android.database.ContentObserver;

public class EventsResolver {

    private static final EventsResolver sInstance = new EventsResolver();

    public static EventsResolver getInstance() {
        return sInstance;
    }

    private ContentObservable mObservable;

    public EventsResolver() {
        mObservable = new ContentObservable();
    }

    public void registerContentObserver(ContentObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterContentObserver(ContentObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    public void notifyChange() {
        mObservable.dispatchChange(false, null);
    }

}
