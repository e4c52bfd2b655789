/*
 * Gson target for the auth endpoint reply, which carries only the email code.
 */
package com.velnenor.sonymap.auth;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {

    @SerializedName("email_code")
    public String emailCode;

}
