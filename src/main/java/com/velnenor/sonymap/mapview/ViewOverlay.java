package com.velnenor.sonymap.mapview;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

/**
 * Base class for floor plan overlays that contain text or other UI elements.
 */
abstract public class ViewOverlay {
    /** The location in map units that the overlay should be anchored to. */
    abstract public PointF  getPoint();

    /**
     * Returns the Android view that should be drawn in the overlay. The supplied MapView should
     * not be modified by the implementation but should only be used as a specification of overlay
     * look & feel.
     */
    abstract public View getView(Context context, MapView mapView);

    /**
     * By default an overlay will be drawn at full size independently of the map zoom level. Setting
     * this function to true will make the overlay and all content to be scaled to match the actual
     * size of its map location.
     */
    abstract public boolean isScaled();

    /**
     * This function is called to determine if the overlay should currently be visible or not.
     *
     * @param zoomScale The current zoom level in 1/canvasPixels.
     * @return true if the overlay should be visible.
     */
    public boolean isVisible(float zoomScale) {
        // By default the overlay is shown at every zoom level.
        return true;
    }

    /**
     * Allows the overlay view to adjust scale to stay visually consistent during map zooming.
     *
     * @param zoomScale The current zoom level in 1/canvasPixels.
     * @param nominalZoom The current zoom level that is considered nominal. Can be compared to
     *                    {@code zoomScale} to determine the current scale.
     * @return The scale to apply to the UI element.
     */
    public float onComputeScale(float zoomScale, float nominalZoom) {
        // The default of 1 keeps the view the same screen size whatever zoomScale and nominalZoom
        // are.
        return 1.f;
    }

    /**
     * Coordinates in the backing image that will be pinned to the overlay point.
     */
    public float getAnchorX(View view) {
        // Both anchors default to 0.5 and do not depend on the view passed in.
        return 0.5f;
    }

    public float getAnchorY(View view) {
        return 0.5f;
    }
}
