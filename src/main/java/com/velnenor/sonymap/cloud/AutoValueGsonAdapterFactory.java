package com.velnenor.sonymap.cloud;

import com.google.gson.TypeAdapterFactory;

/**
 * Custom type adapter factory for autovalue and gson.
 */
public abstract class AutoValueGsonAdapterFactory implements TypeAdapterFactory {

    /**
     * Callers get a TypeAdapterFactory without naming the concrete factory class.
     */
    public static TypeAdapterFactory create() {
        return new AutoValueGson_AutoValueGsonAdapterFactory();
    }
}
