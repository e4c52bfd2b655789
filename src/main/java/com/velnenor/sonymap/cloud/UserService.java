/*
 * Singleton wrapper around UserApi that builds one OkHttp client with token authentication, a
 * user-agent header, connectivity tracking, certificate pinning and a 5 MB disk cache. Avatar
 * images can be fetched asynchronously through the cache, or fetched without it and streamed to a
 * file; profile edits are sent as one-element JSON patch arrays. Every blocking method maps
 * IOException to false and logs it only in debug mode, so a network failure and an HTTP error
 * status look the same to callers. Calls that use execute() block, so they must run off the main
 * thread.
 */
package com.velnenor.sonymap.cloud;

import android.content.Context;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.connectivity.ConnectivityTracker;
import com.velnenor.sonymap.utils.DevDomainHelper;
import com.velnenor.sonymap.utils.InstanceHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserService {

    private static final long CACHE_SIZE = 5L * 1024 * 1024; // 5 MB
    private static final String CACHE_DIR = "user";

    private static final InstanceHelper<UserService> sInstanceHelper = new InstanceHelper<UserService>() {
        @Override
        protected UserService newInstance(Context context) {
            return new UserService(new ApplicationContext(context));
        }
    };

    private UserApi mUserApi;

    private UserService(ApplicationContext context) {
        mUserApi = createService(context);
    }

    private UserApi createService(ApplicationContext context) {
        TokenManager tokenManager = TokenManager.getInstance(context);
        // One object serves as the authenticator, which OkHttp consults on 401 responses, and as
        // an application interceptor that sees every outgoing request.
        TokenAuthenticator tokenAuthenticator = new TokenAuthenticator(tokenManager);

        ConnectivityTracker connectivityTracker = ConnectivityTracker.getInstance(context);

        // Application interceptors run in the order they are added: token handling, then user
        // agent, then connectivity tracking. The logging interceptor works at network level, so it
        // never sees requests answered from the cache.
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(tokenAuthenticator)
                .addInterceptor(tokenAuthenticator)
                .addInterceptor(new UserAgentInterceptor())
                .addNetworkInterceptor(OkUtils.debugInterceptor(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(connectivityTracker.createInterceptor(CACHE_DIR, ConnectivityTracker.RequestFormatter.DEFAULT))
                .certificatePinner(PinUtils.createCertificatePinner())
                .cache(new Cache(new File(context.getCacheDir(), CACHE_DIR), CACHE_SIZE))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl(context))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        return retrofit.create(UserApi.class);
    }

    private String baseUrl(ApplicationContext context) {
        // Chooses the dev or production base URL from the "DevDomain" flag and passes it through
        // DevDomainHelper.backendUrl.
        return DevDomainHelper.backendUrl(DevDomainHelper.isDev(context, "DevDomain")
                ? UserApi.BASE_URL_DEV
                : UserApi.BASE_URL_PRD);
    }

    public static UserService getInstance(ApplicationContext context) {
        return sInstanceHelper.getHelper(context);
    }

    /**
     * Enqueues the call and returns at once, so the callback receives the body and the caller can
     * cancel the returned call; the disk cache may answer it.
     */
    public Call<ResponseBody> getAvatarImage(String avatarUrl, Callback<ResponseBody> callback) {
        Call<ResponseBody> call = mUserApi.getUrl(avatarUrl);
        call.enqueue(callback);

        return call;
    }

    public boolean downloadAvatarForceNetwork(String avatarUrl, File dstFile) {
        try {
            // Blocking fetch through the max-age=0 endpoint; on success the body is streamed into
            // dstFile and overwrites it.
            Response<ResponseBody> resp = mUserApi.getUrlNoCache(avatarUrl).execute();
            if (resp.isSuccessful()) {
                BufferedSource source = resp.body().source();
                // The nested finally blocks close the sink and then the source even when writing
                // fails, and the IOException still reaches the catch, which returns false.
                try {
                    BufferedSink sink = Okio.buffer(Okio.sink(dstFile));
                    try {
                        sink.writeAll(source);
                    } finally {
                        sink.close();
                    }
                } finally {
                    source.close();
                }
                return true;
            } else {
                // Closing the unread error body releases the connection.
                resp.errorBody().close();
            }
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
        }
        return false;
    }

    public boolean setMyName(String fullname) {
        try {
            PatchData[] data = new PatchData[1];
            // A null name sends a remove op. Any other value, even an empty one, sends add, which
            // also replaces an existing value; for example "Ann" becomes op add, path /fullname,
            // value Ann.
            if (fullname == null) {
                data[0] = new PatchData.StringValue("remove", "/fullname", null);
            } else {
                data[0] = new PatchData.StringValue("add", "/fullname", fullname);
            }
            Response<Void> resp = mUserApi.patchMe(data).execute();
            return resp.isSuccessful();
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
        }
        return false;
    }

    public boolean putMyAvatar(File file) {
        boolean successful = false;
        try {
            // The part is always labelled image/jpeg and is sent as form field "avatar" under the
            // file's own name.
            RequestBody fileReqBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("avatar", file.getName(), fileReqBody);
            Response<Void> resp = mUserApi.putMyAvatar(filePart).execute();
            successful = resp.isSuccessful();
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
        }
        return successful;
    }

    public boolean deleteMyAvatar() {
        boolean successful = false;
        try {
            Response<Void> resp = mUserApi.deleteMyAvatar().execute();
            successful = resp.isSuccessful();
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
        }
        return successful;
    }

    public boolean setMyLocationVisible(boolean locationVisible) {
        try {
            // Always an add op, which sets the flag whether it is true or false.
            PatchData[] data = {new PatchData.BooleanValue("add", "/locationVisible", locationVisible)};
            Response<Void> resp = mUserApi.patchMe(data).execute();
            return resp.isSuccessful();
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
        }
        return false;
    }
}
