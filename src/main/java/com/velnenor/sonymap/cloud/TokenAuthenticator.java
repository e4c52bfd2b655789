/*
 * Attaches bearer tokens to outgoing requests and retries once with a refreshed token when the
 * server rejects one. As an interceptor, it adds a token with at least one minute left before
 * expiry to requests that lack an Authorization header. As an authenticator, called by OkHttp on
 * an authentication challenge, it asks TokenManager to refresh the token the failed request
 * carried and resends the request with the new one.
 */
package com.velnenor.sonymap.cloud;

import android.text.TextUtils;

import com.velnenor.debug.Debug;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator, Interceptor {
    private static final Class<?> TAG = TokenAuthenticator.class;
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";

    private final TokenManager mTokenManager;

    public TokenAuthenticator(TokenManager tokenManager) {
        mTokenManager = tokenManager;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request result = null;
        // Counts this response plus its prior responses: 1 on the first challenge, 2 if the
        // retried request was also rejected. Returning null for later ones makes OkHttp give up
        // instead of looping; debug builds throw instead.
        final int retryCount = responseCount(response);
        if (retryCount > 1) {
            if (Debug.DEBUGMODE) {
                throwDebugException(retryCount, response);
            }
        } else {
            String usedToken = tokenFromAuthorization(response.request());
            // A request that carried no bearer header is not retried.
            if (usedToken != null) {
                String token = mTokenManager.refreshToken(usedToken);
                if (!TextUtils.isEmpty(token)) {
                    result = addAuthorization(response.request(), token);
                }
            }
        }
        return result;
    }

    /**
     * Logs the hash of the token each response in the chain used, newest first, then throws once
     * the oldest response is reached.
     */
    private void throwDebugException(int retryCount, Response response) {
        while (true) {
            String usedToken = tokenFromAuthorization(response.request());
            Debug.D.logW(TAG, "token hash=" + (usedToken != null ? usedToken.hashCode() : "none"));
            if ((response = response.priorResponse()) == null) {
                throw new IllegalStateException(
                        "DEBUG: Authenticate called multiple times, server issue?");
            }
        }
    }

    private int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response result;
        // A header set by the caller is left as it is.
        if (hasAuthorization(originalRequest)) {
            result = chain.proceed(originalRequest);
        } else {
            long minimumRemainingMillis = TimeUnit.MINUTES.toMillis(1L);
            String token = mTokenManager.getFreshToken(minimumRemainingMillis);
            // With no usable token, the request is sent unauthenticated, and any rejection is left
            // to authenticate.
            if (token == null) {
                result = chain.proceed(originalRequest);
            } else {
                result = chain.proceed(addAuthorization(originalRequest, token));
            }
        }
        return result;
    }

    private boolean hasAuthorization(Request request) {
        return request.header(AUTHORIZATION) != null;
    }

    private Request addAuthorization(Request request, String token) {
        return request.newBuilder().header(AUTHORIZATION, BEARER + token)
                .build();
    }

    private String tokenFromAuthorization(Request request) {
        String auth = request.header(AUTHORIZATION);
        // Strips the prefix by length only, so "Bearer abc" gives "abc"; a header shorter than the
        // prefix gives null.
        return (auth == null || auth.length() < BEARER.length()) ? null :
                auth.substring(BEARER.length());
    }
}
