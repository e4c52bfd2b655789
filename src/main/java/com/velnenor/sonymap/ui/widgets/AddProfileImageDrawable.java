/*
 * Builds a round "add photo" placeholder: a stroked circle with an icon in its middle, both
 * colored from the theme's window background. The constructor picks the colors and stroke once.
 * onBoundsChange fits the icon into the center of the largest centered square. draw strokes the
 * circle first and then paints the icon on top of it.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;

import com.velnenor.sonymap.ui.UiUtils;

import io.incubation.smartoffice.R;

public class AddProfileImageDrawable extends Drawable {

    /**
     * Gray used for both the circle stroke and the icon tint when isDarkMode returns true;
     * otherwise the circle is white and the icon is left untinted.
     */
    private static final int COLOR_DARK = 0xff606060;
    private static final int COLOR_LIGHT = 0xffffffff;

    private final Drawable mIconDrawable;
    private final Paint mCirclePaint = new Paint();
    private final Rect mCenter = new Rect();
    private final float mDensity;

    public AddProfileImageDrawable(Context context) {
        final Resources r = context.getResources();
        final int windowBackground = UiUtils.getThemeWindowBackgroundColor(context);
        final boolean isDarkMode = isDarkMode(windowBackground);

        mIconDrawable = getTintedIcon(getIcon(context, R.drawable.add_photo), isDarkMode);
        // Must be set before the paint setup below, because strokeWidth() multiplies by it; if
        // read later, the stroke width would be 0.
        mDensity = r.getDisplayMetrics().density;

        mCirclePaint.setColor(isDarkMode ? COLOR_DARK : COLOR_LIGHT);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(strokeWidth());
    }

    private Drawable getIcon(Context context, int res) {
        return AppCompatDrawableManager.get().getDrawable(context, res);
    }

    private boolean isDarkMode(int windowBackground) {
        final float[] hsv = new float[3];
        Color.colorToHSV(windowBackground, hsv);
        // True when the HSV value, a brightness from 0 to 1, exceeds 0.5; for example, a white
        // background gives 1.0 and returns true.
        return hsv[2] > 0.5f;
    }

    private Drawable getTintedIcon(Drawable icon, boolean isDarkMode) {
        if (isDarkMode) {
            // mutate() keeps the tint from reaching other drawables that share this icon's state,
            // and wrap lets the support library apply the tint on older platforms.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, COLOR_DARK);
        }
        return icon;
    }

    private float strokeWidth() {
        // Two density-independent pixels, for example 3px at density 1.5.
        return mDensity * 2f;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int w = bounds.width();
        int h = bounds.height();

        mCenter.set(bounds);

        // Example: 200x100 bounds are inset by 50 on the left and right, leaving a centered
        // 100x100 square.
        if (w > h) {
            mCenter.inset((w - h) / 2, 0);
        } else {
            mCenter.inset(0, (h - w) / 2);
        }

        final Rect rect = new Rect(mCenter);
        // Insetting a quarter on each side gives the icon the middle half of the square, for
        // example 50x50 of 100x100.
        rect.inset(mCenter.width() / 4, mCenter.height() / 4);
        mIconDrawable.setBounds(rect);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        final int x = (b.left + b.right) / 2;
        final int y = (b.top + b.bottom) / 2;

        final int radius = Math.min(b.height(), b.width()) / 2;
        // Pulling the radius in by half the stroke keeps the outer edge of the line inside the
        // bounds.
        canvas.drawCircle(x, y, radius - strokeWidth() * 0.5f, mCirclePaint);
        mIconDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
