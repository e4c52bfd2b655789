/*
 * Loads the app's startup data by running one AllRoomDataRequest with the stored context and auth
 * token. It passes the request's integer result straight back to the caller, and logs before and
 * after the call when debug mode is on.
 */
package com.velnenor.androidapp.smartmeetingroom.service;

import android.content.Context;

import com.velnenor.androidapp.smartmeetingroom.http.AllRoomDataRequest;
import com.velnenor.debug.Debug;

/**
 * Task of initializing data used by the application.
 */

public class InitializationTask {

    public final static int RESULT_INITIALIZATION_FAILED = 1;
    public final static int RESULT_REQUEST_FAILED = 3;
    public final static int RESULT_OK = 0;

    private String mAuthToken;
    private Context mContext;

    public InitializationTask(Context context, String authToken) {
        mContext = context;
        mAuthToken = authToken;
    }

    public int executeInitialization() {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "starting ");
        }

        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "Performing AllRoomDataRequest");

        AllRoomDataRequest request = new AllRoomDataRequest();
        // The request's own return code is returned unchanged. Nothing here maps it onto the
        // RESULT_ constants declared above.
        int registerMobileResult = request.execute(mContext, mAuthToken);

        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "Ended AllRoomDataRequest");

        return registerMobileResult;
    }

}
