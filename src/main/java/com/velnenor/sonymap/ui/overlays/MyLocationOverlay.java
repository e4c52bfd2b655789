/*
 * Draws the user's position as a dot, with an optional heading arrow and an optional accuracy
 * circle. The constructor paints the dot and the arrow once into square bitmaps whose bounds are
 * centered on the origin. draw translates the canvas to the projected location and rotates it by
 * azimuth plus camera rotation before drawing them. setLocation, setAzimuth and setHasAzimuth
 * store state and request a redraw. setShowAccuracy and setAccuracy only store values that the
 * next draw reads.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velnenor.sonymap.geo.Location;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.Overlay;
import com.velnenor.sonymap.mapview.Projection;
import com.velnenor.sonymap.renderer.Camera;
import com.velnenor.sonymap.renderer.Vec2;

import io.incubation.smartoffice.R;

public class MyLocationOverlay extends Overlay {

    private static final float SIZE_DP = 32;
    /**
     * Radii are fractions of the bitmap side; with a 64 px bitmap the dot is 14.08 px, its white
     * edge 17.28 px and the shadow 20.48 px.
     */
    private static final float DOT_RADIUS = 0.22f;
    private static final float SHADOW_RADIUS = 0.32f;
    private static final float EDGE_RADIUS = 0.27f;
    private static final float ARROW_TIP_RADIUS = 0.495f;
    private static final float ARROW_ARC_RADIUS = 0.35f;
    private static final float ARROW_HALF_ANGLE = 20f;

    private final Paint mAccuracyFillPaint = new Paint();
    private final Paint mAccuracyLinePaint = new Paint();

    private final Drawable mDotDrawable;
    private final Drawable mArrowDrawable;

    private boolean mMyLocationShowAccuracy;

    private Location mCurrentLocation;
    private boolean mHasAzimuth;
    private float mCurrentAzimuth;
    private int mAccuracy = 10;

    public MyLocationOverlay(Resources res) {
        int locationColor = res.getColor(R.color.my_location_color);

        //Rounded to nearest int:
        float density = res.getDisplayMetrics().density;
        // At density 2 the size is 64.5, which becomes 64 px.
        int pxSize = (int) (SIZE_DP * density + 0.5f);

        mDotDrawable = createDot(res, pxSize, locationColor);
        mArrowDrawable = createArrow(res, pxSize, locationColor);

        setColor(locationColor);
    }

    private Drawable createDot(Resources res, int pxSize, int color) {
        Bitmap bitmap = Bitmap.createBitmap(pxSize, pxSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        float cx = 0.5f * pxSize;
        float cy = 0.5f * pxSize;

        // The fade begins at 0.6875 of the shadow radius, which is 0.22 of the side, the dot's own
        // radius. The shadow therefore fades outward from the dot's rim.
        Shader shadow = new RadialGradient(cx, cy, pxSize * SHADOW_RADIUS,
            new int[] {0x20000000, 0},
            new float[] {0.6875f, 1f},
            Shader.TileMode.CLAMP);

        paint.setShader(shadow);
        c.drawRect(0,0, pxSize, pxSize, paint);

        paint.setShader(null);

        paint.setColor(0xffffffff);
        // The white circle goes down first and the colored dot over it, which leaves a white ring
        // 0.05 of the side wide.
        c.drawCircle(cx, cy, pxSize * EDGE_RADIUS, paint);
        paint.setColor(color);
        c.drawCircle(cx, cy, pxSize * DOT_RADIUS, paint);

        return setupBounds(new BitmapDrawable(res, bitmap), pxSize);
    }

    private Drawable createArrow(Resources res, int pxSize, int color) {
        float cx = 0.5f * pxSize;
        float cy = 0.5f * pxSize;

        float arcR = pxSize * ARROW_ARC_RADIUS;
        float tipR = pxSize * ARROW_TIP_RADIUS;

        // The arrow points along positive x; draw's extra -90 degree rotation turns it to point up
        // when the azimuth is zero.
        float tipX = cx + tipR;
        float tipY = cy;

        RectF oval = new RectF(cx - arcR, cy - arcR, cx + arcR, cy + arcR);

        Path path = new Path();
        path.moveTo(tipX, tipY);
        // forceMoveTo starts the arc as its own contour at -20 degrees and sweeps it to +20
        // degrees. The line back to the tip closes a wedge when filled, and a tip radius just
        // under 0.5 keeps the tip inside the bitmap.
        path.arcTo(oval, -ARROW_HALF_ANGLE, 2 * ARROW_HALF_ANGLE, true);
        path.lineTo(tipX, tipY);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);

        Bitmap bitmap = Bitmap.createBitmap(pxSize, pxSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        c.drawPath(path, paint);

        return setupBounds(new BitmapDrawable(res, bitmap), pxSize);
    }

    private Drawable setupBounds(BitmapDrawable drawable, int pxSize) {
        Rect bounds = new Rect(0, 0, pxSize, pxSize);
        // Offsetting by half the size centers the drawable on (0, 0), so it lands centered on the
        // location once the canvas is translated there.
        bounds.offset(-pxSize / 2, -pxSize / 2);
        drawable.setBounds(bounds);
        return drawable;
    }

    public void setLocation(Location location) {
        mCurrentLocation = location;
        invalidate();
    }

    public void setAzimuth(float azimuth) {
        mCurrentAzimuth = azimuth;
        invalidate();
    }

    public void setHasAzimuth(boolean hasAzimuth) {
        if (mHasAzimuth != hasAzimuth) {
            mHasAzimuth = hasAzimuth;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, Camera camera, Projection proj, float normFactor) {
        Location loc = mCurrentLocation;
        if (loc != null) {
            final PointF cP = loc.getPoint();

            Vec2 centerXY = mapView.mapModelToScreen2D(cP);

            if (centerXY != null) {
                float cx = centerXY.values[0];
                float cy = centerXY.values[1];

                float worldToPx = 1.0f / camera.getPxToWorldScale();

                float modelToWorld = mapView.modelToWorldScale();
                // mAccuracy is treated as model units and taken through world units to pixels. A
                // value of 10, with model-to-world 1 and worldToPx 4, gives a 40 px radius.
                float accuracy = mAccuracy * modelToWorld * worldToPx;

                float userRotation = camera.getWorldRotationZ();

                if (mMyLocationShowAccuracy) {
                    canvas.drawCircle(cx, cy, accuracy, mAccuracyLinePaint);
                    canvas.drawCircle(cx, cy, accuracy, mAccuracyFillPaint);
                }

                // Restoring to the saved count afterwards keeps the translation and rotation from
                // affecting later drawing on the same canvas.
                int count = canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(cx, cy);

                //Counter rotate around center of drawable:
                canvas.rotate(-90 + mCurrentAzimuth + userRotation);

                mDotDrawable.draw(canvas);

                if (mHasAzimuth) {
                    mArrowDrawable.draw(canvas);
                }

                canvas.restoreToCount(count);
            }
        }
    }

    private void setColor(int locationColor) {
        mAccuracyFillPaint.setColor(locationColor);
        mAccuracyFillPaint.setAlpha(30);
        mAccuracyFillPaint.setStyle(Paint.Style.FILL);

        mAccuracyLinePaint.setColor(locationColor);
        mAccuracyLinePaint.setAntiAlias(true);
        mAccuracyLinePaint.setStrokeWidth(1f);
        mAccuracyLinePaint.setStyle(Paint.Style.STROKE);
    }

    public void setShowAccuracy(boolean showAccuracy) {
        mMyLocationShowAccuracy = showAccuracy;
    }

    public void setAccuracy(int accuracyInMeters) {
        mAccuracy = accuracyInMeters;
    }

    public float getAzimuth() {
        return mCurrentAzimuth;
    }
}
