/*
 * Concrete DomainUser with a Gson adapter mapping its five strings to the JSON keys "id", "email",
 * "fullname", "color" and "avatarUrl". Writing emits only non-null fields. Reading fills locals
 * from whichever keys are present and passes them to the constructor, leaving absent ones null.
 */
package com.velnenor.sonymap.cloud;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_DomainUser extends $AutoValue_DomainUser {
  AutoValue_DomainUser(
      @Nullable String id,
      @Nullable String email,
      @Nullable String fullname,
      @Nullable String color,
      @Nullable String avatarUrl) {
    super(id, email, fullname, color, avatarUrl);
  }

  /**
   * Holds only final String adapters taken at construction; read and write keep their working
   * values in locals, so one instance serves repeated calls.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<DomainUser> {
    private final TypeAdapter<String> idAdapter;
    private final TypeAdapter<String> emailAdapter;
    private final TypeAdapter<String> fullnameAdapter;
    private final TypeAdapter<String> colorAdapter;
    private final TypeAdapter<String> avatarUrlAdapter;
    public GsonTypeAdapter(Gson gson) {
      this.idAdapter = gson.getAdapter(String.class);
      this.emailAdapter = gson.getAdapter(String.class);
      this.fullnameAdapter = gson.getAdapter(String.class);
      this.colorAdapter = gson.getAdapter(String.class);
      this.avatarUrlAdapter = gson.getAdapter(String.class);
    }
    @Override
    public void write(JsonWriter jsonWriter, DomainUser object)
        throws IOException {
      jsonWriter.beginObject();
      // A null field is left out entirely rather than written as JSON null, so a user with only
      // email set serializes as an object with just an "email" key.
      if (object.id() != null) {
        jsonWriter.name("id");
        this.idAdapter.write(jsonWriter, object.id());
      }
      if (object.email() != null) {
        jsonWriter.name("email");
        this.emailAdapter.write(jsonWriter, object.email());
      }
      if (object.fullname() != null) {
        jsonWriter.name("fullname");
        this.fullnameAdapter.write(jsonWriter, object.fullname());
      }
      if (object.color() != null) {
        jsonWriter.name("color");
        this.colorAdapter.write(jsonWriter, object.color());
      }
      if (object.avatarUrl() != null) {
        jsonWriter.name("avatarUrl");
        this.avatarUrlAdapter.write(jsonWriter, object.avatarUrl());
      }
      jsonWriter.endObject();
    }
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DomainUser read(JsonReader jsonReader) throws IOException {
      jsonReader.beginObject();
      String id = null;
      String email = null;
      String fullname = null;
      String color = null;
      String avatarUrl = null;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A JSON null is skipped before the key switch and leaves that local null, so {"id": null}
        // reads the same as an object without "id".
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        // Keys outside the five known names are skipped whole, so extra fields do not break
        // parsing. If a key repeats, the later value wins.
        switch (_name) {
          case "id": {
            id = this.idAdapter.read(jsonReader);
            continue;
          }
          case "email": {
            email = this.emailAdapter.read(jsonReader);
            continue;
          }
          case "fullname": {
            fullname = this.fullnameAdapter.read(jsonReader);
            continue;
          }
          case "color": {
            color = this.colorAdapter.read(jsonReader);
            continue;
          }
          case "avatarUrl": {
            avatarUrl = this.avatarUrlAdapter.read(jsonReader);
            continue;
          }
          default:
            jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
      // No field is required, so even an empty object {} reads as a DomainUser with every field
      // null.
      return new AutoValue_DomainUser(id, email, fullname, color, avatarUrl);
    }
  }
}
