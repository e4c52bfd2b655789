/*
 * Abstract value type for the email code returned by the auth call, with a static factory that
 * supplies its Gson adapter.
 */
package com.velnenor.sonymap.cloud;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

public abstract class AuthResponse {
    @SerializedName("email_code")
    public abstract String emailCode();

    public static TypeAdapter<AuthResponse> typeAdapter(Gson gson) {
        return new AutoValue_AuthResponse.GsonTypeAdapter(gson);
    }
}
