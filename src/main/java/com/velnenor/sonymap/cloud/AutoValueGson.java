/*
 * Builds Gson instances that know this package's adapter factory; gsonInstance() starts from a
 * default GsonBuilder.
 */
package com.velnenor.sonymap.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AutoValueGson {

    public static GsonBuilder configure(GsonBuilder gsonBuilder) {
        return gsonBuilder.registerTypeAdapterFactory(AutoValueGsonAdapterFactory.create());
    }

    public static Gson gsonInstance() {
        return configure(new GsonBuilder()).create();
    }
}
