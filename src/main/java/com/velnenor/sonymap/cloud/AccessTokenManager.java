/*
 * Obtains, caches and refreshes login tokens over HTTP and persists them through Credentials and
 * FirebaseToken. Sign-in runs in two steps: requestEmailCode stores an email code, and
 * convertEmailCode trades that code for access and refresh tokens. getAccessToken reuses a stored
 * access token with at least a minute left and otherwise refreshes it. getFirebaseToken works the
 * same way, and its refresh needs a valid access token. Access token replies are parsed by
 * getTokenLocked, which persists new credentials and records the newest expiry in static state,
 * and GET_TOKEN_LOCK keeps exchanges and refreshes from overlapping.
 */
package com.velnenor.sonymap.cloud;

import com.google.gson.reflect.TypeToken;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.auth.AuthApi;
import com.velnenor.sonymap.auth.AuthResponse;
import com.velnenor.sonymap.auth.TokenResponse;
import com.velnenor.sonymap.cloudapi.UrlBuilder;

import java.util.Date;
import java.util.concurrent.ExecutionException;

public class AccessTokenManager {
    private static final Class TAG = AccessTokenManager.class;

    /**
     * Tokens with less than this many milliseconds (one minute) left count as expired and are
     * refreshed before use.
     */
    private static final long MIN_TIME_REMAINING_MILLIS = 60000;

    /**
     * Held around the token endpoint calls in convertEmailCode and refreshAccessToken, so only one
     * exchange or refresh runs at a time.
     */
    private static final Object GET_TOKEN_LOCK = new Object();
    /**
     * Expire time of the newest access token stored by getTokenLocked, 0 until one arrives;
     * refreshAccessToken compares it with the caller's credentials to detect a refresh already
     * done by another thread.
     */
    private static long sMostRecentExpireTime = 0;

    /**
     * Synchronized on the class, so it never runs alongside getFirebaseToken on another thread.
     * Returns null when there is no token, no refresh token, or the refresh fails.
     */
    public static synchronized String getAccessToken(ApplicationContext applicationContext) {
        Credentials credentials = Credentials.getCredentials(applicationContext);
        if (credentials.hasAccessToken()) {
            long timeRemaining = credentials.getExpireTime() - System.currentTimeMillis();
            // Example: an expire time 90 s ahead gives 90000 and the token is reused; 30 s ahead
            // gives 30000, which falls through to a refresh.
            if (timeRemaining >= MIN_TIME_REMAINING_MILLIS) {
                if (Debug.DEBUGMODE) Debug.D.logD(TAG, "Reusing token, timeRemaining=" + timeRemaining / 1000);
                return credentials.getAccessToken();
            }

            if (credentials.hasRefreshToken()) {
                TokenResult result;
                try {
                    if (Debug.DEBUGMODE) Debug.D.logD(TAG, "Access token timed out, refreshing");
                    result = refreshAccessToken(applicationContext, credentials);
                } catch (ExecutionException | InterruptedException e) {
                    // Network failure or interruption becomes a transient error, so this method
                    // returns null instead of throwing.
                    result = TokenResult.TRANSIENT_ERROR;
                }
                if (result == TokenResult.OK) {
                    // Credentials are read again because the refresh persisted new ones rather
                    // than changing this local object; a skipped refresh also relies on
                    // credentials stored by another thread.
                    return Credentials.getCredentials(applicationContext).getAccessToken();
                } else {
                    if (Debug.DEBUGMODE) Debug.D.logD(TAG, "Failed to refresh accessToken");
                }
            } else {
                if (Debug.DEBUGMODE) Debug.D.logD(TAG, "Cannot refresh expired token, no refresh token");
            }
        } else {
            if (Debug.DEBUGMODE) Debug.D.logD(TAG, "No access token available");
        }
        return null;
    }

    /**
     * Asks the auth endpoint to issue an email code for the credentials' email. Returns false when
     * no OK result is extracted, and transport failures propagate as exceptions.
     */
    public static boolean requestEmailCode(ApplicationContext applicationContext,
                                           Credentials credentials)
            throws ExecutionException, InterruptedException {

        UrlBuilder builder = new UrlBuilder(AuthApi.BASE_URL)
                .addPath(AuthApi.Auth.PATH)
                .addParam(AuthApi.Auth.PARAM_RESPONSE_TYPE, "email_code")
                .addParam(AuthApi.Auth.PARAM_EMAIL, credentials.getEmail());

        String uri = builder.build();
        IonUtils.Result<AuthResponse> result = IonUtils.getIon2(IonUtils.IonInstance.PINNED,
                applicationContext,
                HttpMethod.GET,
                uri,
                new TypeToken<AuthResponse>() {});

        AuthResponse response = IonUtils.extractOkResult(result);
        if (response != null) {
            // The code is copied into a new Credentials built from the current ones and persisted;
            // the passed-in object is left as it was.
            Credentials newCred = credentials.buildUpon().setEmailCode(response.emailCode).build();
            newCred.storeCredentials(applicationContext);
            return true;
        } else {
            return false;
        }
    }

    /**
     * With nothing stored, the expire time defaults to -1, so timeRemaining is negative and a
     * refresh is attempted; returns null when that refresh fails.
     */
    public static synchronized FirebaseToken getFirebaseToken(ApplicationContext applicationContext) {
        FirebaseToken token = FirebaseToken.getFirebaseToken(applicationContext);
        long timeRemaining = token.getExpireTime() - System.currentTimeMillis();
        if (timeRemaining < MIN_TIME_REMAINING_MILLIS) {
            TokenResult result = refreshFirebaseToken(applicationContext);
            if (result == TokenResult.OK) {
                return FirebaseToken.getFirebaseToken(applicationContext);
            } else {
                if (Debug.DEBUGMODE) Debug.D.logD(TAG, "Failed to refresh firebaseToken");
                return null;
            }
        } else {
            // Not expired
            return token;
        }
    }

    /**
     * Calls getAccessToken, which may itself refresh the access token first. A missing access
     * token yields UNKNOWN_ERROR and a network failure yields TRANSIENT_ERROR; GET_TOKEN_LOCK is
     * not taken here.
     */
    public static TokenResult refreshFirebaseToken(ApplicationContext applicationContext) {
        String accessToken = getAccessToken(applicationContext);
        if (accessToken == null) {
            return TokenResult.UNKNOWN_ERROR;
        }

        UrlBuilder builder = new UrlBuilder(AuthApi.BASE_URL)
                .addPath(AuthApi.Token.PATH)
                .addParam(AuthApi.Token.PARAM_GRANT_TYPE, "firebase_token")
                .addParam(AuthApi.Token.PARAM_ACCESS_TOKEN, accessToken);

        String uri = builder.build();

        IonUtils.Result<TokenResponse> result;
        try {
            result = IonUtils.getIon2(IonUtils.IonInstance.PINNED,
                    applicationContext,
                    HttpMethod.POST,
                    uri,
                    new TypeToken<TokenResponse>() {});
        } catch (ExecutionException | InterruptedException e) {
            return TokenResult.TRANSIENT_ERROR;
        }
        TokenResponse response = IonUtils.extractOkResult(result);
        if (response != null) {
            // expiresIn is in seconds: 3600 sets the expire time 3,600,000 ms after now.
            long newExpireTime = System.currentTimeMillis() + 1000 * response.expiresIn;
            FirebaseToken newToken = new FirebaseToken(response.firebaseToken, newExpireTime);
            newToken.storeFirebaseToken(applicationContext);
            return TokenResult.OK;
        } else {
            return TokenResult.UNKNOWN_ERROR;
        }
    }

    /**
     * Sends the prepared token request and maps the reply to a TokenResult, storing new
     * credentials on HTTP 200. It takes no lock itself; both callers in this class hold
     * GET_TOKEN_LOCK while calling it.
     */
    public static TokenResult getTokenLocked(ApplicationContext applicationContext,
                                             Credentials credentials, String uri)
            throws ExecutionException, InterruptedException {

        IonUtils.Result<TokenResponse> result = IonUtils.getIon2(
                IonUtils.IonInstance.PINNED, applicationContext,
                HttpMethod.POST, uri, new TypeToken<TokenResponse>() {});

        TokenResult tokenResult;
        // A null result counts as UNKNOWN_ERROR, while a reply with no parsed body counts as
        // TRANSIENT_ERROR.
        if (result != null) {
            TokenResponse response = result.getResult();
            if (response != null) {
                switch (result.getStatusCode()) {
                    case 200: {
                        long newExpireTime = System.currentTimeMillis()
                                + (1000 * response.expiresIn);
                        // The email code is cleared once tokens are issued, and the refresh token
                        // from the reply replaces the previous one.
                        Credentials newCred = credentials.buildUpon()
                                .setEmailCode(null)
                                .setAccessToken(response.accessToken)
                                .setExpireTime(newExpireTime)
                                .setRefreshToken(response.refreshToken)
                                .build();
                        // Lets a later refreshAccessToken call holding older credentials see that
                        // a newer token has already been stored.
                        sMostRecentExpireTime = newExpireTime;
                        newCred.storeCredentials(applicationContext);
                        tokenResult = TokenResult.OK;
                        break;
                    }

                    // A 400 whose code is recognised maps to NOT_FOUND or NOT_VERIFIED; any other
                    // 400 falls through to UNKNOWN_ERROR.
                    case 400:
                        if (TokenResponse.CODE_NOT_FOUND.equals(response.code)) {
                            tokenResult = TokenResult.NOT_FOUND;
                            break;
                        } else if (TokenResponse.CODE_NOT_VERIFIED.equals(response.code)) {
                            tokenResult = TokenResult.NOT_VERIFIED;
                            break;
                        }
                        // If we get here, we handle 400 as a general error.
                        if (Debug.DEBUGMODE) {
                            Debug.D.logW(TAG, "getToken(): bad request not recognized:"
                                    + " code=" + response.code
                                    + ", message=" + response.message);
                        }
                        tokenResult = TokenResult.UNKNOWN_ERROR;
                        break;

                    // Any other status, for example 500, maps to TRANSIENT_ERROR.
                    default:
                        if (Debug.DEBUGMODE)
                            Debug.D.logD(TAG, "getToken(): HTTP status not recognized: "
                                    + result.getStatusCode());
                        tokenResult = TokenResult.TRANSIENT_ERROR;
                        break;
                }
            } else {
                if (Debug.DEBUGMODE) Debug.D.logD(TAG, "getToken() null TokenResponse");
                tokenResult = TokenResult.TRANSIENT_ERROR;
            }
        } else {
            tokenResult = TokenResult.UNKNOWN_ERROR;
        }
        return tokenResult;
    }

    /**
     * Trades the stored email code for access and refresh tokens while holding GET_TOKEN_LOCK; the
     * server's 400 codes surface as NOT_FOUND or NOT_VERIFIED.
     */
    public static TokenResult convertEmailCode(ApplicationContext applicationContext,
                                               Credentials credentials)
            throws ExecutionException, InterruptedException {

        UrlBuilder builder = new UrlBuilder(AuthApi.BASE_URL)
                .addPath(AuthApi.Token.PATH)
                .addParam(AuthApi.Token.PARAM_GRANT_TYPE, "email_code")
                .addParam(AuthApi.Token.PARAM_EMAIL_CODE, credentials.getEmailCode());

        String uri = builder.build();

        synchronized(GET_TOKEN_LOCK) {
            TokenResult tokenResult = getTokenLocked(applicationContext, credentials, uri);

            if (Debug.DEBUGMODE) Debug.D.logD(TAG, "convertEmailCode result=" + tokenResult);

            return tokenResult;
        }
    }

    /**
     * Skips the network call and returns OK when a token stored since these credentials were read
     * expires later than theirs and is still in the future.
     */
    public static TokenResult refreshAccessToken(ApplicationContext applicationContext,
                                                 Credentials credentials)
            throws ExecutionException, InterruptedException {

        synchronized(GET_TOKEN_LOCK) {
            boolean needsRefresh
                    = sMostRecentExpireTime > credentials.getExpireTime();
            // Example: caller expire time 1000, newest 5000, now 3000: both flags are true and the
            // refresh is skipped. With now at 6000, isSane is false and a real refresh runs.
            boolean isSane = sMostRecentExpireTime > System.currentTimeMillis();
            if (!needsRefresh || !isSane) {
                return refreshAccessTokenLocked(applicationContext, credentials);
            } else {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "refreshToken skipped - " + new Date(sMostRecentExpireTime));
                }
                return TokenResult.OK;
            }
        }
    }

    /**
     * Builds the refresh_token grant request; it is only called from refreshAccessToken, which
     * already holds GET_TOKEN_LOCK.
     */
    private static TokenResult refreshAccessTokenLocked(ApplicationContext applicationContext,
                                               Credentials credentials)
            throws ExecutionException, InterruptedException {

        UrlBuilder builder = new UrlBuilder(AuthApi.BASE_URL)
                .addPath(AuthApi.Token.PATH)
                .addParam(AuthApi.Token.PARAM_GRANT_TYPE, "refresh_token")
                .addParam(AuthApi.Token.PARAM_REFRESH_TOKEN, credentials.getRefreshToken());

        String uri = builder.build();
        TokenResult tokenResult = getTokenLocked(applicationContext, credentials, uri);

        if (Debug.DEBUGMODE) Debug.D.logD(TAG, "refreshAccessToken result=" + tokenResult);

        return tokenResult;
    }
}
