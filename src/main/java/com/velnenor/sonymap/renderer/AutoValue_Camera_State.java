/*
 * Concrete camera state class plus a Gson TypeAdapter that writes it as a JSON object with the
 * keys eye, lookAt, up and pxToWorldScale, and reads it back. Field values are delegated to the
 * adapters Gson supplies for Vec3 and Float. These adapters are fetched once in the adapter's
 * constructor rather than on every read or write.
 */
package com.velnenor.sonymap.renderer;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_Camera_State extends $AutoValue_Camera_State {

  AutoValue_Camera_State(
      Vec3 eye,
      Vec3 lookAt,
      Vec3 up,
      float pxToWorldScale) {
    super(eye, lookAt, up, pxToWorldScale);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<Camera.State> {

    private final TypeAdapter<Vec3> eyeAdapter;
    private final TypeAdapter<Vec3> lookAtAdapter;
    private final TypeAdapter<Vec3> upAdapter;
    private final TypeAdapter<Float> pxToWorldScaleAdapter;

    public GsonTypeAdapter(Gson gson) {
      this.eyeAdapter = gson.getAdapter(Vec3.class);
      this.lookAtAdapter = gson.getAdapter(Vec3.class);
      this.upAdapter = gson.getAdapter(Vec3.class);
      this.pxToWorldScaleAdapter = gson.getAdapter(Float.class);
    }

    @Override
    public void write(JsonWriter jsonWriter, Camera.State object) throws IOException {
      jsonWriter.beginObject();
      jsonWriter.name("eye");
      eyeAdapter.write(jsonWriter, object.eye());
      jsonWriter.name("lookAt");
      lookAtAdapter.write(jsonWriter, object.lookAt());
      jsonWriter.name("up");
      upAdapter.write(jsonWriter, object.up());
      jsonWriter.name("pxToWorldScale");
      // The float is boxed to Float to match the adapter's type.
      pxToWorldScaleAdapter.write(jsonWriter, object.pxToWorldScale());
      jsonWriter.endObject();
    }

    @Override
    public Camera.State read(JsonReader jsonReader) throws IOException {
      Vec3 eye = null;
      Vec3 lookAt = null;
      Vec3 up = null;
      // These defaults survive when a key is absent or explicitly null: the vectors stay null and
      // the scale stays 0.0f.
      float pxToWorldScale = 0.0f;
      jsonReader.beginObject();
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // An explicit JSON null is skipped, so the field keeps its default. A null or missing
        // vector then makes the constructor throw NullPointerException, while a missing scale
        // quietly reads as 0.0f. For example, {"eye":…,"lookAt":…,"up":…} yields a state with
        // scale 0.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "eye": {
            eye = eyeAdapter.read(jsonReader);
            break;
          }
          case "lookAt": {
            lookAt = lookAtAdapter.read(jsonReader);
            break;
          }
          case "up": {
            up = upAdapter.read(jsonReader);
            break;
          }
          case "pxToWorldScale": {
            // Unboxing cannot meet null here, because null tokens were already skipped above.
            pxToWorldScale = pxToWorldScaleAdapter.read(jsonReader);
            break;
          }
          // Unknown keys are skipped, so extra fields in stored JSON do not break reading.
          default: {
            jsonReader.skipValue();
            break;
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_Camera_State(
          eye,
          lookAt,
          up,
          pxToWorldScale);
    }

  }

}
