/*
 * Saves the renderer camera per building in SharedPreferences as Gson JSON, together with the
 * floor plan's projection center. A saved camera is restored only while that center still matches
 * the current plan. The key uses the building id alone, so all floors of a building share one
 * saved camera and each save overwrites the last. Loading also accepts an older JSON layout that
 * holds only the camera fields, but only when the current plan has no projection.
 */
package com.velnenor.sonymap.floorplan;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.AutoValueGson;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.geo.GeoProjection;
import com.velnenor.sonymap.renderer.Camera;
import com.velnenor.sonymap.renderer.Vec3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedCamera {

    private static final Class<?> TAG = SavedCamera.class;

    public static void save(final FloorPlanData floorPlanData,
                            final Camera.State state,
                            final SharedPreferences preferences) {
        // The projection center is null when the plan has no projection, and it is stored that
        // way.
        SavedState savedState = SavedState.create(state, projectionCenter(floorPlanData));
        Gson gson = AutoValueGson.gsonInstance();
        String jsonCamera = gson.toJson(savedState);
        String prefName = getSharedPrefNameForSavedCamera(floorPlanData);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(prefName, jsonCamera);
        // apply writes to disk in the background, but later reads from the same SharedPreferences
        // instance see the new value at once.
        ed.apply();
    }


    public static Camera.State load(final FloorPlanData floorPlanData,
                                    final SharedPreferences preferences) {
        String prefName = getSharedPrefNameForSavedCamera(floorPlanData);
        String cameraStateJson = preferences.getString(prefName, null);
        if (cameraStateJson != null) {
            Gson gson = AutoValueGson.gsonInstance();
            // The stored json may not match the current format. On failure, fall back to the
            // legacy format when there is no projection; otherwise return no camera state.
            try {
                SavedState savedState = gson.fromJson(cameraStateJson, SavedState.class);
                GeoPoint curGeoPoint = projectionCenter(floorPlanData);
                // If the saved center differs from the current one, for example after the
                // projection changed, the saved state is ignored and the method falls through to
                // return null.
                if (sameGeoPoint(curGeoPoint, savedState.projectionCenter())) {
                    return savedState.cameraState();
                }
            } catch (NullPointerException|JsonSyntaxException e) {
                if (projectionCenter(floorPlanData) == null) {
                    return fromJson(cameraStateJson);
                }
            }
        }
        return null;
    }

    /**
     * Null-safe equality: two nulls match, while null and a non-null point do not.
     */
    private static boolean sameGeoPoint(@Nullable GeoPoint a, @Nullable GeoPoint b) {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }


    private static String getSharedPrefNameForSavedCamera(final FloorPlanData floorPlanData) {
        String buildingId = floorPlanData.getFloor().getBuilding().getBuildingId();
        // Example: building id "B1" gives the key "SavedCamera_B1".
        return "SavedCamera" + "_" + buildingId;
    }

    @Nullable
    private static GeoPoint projectionCenter(final FloorPlanData floorPlanData) {
        GeoProjection projection = floorPlanData.getProjection();
        return projection == null ? null : projection.getCenter();
    }

    /**
     * Parses the legacy format, which stored only the camera state without the projection
     * center.
     */
    public static Camera.State fromJson(String input) {
        try {
            // Requires the keys eye, lookAt and up, each an array of numbers, plus pxToWorldScale.
            // Invalid JSON, a missing key or a non-numeric entry throws JSONException, which turns
            // into null.
            JSONObject obj = new JSONObject(input);
            Vec3 eye = jsonToVector(obj.getJSONArray("eye"));
            Vec3 lookAt = jsonToVector(obj.getJSONArray("lookAt"));
            Vec3 up = jsonToVector(obj.getJSONArray("up"));
            float scale = (float) obj.getDouble("pxToWorldScale");
            return Camera.State.create(eye, lookAt, up, scale);
        } catch (JSONException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(Camera.State.class, "fromJson failed e=" + e + ", json=" + input);
            }
            return null;
        }
    }

    /**
     * Reads only the first three elements, so extra elements are ignored and fewer than three
     * throw JSONException.
     */
    private static Vec3 jsonToVector(JSONArray input) throws JSONException {
        return new Vec3(
                (float) input.getDouble(0),
                (float) input.getDouble(1),
                (float) input.getDouble(2));
    }

    @AutoValue
    public static abstract class SavedState {
        /**
         * The saved camera state.
         */
        abstract Camera.State cameraState();

        /**
         * The origin of the GeoProjection.  This is used to check that the saved state belongs
         * to the current projection.
         */
        @Nullable
        abstract GeoPoint projectionCenter();

        static SavedState create(Camera.State cameraState,
                                 @Nullable GeoPoint projectionCenter) {
            return new AutoValue_SavedCamera_SavedState(cameraState, projectionCenter);
        }

        /**
         * Returns the generated Gson type adapter that reads and writes this value type.
         */
        public static TypeAdapter<SavedState> typeAdapter(Gson gson) {
            return new AutoValue_SavedCamera_SavedState.GsonTypeAdapter(gson);
        }
    }
}
