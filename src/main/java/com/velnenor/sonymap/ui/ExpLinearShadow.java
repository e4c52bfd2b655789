/*
 * Paints a vertical shadow gradient over its whole bounds: draw builds a LinearGradient shader
 * from sampled alpha values and fills the bounds rectangle with it. onBoundsChange marks the
 * shader dirty so the gradient is rebuilt against the new bounds on the next draw, while alpha and
 * color filter go straight onto the shared Paint.
 */
package com.velnenor.sonymap.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * A {@link Drawable} that fades from fully transparent to translucent black.
 */
public class ExpLinearShadow extends Drawable {
    /**
     * Peak alpha, out of 255, reached at the dark end of the gradient.
     */
    public static final int ALPHA = 24;

    public static final int GRADIENT_DIRECTION_TOP_TO_BOTTOM = 1;
    public static final int GRADIENT_DIRECTION_BOTTOM_TO_TOP = 2;

    /**
     * Number of color stops; more stops follow the accelerating curve more closely.
     */
    private static final int SAMPLES = 16;
    private final int mGradientDirection;

    private boolean mShaderDirty;
    private final Paint mPaint = new Paint();

    public ExpLinearShadow(int gradientDirection) {
        this.mGradientDirection = gradientDirection;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mShaderDirty = true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mShaderDirty) {
            mPaint.setShader(createShader(getBounds()));
        }
        canvas.drawRect(getBounds(), mPaint);
    }

    private Shader createShader(Rect bounds) {
        int colors[] = new int[SAMPLES];
        Interpolator interpolator = new AccelerateInterpolator();
        // Stops are spaced evenly (null positions) and each alpha follows an accelerating curve,
        // so the shade stays light over most of the length and deepens near the end. With
        // AccelerateInterpolator's default x squared, stop 0 gets alpha 0, stop 7 gets 24 *
        // (7/15)^2 ≈ 5.2, truncated to 5, and stop 15 gets 24.
        for (int i = 0; i < SAMPLES; i++) {
            float progress = i / (SAMPLES - 1.0f);
            int a = (int) (ALPHA * interpolator.getInterpolation(progress));
            colors[i] = Color.argb(a, 0, 0, 0);
        }

        LinearGradient linearGradient;
        // Any direction other than bottom-to-top, unknown values included, runs from transparent
        // at the top to darkest at the bottom.
        if (mGradientDirection == GRADIENT_DIRECTION_BOTTOM_TO_TOP) {
            linearGradient = new LinearGradient(0, bounds.bottom, 0, bounds.top, colors, null, Shader.TileMode.CLAMP);
        } else {
            linearGradient = new LinearGradient(0, bounds.top, 0, bounds.bottom, colors, null, Shader.TileMode.CLAMP);
        }
        return linearGradient;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return mPaint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
