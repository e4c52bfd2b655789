package com.velnenor.sonymap.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import backend.BackendServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.annotation.Annotation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Sign-in with email and PIN through the app's AuthApi against the replacement backend. */
public class AuthApiBackendTest {

    private BackendServer mServer;
    private Retrofit mRetrofit;
    private AuthApi mAuthApi;

    @Before
    public void setUp() throws Exception {
        mServer = new BackendServer(new File("stubs/backend/data"));
        mServer.start(0);
        // The AutoValue adapters, as the app's AutoValueGson registers them.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                Class<?> raw = type.getRawType();
                return raw == AuthResponse.class ? (TypeAdapter<T>) AuthResponse.typeAdapter(gson)
                        : raw == TokenRequest.class ? (TypeAdapter<T>) TokenRequest.typeAdapter(gson)
                        : raw == TokenResponse.class
                                ? (TypeAdapter<T>) TokenResponse.typeAdapter(gson) : null;
            }
        }).create();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(mServer.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        mAuthApi = mRetrofit.create(AuthApi.class);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void emailCodeAndPinGiveTokensAndTheRefreshTokenRenewsThem() throws Exception {
        String email = "anna@office.example";
        String emailCode = mAuthApi.auth(AuthApi.RESPONSE_TYPE_EMAIL_PIN_CODE, email)
                .execute().body().emailCode();

        Response<TokenResponse> wrongPin = mAuthApi.token(TokenRequest.builder()
                .setGrantType(TokenRequest.GRANT_TYPE_EMAIL_PIN_CODE)
                .setEmailCode(emailCode).setPinCode("x").build()).execute();
        assertEquals(400, wrongPin.code());
        assertEquals(TokenResponse.CODE_NOT_VERIFIED, errorBody(wrongPin).code());

        TokenResponse tokens = mAuthApi.token(TokenRequest.builder()
                .setGrantType(TokenRequest.GRANT_TYPE_EMAIL_PIN_CODE)
                .setEmailCode(emailCode).setPinCode(mServer.getPin(email)).build())
                .execute().body();
        assertNotNull(tokens.accessToken());
        assertEquals(3600, tokens.expiresIn());

        Response<TokenResponse> usedCode = mAuthApi.token(TokenRequest.builder()
                .setGrantType(TokenRequest.GRANT_TYPE_EMAIL_PIN_CODE)
                .setEmailCode(emailCode).setPinCode(mServer.getPin(email)).build()).execute();
        assertEquals(TokenResponse.CODE_NOT_FOUND, errorBody(usedCode).code());

        Response<TokenResponse> refreshed = mAuthApi.token(TokenRequest.builder()
                .setGrantType(TokenRequest.GRANT_TYPE_REFRESH_TOKEN)
                .setRefreshToken(tokens.refreshToken()).build()).execute();
        assertEquals(200, refreshed.code());
        assertEquals(tokens.refreshToken(), refreshed.body().refreshToken());

        mServer.revokeRefreshTokens();
        assertEquals(400, mAuthApi.token(TokenRequest.builder()
                .setGrantType(TokenRequest.GRANT_TYPE_REFRESH_TOKEN)
                .setRefreshToken(tokens.refreshToken()).build()).execute().code());
    }

    private TokenResponse errorBody(Response<TokenResponse> response) throws Exception {
        return mRetrofit.<TokenResponse>responseBodyConverter(TokenResponse.class,
                new Annotation[0]).convert(response.errorBody());
    }
}
