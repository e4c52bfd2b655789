/*
 * Obtains and refreshes access tokens from the login service and keeps them in the stored
 * Credentials. A single instance owns a Retrofit AuthApi built over a pinned OkHttp client.
 * Sign-in takes two calls in order: requestEmailCodeWithPin stores the email and the code the
 * server returns, then convertEmailCodeWithPin sends that code with the user's PIN and stores the
 * access token, expiry and refresh token. Every refresh passes through GET_TOKEN_LOCK, where the
 * stored token is compared with the one the caller used, so concurrent callers share one refresh
 * instead of each calling the server.
 */
package com.velnenor.sonymap.cloud;

import android.text.TextUtils;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.connectivity.ConnectivityTracker;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.utils.DevDomainHelper;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TokenManager {
    private static final Class<?> TAG = TokenManager.class;
    /**
     * Serializes every token refresh across threads.
     */
    private static final Object GET_TOKEN_LOCK = new Object();

    private static TokenManager sInstance;

    private final ApplicationContext mContext;

    private AuthApi mAuthApi;
    private Retrofit mRetrofit;

    private TokenManager(ApplicationContext context) {
        mContext = context;
        createService(context);
    }

    /**
     * The client adds a user agent, debug-only logging of request lines, connectivity tracking
     * tagged "auth", and certificate pinning; the Gson converter reads both success and error
     * bodies.
     */
    private void createService(ApplicationContext context) {
        ConnectivityTracker connectivityTracker = ConnectivityTracker.getInstance(context);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor())
                .addNetworkInterceptor(OkUtils.debugInterceptor(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(connectivityTracker.createInterceptor("auth",
                        ConnectivityTracker.RequestFormatter.DEFAULT))
                .certificatePinner(PinUtils.createCertificatePinner())
                .build();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl(context))
                .addConverterFactory(GsonConverterFactory.create(AutoValueGson.gsonInstance()))
                .client(client)
                .build();
        mAuthApi = mRetrofit.create(AuthApi.class);
    }

    /**
     * Reuses the Retrofit converter so that a non-2xx body can be read as a TokenResponse, which
     * gives access to its error code.
     */
    private TokenResponse parseError(ResponseBody errorBody) throws IOException {
        Converter<ResponseBody, TokenResponse> converter =
                mRetrofit.responseBodyConverter(TokenResponse.class, new Annotation[0]);
        return converter.convert(errorBody);
    }

    /**
     * The dev login host is chosen when the "DevAuth" dev flag is set for this context; the chosen
     * host is then passed through DevDomainHelper.backendUrl.
     */
    private String baseUrl(ApplicationContext context) {
        return DevDomainHelper.backendUrl(DevDomainHelper.isDev(context, "DevAuth")
                ? "https://login-dev.workplace-cloud.example"
                : "https://login.workplace-cloud.example");
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance, whatever
     * context they pass.
     */
    public static TokenManager getInstance(ApplicationContext context) {
        synchronized (TokenManager.class) {
            if (sInstance == null) {
                sInstance = new TokenManager(context);
            }
            return sInstance;
        }
    }

    public String getToken() {
        Credentials cred = Credentials.getCredentials(mContext);
        return cred.hasAccessToken() ? cred.getAccessToken() : null;
    }

    public String getFreshToken(long minTimeRemainingMillis) {
        Credentials cred = Credentials.getCredentials(mContext);
        return getFreshTokenInternal(cred, minTimeRemainingMillis);
    }

    public String refreshToken(String usedToken) {
        return refreshTokenInternal(usedToken);
    }

    /**
     * Blocks on the network call, so callers run it off the main thread, as NetworkExecutor does.
     * Any unsuccessful status or empty body maps to INVALID_EMAIL, and only an IOException maps to
     * TRANSIENT_ERROR.
     */
    public RegisterEmailResult requestEmailCodeWithPin(String email) {
        RegisterEmailResult result;
        try {
            String responseType = "email_pin_code";
            Call<AuthResponse> call = mAuthApi.auth(responseType, email);
            Response<AuthResponse> resp = call.execute();
            AuthResponse body = resp.body();
            if (resp.isSuccessful() && body != null) {
                // The stored credentials are built from only the email and the returned code.
                Credentials cred = new Credentials.Builder()
                        .setEmail(email)
                        .setEmailCode(body.emailCode())
                        .build();
                cred.storeCredentials(mContext);
                result = RegisterEmailResult.OK;
            } else {
                result = RegisterEmailResult.INVALID_EMAIL;
            }
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, e);
            }
            result = RegisterEmailResult.TRANSIENT_ERROR;
        }
        return result;
    }

    public TokenResult convertEmailCodeWithPin(String key) {
        TokenResult result;
        try {
            // Sends the email code saved by requestEmailCodeWithPin, so this call depends on that
            // one having succeeded earlier.
            Credentials cred = Credentials.getCredentials(mContext);
            TokenRequest req = TokenRequest.builder()
                    .setGrantType("email_pin_code")
                    .setEmailCode(cred.getEmailCode())
                    .setPinCode(key)
                    .build();
            Call<TokenResponse> call = mAuthApi.token(req);
            Response<TokenResponse> resp = call.execute();
            TokenResponse body = parseBodyOrError(resp);
            if (body != null) {
                // The status decides the outcome: 200 stores the tokens, 400 is mapped by the
                // error code in the body, and any other status, including other 2xx codes, gives
                // UNKNOWN_ERROR. A missing body, or an IOException (including one raised while
                // parsing the error body), gives TRANSIENT_ERROR.
                switch (resp.code()) {
                    case 200: {
                        putTokenInternal(cred, body);
                        result = TokenResult.OK;
                        break;
                    }
                    case 400: { // Bad request
                        if ("code_not_found".equals(body.code())) {
                            result = TokenResult.NOT_FOUND;
                        } else if ("code_not_verified".equals(body.code())) {
                            result = TokenResult.NOT_VERIFIED;
                        } else {
                            if (Debug.DEBUGMODE) {
                                Debug.D.logW(TAG, "bad request not recognized: " + body);
                            }
                            result = TokenResult.UNKNOWN_ERROR;
                        }
                        break;
                    }
                    default: {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logD(TAG, "http status not recognized: " + resp.code());
                        }
                        result = TokenResult.UNKNOWN_ERROR;
                        break;
                    }
                }
            } else {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "empty response");
                }
                result = TokenResult.TRANSIENT_ERROR;
            }
        } catch (IOException e) {
            result = TokenResult.TRANSIENT_ERROR;
        }
        return result;
    }

    /**
     * Returns the success body, or the error body parsed as a TokenResponse, or null when neither
     * exists.
     */
    private TokenResponse parseBodyOrError(Response<TokenResponse> resp) throws IOException {
        return resp.isSuccessful() ? resp.body()
                : (resp.errorBody() != null) ? parseError(resp.errorBody()) : null;
    }

    /**
     * Reuses the stored token while at least minTimeRemainingMillis is left. With 60000 and an
     * expiry 90 seconds away, the token is returned. With 30 seconds left, it is refreshed if a
     * refresh token exists; otherwise null is returned.
     */
    private String getFreshTokenInternal(Credentials cred, long minTimeRemainingMillis) {
        String result;
        if (cred.hasAccessToken()) {
            long timeRemainingMillis = cred.getExpireTime() - System.currentTimeMillis();
            if (timeRemainingMillis >= minTimeRemainingMillis) {
                result = cred.getAccessToken();
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG, "Reusing token, timeRemaining="
                            + (timeRemainingMillis / 1000));
                }
            } else {
                if (cred.hasRefreshToken()) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "Access token timed out: refreshing");
                    }
                    // Passing the current access token lets withGetTokenLock detect that another
                    // thread refreshed it in the meantime.
                    result = refreshTokenInternal(cred.getAccessToken());
                } else {
                    result = null;
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "Cannot preemptively refresh: no refresh token");
                    }
                }
            }
        } else {
            result = null;
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "No access token available");
            }
        }
        return result;
    }

    private String refreshTokenInternal(final String usedToken) {
        return withGetTokenLock(usedToken, new TokenLockAction() {
            public String onTokenLocked(Credentials cred, boolean tokenUpdated) {
                String token = null;
                // When another caller has already replaced the token, that result is reused
                // without a network call. This includes credentials cleared in the meantime, in
                // which case the empty stored token is returned.
                if (tokenUpdated) {
                    token = cred.getAccessToken();
                } else {
                    try {
                        token = refreshTokenInternalLocked(cred);
                    } catch (IOException e) {
                        // Refresh failed; no token is returned.
                    }
                }

                return token;
            }
        });
    }

    /**
     * Called after the server rejects the refresh token: wipes all credentials and announces
     * ACCESS_TOKEN_CLEARED with a null argument.
     */
    private void clearTokenLocked() {
        Credentials.clearCredentials(mContext);
        PubSubMessenger.getInstance().offerMessage(new PubSubMessage(
                PubSubMessage.MessageType.ACCESS_TOKEN_CLEARED, new Object[] {null}));
    }

    private String refreshTokenInternalLocked(Credentials cred) throws IOException {
        TokenRequest req = TokenRequest.builder()
                .setGrantType("refresh_token")
                .setRefreshToken(cred.getRefreshToken())
                .build();
        Call<TokenResponse> call = mAuthApi.token(req);
        Response<TokenResponse> resp = call.execute();
        TokenResponse body = parseBodyOrError(resp);

        String token;
        if (body != null) {
            // Only a 400 clears the credentials; other statuses and empty bodies return null but
            // keep the stored tokens for a later attempt.
            switch (resp.code()) {
                case 200: { // OK
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "token refreshed");
                    }
                    putTokenInternal(cred, body);
                    token = body.accessToken();
                    break;
                }
                case 400: { // Bad request
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "token refresh rejected: " + resp.raw());
                    }
                    clearTokenLocked();
                    token = null;
                    break;
                }
                default: {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(TAG, "http status not recognized: " + resp.code());
                    }
                    token = null;
                    break;
                }
            }
        } else {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "empty response");
            }
            token = null;
        }
        return token;
    }

    private void putTokenInternal(Credentials cred, TokenResponse tokenResponse) {
        // expiresIn is in seconds, so 3600 gives now plus 3,600,000 ms; multiplying by 1000L keeps
        // the arithmetic in long.
        long expireTime = System.currentTimeMillis() + tokenResponse.expiresIn() * 1000L;

        // The email code is cleared once it has been exchanged, and the refresh token is replaced
        // by whatever the response carries.
        cred.buildUpon()
                .setEmailCode(null)
                .setAccessToken(tokenResponse.accessToken())
                .setExpireTime(expireTime)
                .setRefreshToken(tokenResponse.refreshToken())
                .build()
                .storeCredentials(mContext);
    }

    /**
     * Rereads the credentials under the lock and flags the token as updated when the caller's
     * token and the stored one differ and are not both empty. Used "a" with stored "b" gives true;
     * "a" with "a", or both empty, gives false, and the action then refreshes.
     */
    private String withGetTokenLock(String usedToken, TokenLockAction action) {
        synchronized (GET_TOKEN_LOCK) {
            Credentials newCred = Credentials.getCredentials(mContext);
            boolean tokenUpdated = (!TextUtils.isEmpty(usedToken)
                    || !TextUtils.isEmpty(newCred.getAccessToken()))
                    && !TextUtils.equals(usedToken, newCred.getAccessToken());
            return action.onTokenLocked(newCred, tokenUpdated);
        }
    }

    interface TokenLockAction {
        String onTokenLocked(Credentials cred, boolean tokenUpdated);
    }
}
