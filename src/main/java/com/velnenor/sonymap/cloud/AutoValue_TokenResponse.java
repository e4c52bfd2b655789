/*
 * Converts a token response between JSON and a value object holding an access token, an expiry
 * count, a refresh token, and a code and message pair. The nested Gson adapter writes each
 * non-null string under its snake_case key, plus expires_in. It reads keys in any order into local
 * variables before building one instance through the package constructor.
 */
package com.velnenor.sonymap.cloud;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_TokenResponse extends $AutoValue_TokenResponse {

  AutoValue_TokenResponse(
      final String accessToken,
      final long expiresIn,
      final String refreshToken,
      final String code,
      final String message) {
    super(accessToken, expiresIn, refreshToken, code, message);
  }

  /**
   * Field adapters come from the supplied Gson once and are shared by every call; expires_in uses
   * the boxed Long adapter.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<TokenResponse> {
    private final TypeAdapter<String> accessTokenAdapter;
    private final TypeAdapter<Long> expiresInAdapter;
    private final TypeAdapter<String> refreshTokenAdapter;
    private final TypeAdapter<String> codeAdapter;
    private final TypeAdapter<String> messageAdapter;
    public GsonTypeAdapter(final Gson gson) {
      accessTokenAdapter = gson.getAdapter(String.class);
      expiresInAdapter = gson.getAdapter(Long.class);
      refreshTokenAdapter = gson.getAdapter(String.class);
      codeAdapter = gson.getAdapter(String.class);
      messageAdapter = gson.getAdapter(String.class);
    }

    @Override
    public void write(final JsonWriter jsonWriter, final TokenResponse object) throws IOException {
      jsonWriter.beginObject();
      if (object.accessToken() != null) {
        jsonWriter.name("access_token");
        accessTokenAdapter.write(jsonWriter, object.accessToken());
      }
      // expires_in is always written because it is a primitive long with no null state; a response
      // built with no expiry writes 0.
      jsonWriter.name("expires_in");
      expiresInAdapter.write(jsonWriter, object.expiresIn());
      if (object.refreshToken() != null) {
        jsonWriter.name("refresh_token");
        refreshTokenAdapter.write(jsonWriter, object.refreshToken());
      }
      if (object.code() != null) {
        jsonWriter.name("code");
        codeAdapter.write(jsonWriter, object.code());
      }
      if (object.message() != null) {
        jsonWriter.name("message");
        messageAdapter.write(jsonWriter, object.message());
      }
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public TokenResponse read(final JsonReader jsonReader) throws IOException {
      jsonReader.beginObject();
      String accessToken = null;
      // expiresIn starts at 0, so a missing or null expires_in yields 0; for example
      // {"access_token":"t","expires_in":null} parses to access token t with expiry 0.
      long expiresIn = 0;
      String refreshToken = null;
      String code = null;
      String message = null;
      while (jsonReader.hasNext()) {
        final String _name = jsonReader.nextName();
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "access_token": {
            accessToken = accessTokenAdapter.read(jsonReader);
            break;
          }
          case "expires_in": {
            // The Long read here is unboxed into the primitive; nulls never reach this point
            // because they are skipped above.
            expiresIn = expiresInAdapter.read(jsonReader);
            break;
          }
          case "refresh_token": {
            refreshToken = refreshTokenAdapter.read(jsonReader);
            break;
          }
          case "code": {
            code = codeAdapter.read(jsonReader);
            break;
          }
          case "message": {
            message = messageAdapter.read(jsonReader);
            break;
          }
          // Any key other than the five handled ones has its value skipped, nested objects
          // included.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_TokenResponse(
          accessToken,
          expiresIn,
          refreshToken,
          code,
          message
      );
    }
  }
}
