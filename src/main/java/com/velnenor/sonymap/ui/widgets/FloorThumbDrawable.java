/*
 * Draws a filled thumb: a rectangle whose right edge narrows to an arrow tip at the vertical
 * middle, flipped left-to-right when mirrored. The outline path is built lazily in draw() whenever
 * mPathDirty has been set by a bounds change or a corner-style change, so the setters only record
 * state and invalidate. Mirroring never rebuilds the path, because draw() flips the canvas
 * instead. getPadding() gives the wider horizontal padding to whichever side holds the arrow.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Thumb shape with an arrow pointing to the right, optionally mirrored.
 */
public class FloorThumbDrawable extends Drawable {

    private static final float CORNER_RADIUS = 0;

    private static final float HPAD_DP = 5;

    private static final float VPAD_DP = 0;

    private static final float ARROW_WIDTH = 5;

    private final float mDensity;

    private boolean mRoundCorners = true;

    private boolean mMirrored = false;

    /**
     * Set by setRoundCorners and onBoundsChange, and cleared by draw() just before it rebuilds the
     * path from the current bounds.
     */
    private boolean mPathDirty = true;

    private final Path mPath = new Path();

    private final Paint mPaint = new Paint();

    /**
     * Scratch oval reused by setupPath for the corner arcs, so no RectF is allocated while
     * drawing.
     */
    private RectF mTmpRectF = new RectF();

    public FloorThumbDrawable(Resources res) {
        mDensity = res.getDisplayMetrics().density;
        mPaint.setAntiAlias(true);
    }

    public void setRoundCorners(boolean roundCorners) {
        if (roundCorners != mRoundCorners) {
            mRoundCorners = roundCorners;
            mPathDirty = true;
            invalidateSelf();
        }
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * Only the canvas transform in draw() reads this flag, so the path is not marked dirty here;
     * the padding reported by getPadding also switches sides with it.
     */
    public void setMirrored(boolean mirrored) {
        mMirrored = mirrored;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mPathDirty = true;
    }

    /**
     * Traces the outline clockwise from the tip at the middle of the right edge, down to the
     * bottom arrow base, then along the bottom and up the left side (quarter arcs or square
     * corners), then right to the top arrow base, and closes back to the tip. arcTo without
     * forceMoveTo joins each arc to the previous point with a straight line; in the y-down canvas,
     * 90° is the bottom of the oval and 180° its left.
     */
    private void setupPath(Path path, Rect b, boolean roundCorners) {
        path.rewind();

        // Integer midpoint, e.g. top 0 and bottom 41 give 20.
        int cy = (b.top + b.bottom) / 2;
        int r = dp2px(CORNER_RADIUS);
        int arrowWidth = dp2px(ARROW_WIDTH);

        path.moveTo(b.right, cy);
        path.lineTo(b.right - arrowWidth, b.bottom);

        RectF oval = mTmpRectF;
        if (roundCorners) {
            oval.set(b.left, b.bottom - r * 2, b.left + r * 2, b.bottom);
            path.arcTo(oval, 90, 90);
            oval.set(b.left, b.top, b.left + r * 2, b.top + r * 2);
            path.arcTo(oval, 180, 90);
        } else {
            path.lineTo(b.left, b.bottom);
            path.lineTo(b.left, b.top);
        }

        path.lineTo(b.right - arrowWidth, b.top);
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mPathDirty) {
            mPathDirty = false;
            setupPath(mPath, getBounds(), mRoundCorners);
        }

        // Mirroring flips the canvas horizontally around the center of the bounds.
        int count = 0;
        // save/restoreToCount brackets the flip so later drawing on the same canvas is not
        // mirrored.
        if (mMirrored) {
            count = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            Rect b = getBounds();
            // Scaling x by -1 about the centre column swaps the sides, e.g. for bounds 0..100 the
            // pivot is 50 and the tip at x 100 lands at x 0.
            canvas.scale(-1, 1, (b.left + b.right) / 2f, 0);
        }

        canvas.drawPath(mPath, mPaint);

        if (mMirrored) {
            canvas.restoreToCount(count);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Example at density 2: hPad is 10 and hPadExtra is 10 - 5 = 5, so the arrow side gets 15
        // px and the flat side 10 px; vPad is 0.
        int hPad = dp2px(HPAD_DP);
        int vPad = dp2px(VPAD_DP);
        int hPadExtra = Math.max(0, hPad - dp2px(HPAD_DP) / 2);

        if (mMirrored) {
            padding.set(dp2px(HPAD_DP) + hPadExtra, vPad, hPad, vPad);
        } else {
            padding.set(hPad, vPad, dp2px(HPAD_DP) + hPadExtra, vPad);
        }
        return true;
    }

    /**
     * Truncates toward zero, e.g. 5 dp at density 1.5 gives 7 px, not 8.
     */
    private int dp2px(float dp) {
        return (int) (mDensity * dp);
    }
}
