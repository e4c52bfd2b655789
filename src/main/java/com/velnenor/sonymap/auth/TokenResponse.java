/*
 * Gson target for a token endpoint reply: tokens and their lifetime on success, or an error code
 * and message when the request is rejected.
 */
package com.velnenor.sonymap.auth;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {

    public static final String CODE_NOT_FOUND = "code_not_found";
    public static final String CODE_NOT_VERIFIED = "code_not_verified";

    @SerializedName("code")
    public String   code;

    @SerializedName("access_token")
    public String   accessToken;

    @SerializedName("token_type")
    public String   tokenType;

    /**
     * Lifetime in seconds; callers multiply it by 1000 and add it to the current time to get an
     * expire time.
     */
    @SerializedName("expires_in")
    public long     expiresIn;

    @SerializedName("refresh_token")
    public String   refreshToken;

    @SerializedName("firebase_token")
    public String   firebaseToken;

    @SerializedName("message")
    public String   message;
}
