/*
 * Concrete AuthResponse plus its Gson adapter, which writes and reads a one-key object whose
 * "email_code" entry holds the email code.
 */
package com.velnenor.sonymap.cloud;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_AuthResponse extends $AutoValue_AuthResponse {
  AutoValue_AuthResponse(
      String emailCode) {
    super(emailCode);
  }
  public static final class GsonTypeAdapter extends TypeAdapter<AuthResponse> {
    private final TypeAdapter<String> emailCodeAdapter;
    public GsonTypeAdapter(Gson gson) {
      this.emailCodeAdapter = gson.getAdapter(String.class);
    }
    @Override
    public void write(JsonWriter jsonWriter, AuthResponse object)
        throws IOException {
      jsonWriter.beginObject();
      jsonWriter.name("email_code");
      this.emailCodeAdapter.write(jsonWriter, object.emailCode());
      jsonWriter.endObject();
    }
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AuthResponse read(JsonReader jsonReader) throws IOException {
      // Keys whose value is JSON null, and unknown keys, are skipped. So emailCode stays null
      // unless a non-null "email_code" arrives, and the constructor then throws
      // NullPointerException "Null emailCode". The input {"email_code": null} fails the same way.
      jsonReader.beginObject();
      String emailCode = null;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "email_code": {
            // If "email_code" appears twice, the later value overwrites the earlier one.
            emailCode = this.emailCodeAdapter.read(jsonReader);
            continue;
          }
          default:
            jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
      return new AutoValue_AuthResponse(emailCode);
    }
  }
}
