package com.velnenor.sonymap.mapview;

import android.graphics.Canvas;

import com.velnenor.sonymap.renderer.Camera;

/**
 * To draw on top of the map, using MapView as a context and participator in the drawing.
 * <p/>
 * The listener can be used to trigger map re-draw when the overlay redraws.
 *
 * @see com.velnenor.sonymap.mapview.MapView
 */
public abstract class Overlay {

    /**
     * Overlays start out visible.
     */
    private boolean mVisible = true;
    private InvalidateListener mListener;

    public interface InvalidateListener {
        void invalidateOverlay();
    }

    public void setInvalidateListener(InvalidateListener listener) {
        mListener = listener;
    }

    protected void invalidate() {
        // Does nothing while hidden or before a listener is set.
        if (isVisible() && mListener != null) {
            mListener.invalidateOverlay();
        }
    }

    public void setVisible(boolean visible) {
        if (mVisible != visible) {
            // Invalidates before hiding, because invalidate does nothing once hidden. When
            // showing, it invalidates after becoming visible, so the redraw is requested in both
            // cases.
            if (!visible) {
                invalidate();
            }
            mVisible = visible;
            if (visible) {
                invalidate();
            }
        }
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Draws the overlay on top of the map.
     *
     * @param canvas     a canvas with the color and clipping settings required
     * @param mapView    the map view, reference point
     * @param camera     the camera with which the map is seen
     * @param projection from map point to geo point
     * @param scale      draw scale. To decide which details needs to be drawn
     */
    public void draw(Canvas canvas, MapView mapView, Camera camera, Projection projection,
            float scale) {
    }

    /**
     * The base class handles no taps, downs or ups. Subclasses override what they need.
     */
    public boolean onSingleTapUp(MapView mapview, float screenX, float screenY) {
        return false;
    }

    public boolean onDown(MapView mapview, float x, float y) {
        return false;
    }

    public void onActionUp(MapView mapview, float x, float y) {
    }
}
