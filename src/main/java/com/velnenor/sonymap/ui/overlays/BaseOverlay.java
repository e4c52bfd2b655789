/*
 * Draws a map marker at a screen point for its subclasses: an optional animated pulse ring with an
 * optional centre dot, and an optional icon centred on the point. Paints, the icon and its
 * half-sizes are fixed in the constructor. Subclasses project their world point to the screen in
 * their own draw and pass it to drawBase. DeskOverlay reads back the icon's last bounds through
 * getDrawable for its tap tests.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.ericsson.android.indoormaps.MapView;
import com.ericsson.android.indoormaps.Overlay;
import com.ericsson.android.indoormaps.renderer.Camera;

public abstract class BaseOverlay extends Overlay {

    private final boolean mShowPulse;
    private final boolean mShowDot;
    private final Paint mCirclePaint;
    private final Paint mDotPaint;
    private final Drawable mDrawable;
    private final int mInfoIconWidthHalf;
    private final int mInfoIconHeightHalf;

    /**
     * A resourceId of 0 means no icon: the drawable stays null and both half-sizes are 0, so
     * drawBase skips the icon.
     */
    public BaseOverlay(final Context context, final @DrawableRes int resourceId,
                       boolean showPulse, boolean showDot) {
        mShowPulse = showPulse;
        mShowDot = showDot;

        mCirclePaint = new Paint();
        mCirclePaint.setColor(0x7f00ff00);
        mCirclePaint.setAntiAlias(true);

        mDotPaint = new Paint();
        mDotPaint.setColor(0xff000000);
        mDotPaint.setAntiAlias(true);

        if (resourceId != 0) {
            final Resources res = context.getResources();
            mDrawable = res.getDrawable(resourceId);

            // Dimensions and image for the info icon/bubble
            mInfoIconWidthHalf = mDrawable.getIntrinsicWidth() / 2;
            mInfoIconHeightHalf = mDrawable.getIntrinsicHeight() / 2;
        }
        else {
            mDrawable = null;
            mInfoIconWidthHalf = 0;
            mInfoIconHeightHalf = 0;
        }
    }

    /**
     * The dot is drawn only when the pulse is also on, because its check sits inside the pulse
     * block.
     */
    public void drawBase(Canvas canvas,
                          final MapView mapView,
                          final Camera camera,
                          final float scale,
                          final float screenX,
                          final float screenY) {
        if (mShowPulse) {
            final double period = 2880;
            // t runs from 0 to 1 over each 2880 ms, and the absolute sine makes the ring swell
            // twice per period: at 720 ms t is 0.25, r is 1 and the radius is 20 before scaling,
            // while at 0 or 1440 ms it falls back to 10.
            final double t = (System.currentTimeMillis() % period) / period;
            final double r = Math.sin(Math.toRadians(t * 360));
            final float circleScatter = (float) Math.abs(10 * r);

            // compute the scaling of the circle that makes it have a fixed
            // screen space radius independent of zooming
            final float circleScaleFactor = 1.f / camera.getPxToWorldScale();

            // draw circle around point (in front of the point)
            canvas.drawCircle(screenX, screenY,
                    (10 + circleScatter) * circleScaleFactor, mCirclePaint);
            if (mShowDot) {
                // draw dot at the center of the marker
                canvas.drawCircle(screenX, screenY,
                        (10.f / 6) * circleScaleFactor * scale,
                        mDotPaint);
            }
            // Requests another frame on every draw, so the pulse keeps animating while the overlay
            // is shown.
            invalidate();
        }

        if (mDrawable != null) {

            // draw info icon/bubble
            final float iconScale = scale * 2.f;
            // With an intrinsic width of 40 the half-width is 20, and at scale 1 iconScale is 2,
            // so the icon spans screenX - 50 to screenX + 50; the height is worked out the same
            // way.
            mDrawable.setBounds((int) (screenX - mInfoIconWidthHalf / 2.f
                            - mInfoIconWidthHalf * iconScale),
                            (int) (screenY
                                    - mInfoIconHeightHalf / 2.f
                                    - mInfoIconHeightHalf * iconScale),
                            (int) (mInfoIconWidthHalf / 2.f + screenX
                                    + mInfoIconWidthHalf * iconScale),
                            (int) (mInfoIconHeightHalf / 2.f + screenY
                                    + mInfoIconHeightHalf * iconScale));
            mDrawable.draw(canvas);
        }
    }

    Drawable getDrawable() {
        return mDrawable;
    }
}
