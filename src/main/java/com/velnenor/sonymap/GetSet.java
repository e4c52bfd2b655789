package com.velnenor.sonymap;

/**
 * Holds one value, so that a callback on another thread can hand a result back to the waiting
 * thread.
 */
public class GetSet<T> {

    private volatile T mValue;

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
