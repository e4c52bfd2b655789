/*
 * Concrete SavedCamera.SavedState that adds a Gson TypeAdapter. The adapter writes a state as a
 * JSON object with a cameraState field and an optional projectionCenter field, and reads it back.
 * Field handling is delegated to nested adapters. Reading accepts fields in any order, then calls
 * the constructor, whose null checks still apply.
 */
package com.velnenor.sonymap.floorplan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.renderer.Camera;

import java.io.IOException;

final class AutoValue_SavedCamera_SavedState extends $AutoValue_SavedCamera_SavedState {

    public static final class GsonTypeAdapter extends TypeAdapter<SavedCamera.SavedState> {

        private final TypeAdapter<Camera.State> cameraStateAdapter;
        private final TypeAdapter<GeoPoint> projectionCenterAdapter;

        /**
         * The nested adapters are resolved once, when this adapter is created, rather than on
         * every read or write.
         */
        public GsonTypeAdapter(Gson gson) {
            this.cameraStateAdapter = gson.getAdapter(Camera.State.class);
            this.projectionCenterAdapter = gson.getAdapter(GeoPoint.class);
        }

        @Override
        public void write(JsonWriter jsonWriter, SavedCamera.SavedState object) throws IOException {
            jsonWriter.beginObject();
            jsonWriter.name("cameraState");
            cameraStateAdapter.write(jsonWriter, object.cameraState());
            // A null projection center is left out of the JSON entirely rather than written as a
            // JSON null; read treats both cases the same way.
            if (object.projectionCenter() != null) {
                jsonWriter.name("projectionCenter");
                projectionCenterAdapter.write(jsonWriter, object.projectionCenter());
            }
            jsonWriter.endObject();
        }

        @Override
        public SavedCamera.SavedState read(JsonReader jsonReader) throws IOException {
            jsonReader.beginObject();
            Camera.State cameraState = null;
            GeoPoint projectionCenter = null;
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                // An explicit JSON null is skipped and leaves the local value null, so a
                // projectionCenter set to null reads the same as an absent field.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.skipValue();
                    continue;
                }
                switch (name) {
                    case "cameraState":
                        cameraState = cameraStateAdapter.read(jsonReader);
                        break;
                    case "projectionCenter":
                        projectionCenter = projectionCenterAdapter.read(jsonReader);
                        break;
                    // Unknown names are skipped, so extra fields in stored JSON do not stop the
                    // read.
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            // If cameraState was absent or null in the JSON, the superclass constructor throws
            // NullPointerException here.
            return new AutoValue_SavedCamera_SavedState(cameraState, projectionCenter);
        }
    }
    /**
     * Passes both values to the superclass, which requires cameraState and accepts a null
     * projectionCenter.
     */
    AutoValue_SavedCamera_SavedState(Camera.State cameraState, GeoPoint projectionCenter) {
        super(cameraState, projectionCenter);
    }
}
