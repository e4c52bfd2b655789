/*
 * Retrofit description of the user endpoints: fetching a user, downloading any URL with or without
 * the cache, patching the profile, and uploading or deleting the avatar.
 */
package com.velnenor.sonymap.cloud;

import com.velnenor.sonymap.domain.graphql.UserNode;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface UserApi {

    String BASE_URL_DEV = "https://user-dev.api.example";
    String BASE_URL_PRD = "https://user.api.example";

    /**
     * getUser(USER_ID_ME) requests users/me, the same path that the patch and avatar calls use.
     */
    String USER_ID_ME = "me";

    @GET("users/{userId}")
    Call<UserNode> getUser(@Path("userId") String userId);

    @GET
    @Headers("Cache-Control: max-age=0")
    Call<ResponseBody> getUrlNoCache(@Url String url);

    @GET
    Call<ResponseBody> getUrl(@Url String url);

    @PATCH("users/me")
    Call<Void> patchMe(@Body PatchData[] data);

    @Multipart
    @PUT("users/me/avatar")
    Call<Void> putMyAvatar(@Part MultipartBody.Part avatar);

    @DELETE("users/me/avatar")
    Call<Void> deleteMyAvatar();
}
