/*
 * Serializes a token request to and from a JSON object with the keys grant_type, refresh_token,
 * email_code and pin_code. The value class passes its four strings to its superclass. The nested
 * Gson adapter writes them out, leaving out any optional field that is null, and reads them back
 * by key into a new instance.
 */
package com.velnenor.sonymap.cloud;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_TokenRequest extends $AutoValue_TokenRequest {

  AutoValue_TokenRequest(
      final String grantType,
      final String refreshToken,
      final String emailCode,
      final String pinCode) {
    super(grantType, refreshToken, emailCode, pinCode);
  }

  /**
   * The four field adapters are fetched from the given Gson once, at construction, and reused for
   * every write and read.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<TokenRequest> {
    private final TypeAdapter<String> grantTypeAdapter;
    private final TypeAdapter<String> refreshTokenAdapter;
    private final TypeAdapter<String> emailCodeAdapter;
    private final TypeAdapter<String> pinCodeAdapter;
    public GsonTypeAdapter(final Gson gson) {
      grantTypeAdapter = gson.getAdapter(String.class);
      refreshTokenAdapter = gson.getAdapter(String.class);
      emailCodeAdapter = gson.getAdapter(String.class);
      pinCodeAdapter = gson.getAdapter(String.class);
    }

    @Override
    public void write(final JsonWriter jsonWriter, final TokenRequest object) throws IOException {
      jsonWriter.beginObject();
      // grant_type is written every time, while the other three keys appear only when their value
      // is non-null, so a request carrying just a grant type and a refresh token serializes as two
      // keys.
      jsonWriter.name("grant_type");
      grantTypeAdapter.write(jsonWriter, object.grantType());
      if (object.refreshToken() != null) {
        jsonWriter.name("refresh_token");
        refreshTokenAdapter.write(jsonWriter, object.refreshToken());
      }
      if (object.emailCode() != null) {
        jsonWriter.name("email_code");
        emailCodeAdapter.write(jsonWriter, object.emailCode());
      }
      if (object.pinCode() != null) {
        jsonWriter.name("pin_code");
        pinCodeAdapter.write(jsonWriter, object.pinCode());
      }
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public TokenRequest read(final JsonReader jsonReader) throws IOException {
      jsonReader.beginObject();
      String grantType = null;
      String refreshToken = null;
      String emailCode = null;
      String pinCode = null;
      while (jsonReader.hasNext()) {
        final String _name = jsonReader.nextName();
        // A JSON null is consumed and ignored, so the field keeps its initial null, exactly as if
        // the key were absent.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "grant_type": {
            grantType = grantTypeAdapter.read(jsonReader);
            break;
          }
          case "refresh_token": {
            refreshToken = refreshTokenAdapter.read(jsonReader);
            break;
          }
          case "email_code": {
            emailCode = emailCodeAdapter.read(jsonReader);
            break;
          }
          case "pin_code": {
            pinCode = pinCodeAdapter.read(jsonReader);
            break;
          }
          // Unknown keys are skipped along with their values, so extra fields from the server do
          // not break parsing.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_TokenRequest(
          grantType,
          refreshToken,
          emailCode,
          pinCode
      );
    }
  }
}
