package com.velnenor.androidapp.smartmeetingroom.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.velnenor.debug.Debug;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs GET requests for the room-booking web services and hands back their JSON array. The calls
 * block the calling thread until the answer comes, so they must not run on the main thread,
 * where the answer is delivered.
 */
public class WebserviceHelper {

    private static final int TIMEOUT_SECONDS = 30;

    private static WebserviceHelper sInstance;

    private final RequestQueue mRequestQueue;

    public static synchronized WebserviceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WebserviceHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private WebserviceHelper(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Same as {@link #getJsonRequestSynchronous(String, String)}.
     */
    public JsonArray getJsonRequestToken(String url, String token) {
        return getJsonRequestSynchronous(url, token);
    }

    /**
     * @param accessToken sent as the bearer token of the request
     * @return the JSON array of the answer, or null when the request fails or the answer is no
     *         JSON array
     */
    public JsonArray getJsonRequestSynchronous(String url, final String accessToken) {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, url, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                return Collections.singletonMap("Authorization", "Bearer " + accessToken);
            }
        };
        mRequestQueue.add(request);
        try {
            return JsonParser.parseString(future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)).getAsJsonArray();
        } catch (Exception e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), "request failed: " + url, e);
            }
            return null;
        }
    }
}
