/*
 * Builds an HTTP logging interceptor that logs at the requested level only in debug mode and logs
 * nothing otherwise.
 */
package com.velnenor.sonymap.cloud;

import com.velnenor.debug.Debug;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkUtils {
    public static Interceptor debugInterceptor(HttpLoggingInterceptor.Level level) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(Debug.DEBUGMODE ? level : HttpLoggingInterceptor.Level.NONE);
        return interceptor;
    }
}
