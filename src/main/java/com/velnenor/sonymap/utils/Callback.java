package com.velnenor.sonymap.utils;

/**
 * Generic callback interface for a asynch result.
 */
public interface Callback<T> {
    /**
     * Receives the result of an asynchronous operation; T is the result type.
     */
    public void callback(T result);
}
