/*
 * Retrofit endpoints that fetch the forced-update configuration for a version code, from a release
 * path or a debug path.
 */
package com.velnenor.sonymap.cloud.forcedupdate;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ConfigApi {

    String BASE_URL = "https://config.api.example";

    @GET("/android")
    Call<ForcedUpdateResponse> getAndroid(@Query("version_code") int versionCode);

    @GET("/android-debug")
    Call<ForcedUpdateResponse> getAndroidDebug(@Query("version_code") int versionCode);

}
