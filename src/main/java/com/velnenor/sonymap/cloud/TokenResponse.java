/*
 * Immutable JSON view of a token response read through the Gson adapter; the token, code and
 * message fields may be null, while expiresIn is a primitive long.
 */
package com.velnenor.sonymap.cloud;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class TokenResponse {

    public static final String CODE_NOT_FOUND = "code_not_found";
    public static final String CODE_NOT_VERIFIED = "code_not_verified";

    @SerializedName("access_token")
    @Nullable
    public abstract String accessToken();

    @SerializedName("expires_in")
    public abstract long expiresIn();

    @SerializedName("refresh_token")
    @Nullable
    public abstract String refreshToken();

    @Nullable
    public abstract String code();

    @Nullable
    public abstract String message();

    public static TypeAdapter<TokenResponse> typeAdapter(Gson gson) {
        return new AutoValue_TokenResponse.GsonTypeAdapter(gson);
    }
}
