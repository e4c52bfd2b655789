/*
 * Builds Volley JSON requests that carry a Firebase auth token and recover when the token is
 * rejected. The constructor gives each request a RetryPolicy that asks AccessTokenManager to
 * refresh the token for the given ApplicationContext whenever a retried attempt failed with an
 * auth or server error. AuthUrlRewriter is a HurlStack.UrlRewriter, the kind
 * CustomNetworkHurlStack accepts, and it adds the current token to each URL the stack opens.
 * Responses to DELETE requests become an empty JSON object instead of being parsed.
 */
package com.velnenor.sonymap.location.floorplan;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.AccessTokenManager;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.FirebaseToken;

import org.json.JSONObject;

/**
 * A helper class for distributing Firebase access tokens to requests.
 */
public class FirebaseRequest extends JsonObjectRequest {

    public FirebaseRequest(int method, String url, JSONObject jsonRequest,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener,
                           ApplicationContext context) {
        super(method, url, jsonRequest, listener, errorListener);
        // Each request gets its own policy instance, bound to the context whose token is refreshed
        // on failure.
        setRetryPolicy(new RetryPolicy(context));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // DELETE requests are answered with an empty JSON object instead of parsing the body.
        if (getMethod() == Method.DELETE) {
            return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
        }

        return super.parseNetworkResponse(response);
    }

    /**
     * Retry policy that refreshes the Firebase token on auth or server errors.
     */
    static class RetryPolicy extends DefaultRetryPolicy {

        private ApplicationContext mContext;

        public RetryPolicy(ApplicationContext context) {
            mContext = context;
        }

        @Override
        public void retry(VolleyError error) throws VolleyError {
            // DefaultRetryPolicy rethrows the error once no attempts remain, so the token is
            // refreshed only when another attempt will follow.
            super.retry(error);
            // If auth or server failure, refresh token.
            if (error instanceof AuthFailureError || error instanceof ServerError) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Token invalid. Will refresh.");
                }
                AccessTokenManager.refreshFirebaseToken(mContext);
            }
        }
    }

    /**
     * Appends the Firebase auth token to request URLs.
     */
    static class AuthUrlRewriter  implements HurlStack.UrlRewriter {

        private ApplicationContext mContext;

        public AuthUrlRewriter(ApplicationContext context) {
            mContext = context;
        }

        @Override
        public String rewriteUrl(String originalUrl) {
            String url = originalUrl;
            // A URL that already holds an auth parameter is returned unchanged; otherwise the
            // token is appended as a new query string, so "/a.json" becomes "/a.json?auth="
            // followed by the token.
            if (!url.contains("auth=")) {
                FirebaseToken firebaseToken = AccessTokenManager.getFirebaseToken(mContext);
                if (firebaseToken == null) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "No Firebase token. Cancel request.");
                    }
                    // HurlStack fails the request with an IOException when the rewriter returns
                    // null, so no request is sent without a token.
                    return null;
                }
                String authToken = firebaseToken.getToken();
                url = url + "?auth=" + authToken;
            }

            if (Debug.DEBUGMODE) {
                // Mask the token so it does not end up in the log.
                Debug.D.logD(getClass(), "URL: " + url.replaceAll("auth=[^&]*", "auth=***"));
            }

            return url;
        }

    }
}
