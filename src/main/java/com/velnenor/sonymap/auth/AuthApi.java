/*
 * Holds the login service base URL plus the path segment and query parameter names for its auth
 * and token endpoints, from which request URLs are built.
 */
package com.velnenor.sonymap.auth;

public class AuthApi {

    public static final String BASE_URL = "https://login.service.example";

    public interface Auth {
        String PATH = "auth";

        String PARAM_EMAIL = "email";
        String PARAM_RESPONSE_TYPE = "response_type";
    }

    public interface Token {
        String PATH = "token";

        String PARAM_EMAIL_CODE = "email_code";
        String PARAM_ACCESS_TOKEN = "access_token";
        String PARAM_GRANT_TYPE = "grant_type";
        String PARAM_REFRESH_TOKEN = "refresh_token";
    }

}
