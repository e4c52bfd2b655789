package com.velnenor.sonymap.cloud;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AuthApi {
    /**
     * The relative paths "auth" and "token" resolve against whichever base URL the client is built
     * with.
     */
    public static final String BASE_URL_DEV = "https://login-dev.api.example";
    public static final String BASE_URL_PRD = "https://login.api.example";

    /**
     * Pass this as responseType to auth() to get a response carrying an email code.
     */
    public static final String RESPONSE_TYPE_EMAIL_PIN_CODE = "email_pin_code";

    /**
     * Requests an AuthResponse containing an email code for the given email.
     */
    @GET("auth")
    Call<AuthResponse> auth(
            @Query("response_type") String responseType,
            @Query("email") String email);

    /**
     * Requests a TokenResponse.
     * @param tokenRequest contains options to provide access token.
     * @return TokenResponse containing all authorization data
     */
    @POST("token")
    Call<TokenResponse> token(@Body TokenRequest tokenRequest);
}
