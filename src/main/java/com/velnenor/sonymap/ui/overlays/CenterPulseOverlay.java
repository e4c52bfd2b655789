/*
 * Shows a pulsing marker, with a centre dot if asked, that follows the map view's centre: each
 * draw re-reads the centre world point, projects it to the screen and hands it to
 * BaseOverlay.drawBase.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.DrawableRes;

import com.ericsson.android.indoormaps.MapView;
import com.ericsson.android.indoormaps.Projection;
import com.ericsson.android.indoormaps.renderer.Camera;
import com.ericsson.android.indoormaps.renderer.Vec2;
import com.ericsson.indoormaps.model.Point;

public class CenterPulseOverlay extends BaseOverlay {

    private final Matrix mIdentity = new Matrix();

    public CenterPulseOverlay(final Context context, final @DrawableRes int resourceId,
                              final boolean showDot) {
        super(context, resourceId, true, showDot);
    }

    @Override
    public void draw(Canvas canvas, final MapView mapView,
                     final Camera camera,
                     final Projection projection, final float scale) {
        Point point = mapView.getCenterWorldPoint();
        final Vec2 vec = camera.mapModelToScreen2D(point);

        // When the centre cannot be projected, nothing is drawn for that frame, not even the
        // pulse, so no further redraw is requested from here.
        if (vec != null) {
            final float screenX = vec.values[0];
            final float screenY = vec.values[1];
            drawBase(canvas, mapView, camera, scale, screenX, screenY);
        }
    }
}
