/*
 * Draws three filled dots of one color stacked vertically. Its intrinsic width and height match
 * exactly the column the dots fill.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import io.incubation.smartoffice.R;

public class DotMenuDrawable extends Drawable {
    private static final float SPACING = 2.0f;
    private final int mRadius;
    private final int mSpacing;
    private final Paint mPaint = new Paint();

    public DotMenuDrawable(Resources r, int color) {
        mRadius = r.getDimensionPixelSize(R.dimen.context_menu_dot_radius);
        // Gives a 2dp gap between dots, truncated to whole pixels, for example 3 at density 1.5.
        mSpacing = (int) (SPACING * r.getDisplayMetrics().density);

        mPaint.setColor(color);
        mPaint.setAntiAlias(true);
    }

    @Override
    public int getIntrinsicWidth() {
        return 2 * mRadius;
    }

    @Override
    public int getIntrinsicHeight() {
        // Example: radius 4 and spacing 4 give 3*8+2*4 = 32px.
        return 3 * 2 * mRadius + 2 * mSpacing;
    }

    @Override
    public void draw(Canvas canvas) {
        // Centers are measured from the canvas origin; with radius 4 and spacing 4 they fall at y
        // = 4, 16 and 28.
        int x = mRadius, y = mRadius;
        canvas.drawCircle(x, y, mRadius, mPaint);
        y += 2 * mRadius + mSpacing;
        canvas.drawCircle(x, y, mRadius, mPaint);
        y += 2 * mRadius + mSpacing;
        canvas.drawCircle(x, y, mRadius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
