/*
 * Fills a strip of fixed, density-scaled width along the left edge of the bounds, full height,
 * with the my_location_color resource; alpha and color filter are applied to that single Paint.
 */
package com.velnenor.sonymap.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import io.incubation.smartoffice.R;

/**
 * Draws a colored peg along the left edge of its bounds.
 */
public class LeftPegDrawable extends Drawable {
    private static final float MARKER_WIDTH_DP = 8;
    private final Paint mMarkerPaint;
    private final float mMarkerWidth;

    public LeftPegDrawable(Resources res) {
        // Converts dp to pixels, e.g. 8 dp at density 2.0 gives a 16 px wide strip; the width does
        // not follow the bounds.
        mMarkerWidth = MARKER_WIDTH_DP * res.getDisplayMetrics().density;
        mMarkerPaint = new Paint();
        mMarkerPaint.setColor(res.getColor(R.color.my_location_color));
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        canvas.drawRect(b.left, b.top, b.left + mMarkerWidth, b.bottom, mMarkerPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mMarkerPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mMarkerPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported translucent, since only a strip of the bounds is painted.
        return PixelFormat.TRANSLUCENT;
    }
}
