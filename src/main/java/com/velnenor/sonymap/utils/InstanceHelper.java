package com.velnenor.sonymap.utils;

import android.content.Context;

/**
 * A singleton helper for creating an instance of a class to be able to make non static references
 * to that instance instead making everything static.
 *
 * Don't forget that context that are sent in the methods should always be application context.
 */
public abstract class InstanceHelper<T> {

    /**
     * volatile ensures a thread that sees a non-null value also sees the fully constructed
     * instance.
     */
    private volatile T mInstance;

    /**
     * Get the instance, if it has not already created create it.
     *
     * @param context
     * @return the instance.
     */
    public T getHelper(Context context) {
        // Reading into a local keeps the common path to one volatile read and no lock.
        T result = mInstance;
        if (result == null) {
            synchronized (this) {
                // Checked again under the lock so two racing first calls create only one instance.
                result = mInstance;
                if (result == null) {
                    // The context is used only here, on the first call; later calls ignore their
                    // context.
                    result = newInstance(context);
                    mInstance = result;
                }
            }
        }
        return result;
    }

    /**
     * Create a new instance of the class that should be handled.
     *
     * @param context
     * @return the new instance.
     */
    protected abstract T newInstance(Context context);

}
