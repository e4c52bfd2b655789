/*
 * Marks a fixed world point with the pin-placement icon, a pulsing ring and a centre dot, all
 * drawn by BaseOverlay.drawBase.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ericsson.android.indoormaps.MapView;
import com.ericsson.android.indoormaps.Projection;
import com.ericsson.android.indoormaps.renderer.Camera;
import com.ericsson.android.indoormaps.renderer.Vec2;
import com.ericsson.indoormaps.model.Point;
import com.velnenor.sonymap.R;

public class IncomingLocationOverlay extends BaseOverlay {

    private final Matrix mIdentity = new Matrix();
    private final float[] mScreenXY = new float[2];

    private final Point mPoint;

    public IncomingLocationOverlay(final Context context, final Point point) {
        super(context, R.drawable.sonymap_pin_placement, true,
                true);

        mPoint = point;

    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView,
                     final Camera camera,
                     final Projection projection, final float scale) {
        // The point is set once in the constructor, so each frame only re-projects it to screen
        // space, which moves the marker as the camera pans and zooms.
        final Vec2 vec = camera.mapModelToScreen2D(mPoint);

        final float screenX = vec.values[0];
        final float screenY = vec.values[1];

        drawBase(canvas, mapView, camera, scale, screenX, screenY);
    }
}
