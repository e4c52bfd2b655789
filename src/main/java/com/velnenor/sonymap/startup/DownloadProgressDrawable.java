/*
 * Draws a 120 dp download indicator in three parts: a white ring that grows clockwise from the top
 * as progress rises, a white check mark drawn in stroke by stroke, and a colour fill swept
 * diagonally across the circle. Each part has a 0 to 1 value that ObjectAnimators drive through
 * its setter. A setter marks its part dirty and invalidates, and draw rebuilds only the dirty
 * parts before painting. onBoundsChange rebuilds the full paths. setProgress moves the ring,
 * finish plays the check and then the fill, and reset cancels every animator and jumps straight to
 * a state.
 */
package com.velnenor.sonymap.startup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import io.incubation.smartoffice.R;

public class DownloadProgressDrawable extends Drawable {

    private static final float SIZE_DP = 120;
    private static final float CIRCLE_STROKE_WIDTH_FRAC = 0.021f;
    private static final float CHECK_STROKE_WIDTH_FRAC = 0.058f;
    private static final float GRADIENT_WIDTH_DP = 2;

    private final float mDensity;
    /**
     * The full ring path is built in onBoundsChange; mCircleSegment holds the part of it drawn for
     * the current mCircle.
     */
    private final Path mCirclePath = new Path();
    private final Path mCircleSegment = new Path();
    private boolean mCircleDirty = true;
    private final Path mCheckPath = new Path();
    private final Path mCheckSegment = new Path();
    private boolean mCheckDirty = true;
    private final RectF mFillRect = new RectF();
    private boolean mFillDirty = true;
    private final Paint mLinePaint;
    private final Paint mFillPaint;
    private final PathMeasure mPathMeasure;
    private final int mMyLocationColor;
    private Animator mCircleAnimator;
    private Animator mCheckAnimator;
    private Animator mFillAnimator;
    /**
     * Animated fractions of each part, with 0 for none and 1 for complete. ObjectAnimator sets
     * them by property name through setCircle, setCheck and setFill.
     */
    private float mCircle;
    private float mCheck;
    private float mFill;

    public DownloadProgressDrawable(final Resources res) {
        mDensity = res.getDisplayMetrics().density;

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);

        mFillPaint = new Paint();
        mPathMeasure = new PathMeasure();
        mMyLocationColor = res.getColor(R.color.startup_button_color);
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounded to the nearest pixel; at density 1.5 this is (int)(180 + 0.5) = 180.
        return (int) (SIZE_DP * mDensity + 0.5f);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (SIZE_DP * mDensity + 0.5f);
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);

        // Half the ring's stroke width. The oval is inset by this amount so that the stroke, which
        // is centred on the path, stays inside the bounds. At density 2 the stroke is 120 * 2 *
        // 0.021 = 5.04 px, giving an inset of 2.52 px.
        final float strokeWidth = 0.5f * SIZE_DP * mDensity * CIRCLE_STROKE_WIDTH_FRAC;

        final RectF circleOval = new RectF(bounds);
        circleOval.inset(strokeWidth, strokeWidth);

        mCirclePath.reset();
        // Two clockwise 180-degree arcs, starting at the top centre, form one continuous contour.
        // A segment covering fraction p of its length therefore covers p of the circle, clockwise
        // from twelve o'clock.
        mCirclePath.moveTo(circleOval.centerX(), circleOval.top);
        mCirclePath.arcTo(circleOval, 270, 180);
        mCirclePath.arcTo(circleOval, 90, 180);

        mFillRect.set(circleOval);

        mCheckPath.reset();
        final float w = circleOval.width();
        final float h = circleOval.height();
        // The check mark is placed in fractions of the oval: it runs from (0.26, 0.51) down-right
        // to (0.40, 0.65), then up-right to (0.72, 0.33).
        mCheckPath.moveTo(circleOval.left + 0.26f * w, circleOval.top + 0.51f * h);
        mCheckPath.rLineTo(0.14f * w, 0.14f * h);
        mCheckPath.rLineTo(0.32f * w, -0.32f * h);
        // The full paths and the fill rectangle have changed, so every drawn part must be rebuilt
        // on the next draw.
        mCircleDirty = true;
        mCheckDirty = true;
        mFillDirty = true;

    }

    private void getPathSegment(final Path path, final Path segment, final float pos) {
        // Measures the path's first contour and treats pos as a fraction of its length; for
        // example, pos 0.25 on a ring 600 px long keeps the first 150 px.
        mPathMeasure.setPath(path, false);
        final float length = mPathMeasure.getLength();
        final float start = 0;
        final float end = pos * length;
        segment.reset();
        mPathMeasure.getSegment(start, end, segment, true);
        // Append a zero-length line at the end of the segment
        segment.rLineTo(0, 0);
    }

    public void setProgress(final float progress) {
        if (mCircleAnimator != null) {
            mCircleAnimator.cancel();
        }
        // With a single value the animation starts from the current getCircle(), so repeated calls
        // continue from wherever the ring is. Cancelling first stops an older animation from
        // overwriting the new target.
        mCircleAnimator = ObjectAnimator.ofFloat(this, "circle", progress);
        mCircleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mCircleAnimator.setDuration(350);
        mCircleAnimator.start();
    }

    public void finish() {
        // The check waits 350 ms, the length of a setProgress animation, and ends at 750 ms. The
        // fill starts at 850 ms and ends at 1150 ms. Nothing is cancelled here; reset stops these
        // animators.
        mCheckAnimator = ObjectAnimator.ofFloat(this, "check", 0, 1);
        mCheckAnimator.setInterpolator(new DecelerateInterpolator());
        mCheckAnimator.setDuration(400);
        mCheckAnimator.setStartDelay(350);
        mCheckAnimator.start();

        mFillAnimator = ObjectAnimator.ofFloat(this, "fill", 0, 1);
        mFillAnimator.setInterpolator(new DecelerateInterpolator());
        mFillAnimator.setDuration(300);
        mFillAnimator.setStartDelay(850);
        mFillAnimator.start();

    }

    public void reset(final float progress, final boolean inside) {
        if (mCircleAnimator != null) {
            mCircleAnimator.cancel();
        }
        if (mCheckAnimator != null) {
            mCheckAnimator.cancel();
        }
        if (mFillAnimator != null) {
            mFillAnimator.cancel();
        }

        // Values are set directly with no animation: inside true shows the check and fill
        // complete, and false hides both.
        setCircle(progress);
        setCheck(inside ? 1 : 0);
        setFill(inside ? 1 : 0);
    }

    public float getCircle() {
        return mCircle;
    }

    public void setCircle(final float value) {
        // Equal values skip the dirty flag and invalidation, so repeated animator frames with the
        // same value cause no redraw.
        if (mCircle != value) {
            mCircle = value;
            mCircleDirty = true;
            invalidateSelf();
        }
    }

    public void setCheck(final float value) {
        if (mCheck != value) {
            mCheck = value;
            mCheckDirty = true;
            invalidateSelf();
        }
    }

    public void setFill(final float value) {
        if (mFill != value) {
            mFill = value;
            mFillDirty = true;
            invalidateSelf();
        }
    }

    private Shader getFillShader(final float interpolation) {
        final Rect r = getBounds();
        final float gradientWidth = GRADIENT_WIDTH_DP * mDensity;
        final int[] colors = new int[] {
                0, mMyLocationColor
                };
        final float[] pos = new float[] {
                0, 1
        };
        // Colour 0 (transparent) sits at the start point and the fill colour at the end point,
        // offset by (-gradientWidth, +gradientWidth). With CLAMP, everything up-right of this
        // narrow band stays transparent and everything down-left is coloured. The start point is
        // lerped between (left, bottom) and (right + gradientWidth, top - gradientWidth), so the
        // coloured area sweeps diagonally across the oval as interpolation rises.
        final float startX = StartupUtil.lerp(r.left, r.right + gradientWidth, interpolation);
        final float startY = StartupUtil.lerp(r.bottom, r.top - gradientWidth, interpolation);
        final float endX = startX - gradientWidth;
        final float endY = startY + gradientWidth;
        return new LinearGradient(startX, startY, endX, endY, colors, pos, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(final Canvas canvas) {
        if (mCheckDirty) {
            getPathSegment(mCheckPath, mCheckSegment, mCheck);
            mCheckDirty = false;
        }
        if (mCircleDirty) {
            getPathSegment(mCirclePath, mCircleSegment, mCircle);
            mCircleDirty = false;
        }
        if (mFillDirty) {
            mFillPaint.setShader(getFillShader(mFill));
            mFillDirty = false;
        }

        // The fill is drawn first so that the ring and the check stroke over it.
        canvas.drawOval(mFillRect, mFillPaint);

        // One paint serves both strokes, so the width is set before each drawPath. At density 2
        // the ring is 5.04 px wide and the check 13.92 px.
        mLinePaint.setStrokeWidth(mDensity * SIZE_DP * CIRCLE_STROKE_WIDTH_FRAC);
        canvas.drawPath(mCircleSegment, mLinePaint);

        mLinePaint.setStrokeWidth(mDensity * SIZE_DP * CHECK_STROKE_WIDTH_FRAC);
        canvas.drawPath(mCheckSegment, mLinePaint);
    }

    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

}
