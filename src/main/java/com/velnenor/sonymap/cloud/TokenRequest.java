/*
 * Immutable request body for the token endpoint, assembled through the builder and written to JSON
 * by the Gson adapter under the snake_case keys below; only grantType is required, the other three
 * fields may be null.
 */
package com.velnenor.sonymap.cloud;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class TokenRequest {

    public static final String GRANT_TYPE_EMAIL_PIN_CODE = "email_pin_code";
    public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setGrantType(String grantType);

        public abstract Builder setEmailCode(String emailCode);

        public abstract Builder setPinCode(String pinCode);

        public abstract Builder setRefreshToken(String refreshToken);

        public abstract TokenRequest build();
    }

    /**
     * Package-private, so only this package can start a request; build() throws
     * IllegalStateException if setGrantType was never called.
     */
    static Builder builder() {
        return new $AutoValue_TokenRequest.Builder();
    }

    @SerializedName("grant_type")
    public abstract String grantType();

    @SerializedName("email_code")
    @Nullable
    public abstract String emailCode();

    @SerializedName("pin_code")
    @Nullable
    public abstract String pinCode();

    @SerializedName("refresh_token")
    @Nullable
    public abstract String refreshToken();

    /**
     * Lets Gson read and write this abstract type, which it cannot instantiate itself, through the
     * concrete adapter class.
     */
    public static TypeAdapter<TokenRequest> typeAdapter(Gson gson) {
        return new AutoValue_TokenRequest.GsonTypeAdapter(gson);
    }
}
