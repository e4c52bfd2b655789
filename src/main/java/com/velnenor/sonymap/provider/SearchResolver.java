/*
 * Change signal for search data. CacheUtils, SearchProvider and MixedResultsData reach it through
 * getInstance(), which returns one EventsResolver held in this class; that object is separate from
 * the one EventsResolver.getInstance() returns. The observable and methods on SearchResolver
 * objects themselves mirror those of EventsResolver.
 */
package com.velnenor.sonymap.provider;

import android.database.ContentObservable;
import android.database.ContentObserver;

public class SearchResolver {

    private static final EventsResolver sInstance = new EventsResolver();

    public static EventsResolver getInstance() {
        return sInstance;
    }

    private ContentObservable mObservable;

    public SearchResolver() {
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
