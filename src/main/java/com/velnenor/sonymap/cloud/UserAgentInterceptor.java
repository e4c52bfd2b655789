package com.velnenor.sonymap.cloud;

import android.os.Build;

import io.incubation.smartoffice.BuildConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the app's own name and version as User-Agent on every request, e.g.
 * "io.incubation.smartoffice/2.0.12 (62; Android 15)".
 */
public class UserAgentInterceptor implements Interceptor {

    static final String USER_AGENT = BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME
            + " (" + BuildConfig.VERSION_CODE + "; Android " + Build.VERSION.RELEASE + ")";

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", USER_AGENT)
                .build());
    }
}
