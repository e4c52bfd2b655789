package com.velnenor.nlp.utils;

import java.lang.ref.WeakReference;

/**
 * A weak reference that can be compared
 *
 * @param <T> type of the object to be referenced
 */
public class ComparableWeakReference<T> extends WeakReference<T> {

    /**
     * Taken at construction so the hash stays fixed after the referent is collected. The referent
     * must not be null.
     */
    int objectHash;

    /**
     * @param referent the referenced object
     */
    public ComparableWeakReference(T referent) {
        super(referent);
        objectHash = referent.hashCode();
    }

    @Override
    public int hashCode() {
        return objectHash;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof ComparableWeakReference) {
            T thisObject = get();
            if (thisObject != null) {
                isEqual = thisObject.equals(((ComparableWeakReference<?>) o).get());
            } else {
                // A cleared reference equals only itself.
                isEqual = (this == o);
            }
        }
        return isEqual;
    }
}
