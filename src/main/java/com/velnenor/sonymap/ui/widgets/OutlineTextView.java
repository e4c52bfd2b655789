/*
 * Paints text with an outline by drawing it twice in onDraw: first in the stroke colour with a
 * thick stroke, then in the normal text colours with no stroke on top. The paint is switched to
 * fill-and-stroke once at construction, and the stroke width is a fixed fraction of the text size.
 * The colour swaps inside onDraw go through a flag that suppresses invalidate(), which
 * setTextColor would otherwise trigger, scheduling yet another draw.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * {@link TextView} that will draw the text with a stroke.
 */
public class OutlineTextView extends TextView {

    /**
     * At 40 px text this gives a 12 px stroke width and shadow radius.
     */
    private static final float STROKE_WIDTH_TEXT_SIZE_RATIO = 0.3f;

    /**
     * The default 0 is fully transparent, so the outline pass shows nothing until setStrokeColor
     * is called.
     */
    private int mStrokeColor = 0;

    private boolean mBlockInvalidate = false;

    public OutlineTextView(Context context) {
        super(context);
        init();
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        getPaint().setStrokeJoin(Paint.Join.ROUND);
    }

    public void setStrokeColor(@ColorInt int strokeColor) {
        if (mStrokeColor != strokeColor) {
            mStrokeColor = strokeColor;
            invalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupShadow();
    }

    /**
     * setTextSize(float) delegates to this overload, so the shadow follows every size change.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        setupShadow();
    }

    // Transparent shadow sized like the stroke, reserving room for the outline.
    private void setupShadow() {
        setShadowLayer(getTextSize() * STROKE_WIDTH_TEXT_SIZE_RATIO, 0f, 0f, Color.TRANSPARENT);
    }

    /**
     * Calls are dropped while mBlockInvalidate is set by the colour swaps in onDraw.
     */
    @Override
    public void invalidate() {
        if (!mBlockInvalidate) {
            super.invalidate();
        }
    }

    private void setTextColorNoInvalidate(int color) {
        mBlockInvalidate = true;
        setTextColor(color);
        mBlockInvalidate = false;
    }

    private void setTextColorNoInvalidate(ColorStateList colors) {
        mBlockInvalidate = true;
        setTextColor(colors);
        mBlockInvalidate = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Captured before the swap so the whole colour state list, not just the current colour, is
        // restored for the second pass.
        ColorStateList colors = getTextColors();

        setTextColorNoInvalidate(mStrokeColor);
        getPaint().setStrokeWidth(getTextSize() * STROKE_WIDTH_TEXT_SIZE_RATIO);
        super.onDraw(canvas);

        setTextColorNoInvalidate(colors);
        // Resets the stroke so the second pass draws the glyphs at normal weight over the wider
        // outline.
        getPaint().setStrokeWidth(0);
        super.onDraw(canvas);
    }
}
