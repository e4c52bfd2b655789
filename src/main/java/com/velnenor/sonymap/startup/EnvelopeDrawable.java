package com.velnenor.sonymap.startup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * draws the envelope used in the {@link LetterSprite}
 */
public class EnvelopeDrawable extends Drawable {

    /**
     * Virtual drawing space is 100 by 110 units with y growing upwards; x() and y() map it onto
     * the bounds.
     */
    private static final int VWIDTH = 100;
    private static final int VHEIGHT = 110;
    private static final int SHADOW = 0x40000000;

    private float mClosed = 0.f;
    private final Path mFront = new Path();
    private final Path mBack = new Path();
    private final Path mFlap = new Path();
    private final Path mShadow = new Path();
    private final Paint mFrontPaint = new Paint();
    private final Paint mBackPaint = new Paint();
    private final Paint mFlapPaint = new Paint();
    private final Paint mShadowPaint = new Paint();
    private final float[] mHsv = new float[3];
    private boolean mPathsDirty = true;

    public EnvelopeDrawable(final float closed) {
        mClosed = closed;

        mFrontPaint.setAntiAlias(true);
        mBackPaint.setAntiAlias(true);
        mFlapPaint.setAntiAlias(true);
        mShadowPaint.setAntiAlias(true);
    }

    public EnvelopeDrawable() {
        this(0.f);
    }

    @Override
    public int getIntrinsicWidth() {
        return VWIDTH;
    }

    @Override
    public int getIntrinsicHeight() {
        return VHEIGHT;
    }

    /**
     * Sets the openness of the envelope.
     * <p>
     *     If you pass 0 the envelope is completely open, if 1 completely closed.
     * </p>
     * @param closed  The closedness of the envelope between 0 (open) and 1 (closed)
     */
    public void setClosed(final float closed) {
        // The value is not clamped, and the paths are only rebuilt on the next draw call.
        this.mClosed = closed;
        mPathsDirty = true;
    }

    /**
     * Draws only the back part (everything that has to be drawn behind the letter).
     */
    public void drawBack(final Canvas canvas) {
        updatePaths();
        // While less than half closed the flap points up and must sit behind the letter; from 0.5
        // on, drawFront draws it instead.
        if (mClosed < 0.5f) {
            canvas.drawPath(mFlap, mFlapPaint);
        }
        canvas.drawPath(mBack, mBackPaint);
    }

    /**
     * Draw the front part of the envelope
     */
    public void drawFront(final Canvas canvas) {
        updatePaths();
        canvas.drawPath(mFront, mFrontPaint);
        if (mClosed >= 0.5f) {
            canvas.drawPath(mShadow, mShadowPaint);
            canvas.drawPath(mFlap, mFlapPaint);
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        drawBack(canvas);
        drawFront(canvas);
    }

    @Override
    public void setAlpha(final int alpha) {
        // no-op
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        // no-op
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * returns the envelope color for the given light, between -1 (dark) and 1 (bright).
     */
    private int getColor(float light) {
        mHsv[0] = 44.f; // hue
        // Sine easing keeps -1, 0 and 1 fixed but flattens near the ends. Darker light mainly
        // lowers value, brighter light mainly lowers saturation.
        light = (float) Math.sin(light * 0.5 * Math.PI);
        if (light < 0) {
            mHsv[1] = 0.98f - light * 0.02f; // saturation
            mHsv[2] = 0.95f + light * 0.5f; // value
        } else {
            mHsv[1] = 0.98f - light * 0.5f; // saturation
            mHsv[2] = 0.95f + light * 0.02f; // value
        }
        return Color.HSVToColor(mHsv);
    }

    private void updatePaths() {
        // Paths hold absolute pixel coordinates derived from both the bounds and mClosed, so
        // either change sets the dirty flag.
        if (mPathsDirty) {
            setupFront(mFront, mFrontPaint);
            setupFlap(mFlap, mFlapPaint);
            setupShadow(mShadow, mShadowPaint);
            setupBack(mBack, mBackPaint);
            mPathsDirty = false;
        }
    }

    /**
     * converts the x-coordinate to an absolute x-coordinate of the drawable
     */
    private int x(final float x) {
        final Rect bounds = getBounds();
        // Keeps a 1 px inset on each side, with rounding. With bounds left 0 and width 102, x(50)
        // = 1 + 50 = 51.
        return bounds.left + 1 + (int) ((bounds.width() - 2) * x / VWIDTH + 0.5f);
    }

    /**
     * converts the y-coordinate to an absolute y-coordinate of the drawable
     */
    private int y(final float y) {
        final Rect bounds = getBounds();
        // Flips the axis so virtual y 0 is the bottom edge. With top 0 and height 112, y(0) = 111
        // and y(110) = 1.
        return bounds.top + 1 + (int) ((bounds.height() - 2) * (VHEIGHT - y) / VHEIGHT + 0.5f);
    }

    private void setupFront(final Path path, final Paint paint) {
        path.reset();
        path.moveTo(x(0f), y(65f));
        path.lineTo(x(50f), y(40f));
        path.lineTo(x(100f), y(65f));
        path.lineTo(x(100f), y(10f));
        path.quadTo(x(100f), y(0f), x(90f), y(0f));
        path.lineTo(x(10f), y(0f));
        path.quadTo(x(0f), y(0f), x(0f), y(10f));
        path.close();
        paint.setColor(getColor(0f));
    }

    private void setupFlap(final Path path, final Paint paint) {
        // from 0 (open) to 1 (closed) the tip of the flap travels from y 105 to 25
        final float flapY = 1f - mClosed * 2f;

        path.reset();
        path.moveTo(x(0f), y(65f));
        path.lineTo(x(50f), y(65f + 40f * flapY));
        path.lineTo(x(100f), y(65f));
        path.close();

        // Open (flapY 1) gives getColor(-0.5), the back colour. Closed (flapY -1) gives
        // getColor(0), the front colour. Near flapY 0 the colour jumps from darkest to brightest.
        if (flapY > 0) {
            paint.setColor(getColor(0.5f * flapY - 1f));
        } else {
            paint.setColor(getColor(1f + flapY));
        }
    }

    private void setupShadow(final Path path, final Paint paint) {
        // Animate with the flap
        final float flapY = 1f - mClosed * 2f;

        path.reset();

        // The shadow exists only once the flap has folded down, matching the mClosed >= 0.5 check
        // in drawFront. Its tip reaches 5 units further than the flap (20 against 25 when closed).
        if (!(flapY > 0)) {
            path.moveTo(x(0f), y(65f));
            path.lineTo(x(50f), y(65f + 45f * flapY));
            path.lineTo(x(100f), y(65f));
            path.close();
        }

        paint.setColor(SHADOW);
    }

    private void setupBack(final Path path, final Paint paint) {
        path.reset();
        path.moveTo(x(0f), y(65f));
        path.lineTo(x(50f), y(40f));
        path.lineTo(x(100f), y(65f));
        path.close();
        paint.setColor(getColor(-0.5f));
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        // Absolute coordinates go stale on resize, so the paths are rebuilt lazily.
        mPathsDirty = true;
    }
}
