/*
 * Draws a pulsing translucent ring that fills the drawable's bounds, stretching it to an ellipse
 * when the bounds are not square. Each update(t) call, with t running from 0 to 1, rebuilds a
 * radial gradient in unit-circle coordinates, and onBoundsChange keeps a matrix that maps that
 * circle onto the bounds; draw combines the two and paints nothing when no gradient exists.
 */
package com.velnenor.sonymap.ui.overlays;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

class PulseDrawable extends Drawable {

    private final int mColor;
    private final Interpolator mInterpolator = new DecelerateInterpolator();
    private final Paint mPaint = new Paint();
    private final Matrix mGradientMatrix = new Matrix();
    private Shader mGradient;

    public PulseDrawable(int color) {
        // Drops the alpha byte so mColor is fully transparent and each gradient stop can OR in its
        // own alpha.
        mColor = 0xFFFFFF & color;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mGradient != null) {
            mGradient.setLocalMatrix(mGradientMatrix);
            mPaint.setShader(mGradient);
            canvas.drawRect(getBounds(), mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        final float hw = .5f * bounds.width();
        final float hh = .5f * bounds.height();
        // Maps the gradient's unit circle at the origin onto the bounds, e.g. 200x100 bounds give
        // scale (100, 50) and then a shift to the centre (100, 50).
        mGradientMatrix.setScale(hw, hh);
        mGradientMatrix.postTranslate(hw, hh);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void update(float t) {
        // The outer edge reaches 1 by t = 2/3, while the inner edge only starts moving at t = 0.5,
        // so the ring first grows and then thins out. At t = 0.5 with the decelerate curve
        // 1-(1-x)^2, outer = 0.9375 and inner = 0.
        final float outer = mInterpolator.getInterpolation(Math.min(1, 1.5f * t));
        final float inner = mInterpolator.getInterpolation(Math.max(0, 2 * t - 1));
        // One pixel in unit-circle terms, measured on the smaller side.
        final float offset = 1.f / Math.min(getBounds().width(), getBounds().height());

        // Create a gradient if there is room for it.
        if (outer - inner > 2 * offset) {
            // Semi-transparent ring between inner and outer, one pixel wide fade at each edge.
            final float a = .5f * (1 - (float) Math.cos(2 * t * Math.PI));
            // Alpha rises and falls with t: 0 at t = 0 and t = 1, and 160 at t = 0.5.
            final int semiTranparent = (int) (160 * a) << 24 | mColor;
            final int[] colors = { mColor, semiTranparent, semiTranparent, mColor, 0 };
            final float[] stops = { inner, inner + offset, outer - offset, outer, 1 };
            mGradient = new RadialGradient(0, 0, 1, colors, stops, Shader.TileMode.CLAMP);
        } else {
            mGradient = null;
        }

        invalidateSelf();
    }

}
