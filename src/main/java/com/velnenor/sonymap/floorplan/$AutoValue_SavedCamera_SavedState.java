/*
 * Holds a saved camera state and an optional projection center as an immutable value, and derives
 * equality, hashing and the text form from both fields; the concrete subclass in this package adds
 * JSON reading and writing on top.
 */
package com.velnenor.sonymap.floorplan;

import android.support.annotation.Nullable;

import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.renderer.Camera;

abstract class $AutoValue_SavedCamera_SavedState extends SavedCamera.SavedState {

    private final Camera.State cameraState;
    private final GeoPoint projectionCenter;

    $AutoValue_SavedCamera_SavedState(
            Camera.State cameraState,
            @Nullable GeoPoint projectionCenter) {
        // Only the camera state is required. A null projection center is stored and then handled
        // as an ordinary value by equals and hashCode.
        if (cameraState == null) {
            throw new NullPointerException("Null cameraState");
        }
        this.cameraState = cameraState;
        this.projectionCenter = projectionCenter;
    }

    @Override
    Camera.State cameraState() {
        return cameraState;
    }

    @Nullable
    @Override
    GeoPoint projectionCenter() {
        return projectionCenter;
    }

    @Override
    public String toString() {
        return "SavedState{"
                + "cameraState=" + cameraState + ", "
                + "projectionCenter=" + projectionCenter
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof SavedCamera.SavedState) {
            SavedCamera.SavedState that = (SavedCamera.SavedState) o;
            // Two states are equal when their camera states are equal and their projection centers
            // are both null or equal. The other side is read through its accessors, so any
            // SavedState implementation can match.
            return (this.cameraState.equals(that.cameraState()))
                    && (this.projectionCenter == null
                    ? that.projectionCenter() == null : this.projectionCenter.equals(that.projectionCenter()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.cameraState.hashCode();
        h *= 1000003;
        // A null projection center contributes 0, so the result is then (1000003 ^ cameraState
        // hash) * 1000003.
        h ^= (projectionCenter == null) ? 0 : this.projectionCenter.hashCode();
        return h;
    }

}
