package com.velnenor.sonymap.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.utils.GATracker;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;

/**
 * Helpers that run blocking Ion HTTP requests and wrap status and body in a Result. Each request
 * ends in get(), which blocks the calling thread until it finishes; request failures surface as
 * ExecutionException.
 */
public class IonUtils {

    /**
     * One request attempt. It takes credentials as a parameter so that withRefresh can repeat it
     * with the tokens stored by a refresh.
     */
    private interface IonAction<T> {
        public Result<T> run(Credentials cred)
                throws ExecutionException, InterruptedException;
    }

    /**
     * Data class for result operations.
     * {@link #create} returns null if there is no response.
     * @param <T> The type that should be bound to the result of this request.
     */
    public static class Result<T> {

        private T mResult;
        private int mStatusCode;

        public Result(T result, int statusCode) {
            mResult = result;
            mStatusCode = statusCode;
        }

        public T getResult() {
            return mResult;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        /**
         * Only exactly 200 counts as OK. A 201 or 204 is reported as not OK, so extractOkResult
         * drops its body.
         */
        public boolean isStatusOk() {
            return mStatusCode == 200;
        }

        public boolean isStatusUnauthorized() {
            return mStatusCode == 401;
        }

        /**
         * A null response gives a null Result, so callers must check for null before reading the
         * status.
         */
        public static <T> Result<T> create(Response<T> response) {
            return response != null ? new Result<T>(response.getResult(), response.getHeaders().code()) : null;
        }

    }

    /**
     * Named Ion instances. Each constant is set up once per process, on its first getInstance
     * call, using that call's context.
     */
    public static enum IonInstance {
        /** The default Ion instance. */
        DEFAULT(null),
        /** The default pinned Ion instance. */
        PINNED("pinned");

        private boolean mInitialized = false;
        private final String mName;
        IonInstance(String name) {
            mName = name;
        }

        /**
         * The lookup runs outside the lock. Only the one-time setup is serialised, so concurrent
         * first callers do not set it up twice.
         */
        public Ion getInstance(Context context) {
            Ion instance;
            if (mName == null) {
                instance = Ion.getDefault(context);
            } else {
                instance = Ion.getInstance(context, mName);
            }

            synchronized (this) {
                if (!mInitialized) {
                    initializeLocked(context, instance);
                    mInitialized = true;
                }
            }

            return instance;
        }

        /**
         * Runs with this constant's monitor held. PINNED puts the SSLContext from PinUtils on its
         * HTTP client's SSL middleware, so its connections use that context. DEFAULT is left as
         * Ion builds it.
         */
        private void initializeLocked(Context context, Ion instance) {
            switch (this) {
                case PINNED:
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "Injecting pinned SSLContext");
                    }
                    SSLContext sslContext = PinUtils.create(context);
                    instance.getHttpClient().getSSLSocketMiddleware().setSSLContext(sslContext);
                    break;
                default:
                    break;
            }
        }

        public LoadBuilder<Builders.Any.B> with(Context context) {
            return getInstance(context).build(context);
        }
    }

    /**
     * Performs an unauthenticated request.
     * @param instance The Ion instance to use
     * @param context Required to get the ion instance
     * @param method POST/PUT/GET...
     * @param url The URL to load
     * @param typeToken The type of the response
     * @param <T> The type of the response
     * @return response or null if no response
     *
     */
    public static <T> Result<T> getIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url,
            final TypeToken<T> typeToken)
            throws ExecutionException, InterruptedException {
        Builders.Any.B builder = (Builders.Any.B) instance.with(context).load(method.getMethod(), url);
        if (Debug.DEBUGMODE) {
            // Request logging with the "SonyMap: " tag is turned on only in debug mode. The other
            // helpers do the same.
            builder.setLogging("SonyMap: ", Log.DEBUG);
        }
        Response<T> response = builder.as(typeToken)
                .withResponse()
                .get();
        return Result.create(response);
    }

    /**
     * Sends data as a JSON body in an unauthenticated request.
     * @param instance The Ion instance to use
     * @param context Required to get the ion instance
     * @param method POST/PUT/GET...
     * @param url The URL to be set at
     * @param typeToken The type of the response
     * @param data The data to be set in the request
     * @param <T> The type of the response
     * @param <S> The type of the data being set
     * @return response or null if no response
     *
     */
    public static <T, S> Result<T> setIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url,
            final TypeToken<T> typeToken, final S data)
            throws ExecutionException, InterruptedException {
        Builders.Any.B builder = (Builders.Any.B)instance.with(context).load(method.getMethod(), url);
        if (Debug.DEBUGMODE) {
            builder.setLogging("SonyMap: ", Log.DEBUG);
        }
        // data is serialised to JSON as the request body.
        Response<T> response = builder.setJsonPojoBody(data)
                .as(typeToken)
                .withResponse()
                .get();
        return Result.create(response);
    }

    /**
     * A single attempt with a bearer token and a JSON body, with no refresh. A 401 comes back as a
     * Result like any other status.
     */
    public static <T, S> Result<T> trySetAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url,
            final TypeToken<T> typeToken, final S data, Credentials cred) throws ExecutionException, InterruptedException {
        Builders.Any.B builder =
                (Builders.Any.B) instance.with(context).load(method.getMethod(), url);
        if (Debug.DEBUGMODE) {
            builder.setLogging("SonyMap: ", Log.DEBUG);
        }
        Response<T> response = ((Builders.Any.F)builder.setHeader("Authorization",
                        "Bearer " + cred.getAccessToken())
                .setJsonPojoBody(data))
                .as(typeToken)
                .withResponse()
                .get();

        return Result.create(response);
    }

    /**
     * Like trySetAuthIon2, but retried once after a token refresh on a 401. The retry uses the
     * credentials stored by the refresh, not cred.
     */
    public static <T, S> Result<T> setAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url,
            final TypeToken<T> typeToken, final S data, Credentials cred) throws ExecutionException, InterruptedException {
        return withRefresh(context, cred, new IonAction<T>() {

            @Override
            public Result<T> run(Credentials cred) throws ExecutionException, InterruptedException {
                return trySetAuthIon2(instance, context, method, url, typeToken, data, cred);
            }
        });
    }

    public static <T, S> Result<T> setAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url,
            final TypeToken<T> typeToken, final S data) throws ExecutionException, InterruptedException {
        // Credentials are read from storage at call time.
        Credentials cred = Credentials.getCredentials(context);
        return setAuthIon2(instance, context, method, url, typeToken, data, cred);
    }

    /**
     * A single bearer-token attempt with no refresh. A 401 comes back as a Result.
     */
    public static <T> Result<T> tryGetAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url,
            final TypeToken<T> typeToken, Credentials cred) throws ExecutionException, InterruptedException {
        Builders.Any.B builder =
                (Builders.Any.B)instance.with(context).load(method.getMethod(), url);
        if (Debug.DEBUGMODE) {
            builder.setLogging("SonyMap: ", Log.DEBUG);
        }
        Response<T> response = builder.setHeader("Authorization",
                        "Bearer " + cred.getAccessToken())
                .as(typeToken)
                .withResponse()
                .get();
        return Result.create(response);
    }

    /**
     * Returns null without sending a request when cred has no access token. On a 401 the first
     * result is returned unchanged if there is no refresh token or the refresh fails transiently.
     * After a successful refresh the action runs once more. Any other refresh failure, or a second
     * 401, starts an asynchronous sign-out. The sign-out does not change the returned result, so
     * callers still see the 401.
     */
    public static <T> Result<T> withRefresh(final ApplicationContext context, final Credentials cred,
            IonAction<T> action) throws ExecutionException, InterruptedException {
        Result<T> result = null;
        if (cred.hasAccessToken()) {
            result = action.run(cred);
            // Refresh check
            if (result.isStatusUnauthorized()) {
                if (cred.hasRefreshToken()) {
                    TokenResult tokenResult = AccessTokenManager.refreshAccessToken(context, cred);
                    switch (tokenResult) {
                        case OK:
                            // Credentials are reloaded because the refresh stored new tokens,
                            // while cred still holds the rejected token.
                            result = action.run(Credentials.getCredentials(context));
                            // If even that fails, sign out the user.
                            if (result.isStatusUnauthorized()) {
                                NetworkExecutor.getInstance().signOutFromCloudAsync(context);
                                GATracker.trackEvent(context, GATracker.GACategory.CLOUD,
                                        GATracker.GAAction.SIGN_OUT, "refresh-unauthorized-after");
                            }
                            break;
                        // The user stays signed in, so a later call can try again.
                        case TRANSIENT_ERROR:
                            // Don't do anything for the given result on a transient error.
                            break;
                        default:
                            // If the refresh fails for other reasons, sign out
                            // the user.
                            NetworkExecutor.getInstance().signOutFromCloudAsync(context);
                            GATracker.trackEvent(context, GATracker.GACategory.CLOUD,
                                    GATracker.GAAction.SIGN_OUT, "refresh-unknown-error");
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a null result or any status other than 200, so callers cannot tell an error
     * response from no response.
     */
    public static <T> T extractOkResult(Result<T> result) {
        return result != null && result.isStatusOk() ? result.getResult() : null;
    }

    /**
     * Performs get request with supplied credentials.
     * Automatically handles token refresh.
     *
     * @param instance The Ion instance to use.
     * @param context Context to use.
     * @param method What HTTP method to use.
     * @param url Url to load.
     * @param typeToken TypeToken to Gson bind the result to.
     * @param cred Credentials to use.
     * @return Result from the request.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static <T> Result<T> getAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url,
            final TypeToken<T> typeToken, Credentials cred)
            throws ExecutionException, InterruptedException {
        return withRefresh(context, cred, new IonAction<T>() {

            @Override
            public Result<T> run(Credentials cred) throws ExecutionException, InterruptedException {
                return tryGetAuthIon2(instance, context, method, url, typeToken, cred);
            }
        });
    }

    public static <T> Result<T> getAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url,
            final TypeToken<T> typeToken)
            throws ExecutionException, InterruptedException {
        Credentials cred = Credentials.getCredentials(context);
        return getAuthIon2(instance, context, method, url, typeToken, cred);
    }

    /**
     * The body comes back as a raw InputStream for the caller to read.
     */
    public static Result<InputStream> tryGetStreamAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url, Credentials cred)
            throws ExecutionException, InterruptedException {
        Builders.Any.B builder =
                (Builders.Any.B)instance.with(context).load(method.getMethod(), url);
        if (Debug.DEBUGMODE) {
            builder.setLogging("SonyMap: ", Log.DEBUG);
        }
        Response<InputStream> response = builder.setHeader("Authorization",
                        "Bearer " + cred.getAccessToken())
                .asInputStream()
                .withResponse()
                .get();
        return Result.create(response);
    }

    /**
     * Performs get request with supplied credentials to download
     * a binary stream. Automatically handles token refresh.
     *
     * @param instance The Ion instance to use.
     * @param context Context to use.
     * @param method What HTTP method to use.
     * @param url Url to load.
     * @param cred Credentials to use.
     * @return Result from the request.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static Result<InputStream> getStreamAuthIon2(final IonInstance instance,
            final ApplicationContext context,
            final HttpMethod method, final String url, Credentials cred)
            throws ExecutionException, InterruptedException {
        return withRefresh(context, cred, new IonAction<InputStream>() {

            @Override
            public Result<InputStream> run(Credentials cred) throws ExecutionException, InterruptedException {
                return tryGetStreamAuthIon2(instance, context, method, url, cred);
            }
        });
    }

    /**
     * Download a bitmap with the stored access token.
     * The method does NOT handle refresh tokens!
     * @param instance The Ion instance to use.
     * @param context Context to use.
     * @param method What HTTP method to use.
     * @param url Url to load.
     * @return The bitmap, or null if there is no access token.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static Bitmap getBitmapAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url) throws ExecutionException, InterruptedException {
        Builders.Any.B builder =
                (Builders.Any.B)instance.with(context).load(method.getMethod(), url);

        if (Debug.DEBUGMODE) {
            builder.setLogging("SonyMap: ", Log.DEBUG);
        }

        // The stored token is used as is. An expired token is not refreshed or retried here.
        String token = AccessTokenManager.getAccessToken(context);
        Bitmap bitmap = null;

        if (token != null) {
            // asBitmap is used without withResponse, so the HTTP status never reaches the caller.
            bitmap = (Bitmap)builder.setHeader("Authorization", "Bearer " + token)
                    .asBitmap()
                    .get();
        }

        return bitmap;
    }

    /**
     * Uploads file as the multipart part "avatar" with the given content type, refreshing once on
     * a 401. The response body is returned as raw bytes.
     */
    public static Result<byte[]> setFileAuthIon2(final IonInstance instance,
            final ApplicationContext context, final HttpMethod method, final String url,
            final String contentType, final File file) throws ExecutionException, InterruptedException {
        final Credentials cred = Credentials.getCredentials(context);
        return withRefresh(context, cred, new IonAction<byte[]>() {

            @Override
            public Result<byte[]> run(Credentials cred) throws ExecutionException, InterruptedException {
                // The request is built fresh on each attempt so the retry carries the refreshed
                // token.
                Response<byte[]> response = ((Builders.Any.M) ((Builders.Any.B)instance.with(context).load(method.getMethod(), url)
                        .setHeader("Authorization", "Bearer " + cred.getAccessToken()))
                        .setMultipartFile("avatar", contentType, file)).asByteArray()
                        .withResponse()
                        .get();
                return Result.create(response);
            }
        });
    }

    /**
     * Download a file and store at a specified location.
     * @param instance The Ion instance to use.
     * @param context Context to use.
     * @param method What HTTP method to use.
     * @param url Url to load.
     * @param dstFile File to write contents to, e.g. for images.
     * @return Response from the request.
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public static Result<File> getFileAuthIon2(final IonInstance instance, final ApplicationContext context,
            final HttpMethod method, final String url, final File dstFile)
            throws ExecutionException, InterruptedException {
        final Credentials cred = Credentials.getCredentials(context);
        return withRefresh(context, cred, new IonAction<File>() {

            @Override
            public Result<File> run(Credentials cred) throws ExecutionException, InterruptedException {
                return tryGetFileAuthIon2(instance, context, method, url, dstFile, cred);
            }
        });
    }

    private static Result<File> tryGetFileAuthIon2(final IonInstance instance,
            final ApplicationContext context, final HttpMethod method, final String url,
            final File dstFile, Credentials cred) throws ExecutionException, InterruptedException {
        Builders.Any.B builder =
                (Builders.Any.B)instance.with(context).load(method.getMethod(), url);
        // write(dstFile) saves the body to dstFile, and the Result holds that file.
        Response<File> response = ((Builders.Any.B)builder.setHeader("Authorization",
                        "Bearer " + cred.getAccessToken()))
                .write(dstFile)
                .withResponse()
                .get();
        return Result.create(response);
    }

}
