/*
 * Draws translucent circles on the map canvas, one per supplied location, each sized by a matching
 * entry in a radius array. setApPoints stores the location list and the radius array, which are
 * indexed in step. draw projects each location's model point to screen pixels through the MapView.
 * It then converts the radius from world units to pixels and paints a blue fill with a red
 * outline.
 */
package com.velnenor.sonymap.ui.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.velnenor.sonymap.geo.Location;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.Overlay;
import com.velnenor.sonymap.mapview.Projection;
import com.velnenor.sonymap.renderer.Camera;
import com.velnenor.sonymap.renderer.Vec2;

import java.util.Vector;

public class ApOverlay extends Overlay {

    /**
     * Both paints use alpha 50 of 255, so overlapping circles stay see-through, and the outline
     * traces the same circle as the fill.
     */
    private final Paint mBlueFillPaint = new Paint();
    private final Paint mRedStrokePaint = new Paint();

    private Vector<Location> mApLocations;
    private double[] mApRad;

    public ApOverlay() {
        mBlueFillPaint.setAntiAlias(true);
        mRedStrokePaint.setAntiAlias(true);

        mBlueFillPaint.setColor(Color.BLUE);
        mRedStrokePaint.setColor(Color.RED);
        mBlueFillPaint.setAlpha(50);
        mRedStrokePaint.setAlpha(50);
        mBlueFillPaint.setStyle(Paint.Style.FILL);
        mRedStrokePaint.setStyle(Paint.Style.STROKE);
        mRedStrokePaint.setStrokeWidth(2.0f);
    }

    public void setApPoints(Vector<Location> apLocations, double[] apRad)
    {
        mApLocations = apLocations;
        mApRad = apRad;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, Camera camera, Projection proj, float normFactor) {
        // Reading both fields once means the loop works on one list and array pair, even if
        // setApPoints replaces them during the draw.
        Vector<Location> locs = mApLocations;
        double[] apRad = mApRad;
        if (locs != null && apRad != null && camera != null) {
            int locSize = locs.size();
            for(int i=0;i<locSize;i++) {

                PointF p = locs.get(i).getPoint();
                if (p != null) {

                    Vec2 screenXY = mapView.mapModelToScreen2D(p);

                    if (screenXY != null) {
                        float apx = screenXY.values[0];
                        float apy = screenXY.values[1];

                        // Dividing by the pixel-to-world scale turns a world radius into pixels; a
                        // radius of 5 at 0.25 world units per pixel gives 20 px.
                        float radiusPx = (float) apRad[i] / camera.getPxToWorldScale();

                        canvas.drawCircle(apx, apy, radiusPx, mBlueFillPaint);
                        canvas.drawCircle(apx, apy, radiusPx, mRedStrokePaint);
                    }

                }
            }
        }
    }
}
