package com.ericsson.android.indoormaps;

import android.graphics.Canvas;

import com.ericsson.android.indoormaps.data.MapData;
import com.ericsson.android.indoormaps.renderer.Camera;

/**
 * An abstract class that represents a renderable map overlay
 * (annotation).
 */

public abstract class Overlay {

    /**
     * Invalidate listener.
     *
     * As soon as the state of the overlay changes a refresh is needed
     * to pick up the changes.
     */
    public interface InvalidateListener {

        /**
         * Notify the container that the overlay is about to be invalidated.
         */
        void invalidateOverlay();

    }

    /**
     * Null until set; invalidate() does nothing until then.
     */
    private InvalidateListener mListener;
    private boolean mVisible = true;

    /**
     * Set the container's invalidation listener.
     *
     * The invalidation listener is a callback that makes sure the
     * map view invalidates when the overlay status changes.
     *
     * @param listener the listener
     */
    public void setInvalidateListener(InvalidateListener listener) {
        mListener = listener;
    }

    /**
     * Invoke the overlay's invalidation listener if the overlay is visible.
     */
    protected void invalidate() {
        // Hidden overlays never trigger a redraw. Changes made while hidden are picked up when
        // setVisible(true) invalidates.
        if (isVisible() && mListener != null) {
            mListener.invalidateOverlay();
        }
    }

    /**
     * Set the overlay visibility.
     *
     * @param visible true if this overlay shall be visible
     */
    public void setVisible(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            // Hiding calls the listener directly, because invalidate() checks the flag after it has
            // been cleared.
            if (visible) {
                invalidate();
            } else if (mListener != null) {
                mListener.invalidateOverlay();
            }
        }
    }

    /**
     * Check if this overlay is visible.
     *
     * @return true if the overlay is visible
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Draw the overlay to the provided canvas.
     *
     * @param canvas the canvas to draw to
     * @param mapView the underlying map view
     * @param camera the current camera used for the drawings
     * @param projection the projection that helps to determine where things are on the screen
     * @param normFactor the normalization factor for the drawing
     */
    public void draw(Canvas canvas, MapView mapView, Camera camera,
            Projection projection, float normFactor) {
        // base class doesn't draw anything
    }

    /**
     * Invoked when the overlay has intercepted a "tap" gesture.
     *
     * @param mapData the currently selected map data
     * @param camera the current camera used for the drawings
     * @param projection the projection that helps to determine where things are on the screen
     * @param screenX the x position of the tap in screen pixels
     * @param screenY the y position of the tap in screen pixels
     * @return true if the item was handled
     */
    public boolean onSingleTapUp(MapData mapData, Camera camera, Projection projection,
            float screenX, float screenY) {
        // default implementation doesn't recognize clicks
        return false;
    }

    /**
     * Invoked when the overlay has intercepted a finger down event.
     *
     * @param mapData the currently selected map data
     * @param camera the current camera used for the drawings
     * @param projection the projection that helps to determine where things are on the screen
     * @param screenX the x position of the finger down in screen pixels
     * @param screenY the y position of the finger down in screen pixels
     * @return true if the item was handled
     */
    public boolean onDown(MapData mapData, Camera camera, Projection projection,
            float screenX, float screenY) {

        // default implementation doesn't recognize clicks
        return false;
    }

    /**
     * Invoked when the overlay has intercepted a finger up event.
     *
     * @param mapData the currently selected map data
     * @param camera the current camera used for the drawings
     * @param projection the projection that helps to determine where things are on the screen
     * @param screenX the x position of the finger up in screen pixels
     * @param screenY the y position of the finger up in screen pixels
     */
    public void onActionUp(MapData mapData, Camera camera, Projection projection,
            float screenX, float screenY) {
        // default implementation doesn't recognize clicks
    }

}
