/*
 * Combines an icon loaded through AppCompatDrawableManager with a numeric badge. The icon is drawn
 * inset by a fixed margin on every side, and a private BadgeDrawable paints a coloured circle
 * holding the count in the bottom-right corner of the full bounds. The intrinsic size is the icon
 * plus both margins. Bounds changes are split between the two children, and draw() paints the icon
 * first so the badge overlaps it.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatDrawableManager;

/**
 * Shows a drawable inset with a badge on the bottom right corner.
 */
public class ImageBadgeDrawable extends Drawable {

    private static final float INSET_DP = 8;

    private final Drawable mIcon;

    private final int mInsetPx;

    private final Drawable mBadge;

    /**
     * badgeColorResId is a colour resource resolved once here; the count stays fixed for the life
     * of the drawable.
     */
    public ImageBadgeDrawable(Context context, @DrawableRes int iconResId, int badgeCount,
                              @ColorRes int badgeColorResId) {
        Resources res = context.getResources();
        mIcon = AppCompatDrawableManager.get().getDrawable(context, iconResId);

        // Rounds dp to the nearest pixel, e.g. density 1.5 gives 8 * 1.5 + 0.5 = 12.5, truncated
        // to 12; density 2 gives 16.
        mInsetPx = (int) (INSET_DP * res.getDisplayMetrics().density + 0.5f);
        mBadge = new BadgeDrawable(res, badgeCount, res.getColor(badgeColorResId));
    }

    @Override
    public int getIntrinsicWidth() {
        // With a 24 px icon and a 16 px inset this reports 56 px.
        return mIcon.getIntrinsicWidth() + mInsetPx * 2;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIcon.getIntrinsicHeight() + mInsetPx * 2;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Shrinks the rect in place to give the icon its inset bounds, then grows it back so the
        // badge gets the full area. setBounds copies the values, so the icon keeps no reference to
        // this rect.
        bounds.inset(mInsetPx, mInsetPx);
        mIcon.setBounds(bounds);
        bounds.inset(-mInsetPx, -mInsetPx);
        mBadge.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        mIcon.draw(canvas);
        mBadge.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Places its circle from the bottom-right corner of its bounds. The radius and padding are
     * fixed in dp and do not scale with the bounds.
     */
    private static class BadgeDrawable extends Drawable {

        private static final float BADGE_RADIUS_DP = 8;

        private static final float BADGE_PADDING_DP = 2;

        private static final float BADGE_TEXT_SIZE_DP = 10;

        private static final int BADGE_TEXT_COLOR = 0xFFFFFFFF;

        private final float mDensity;

        private final Paint mCirclePaint = new Paint();

        private final Paint mTextPaint = new Paint();

        private final int mBadgeCount;

        private final Rect mTextBounds = new Rect();

        public BadgeDrawable(Resources res, int badgeCount, int badgeColor) {
            mDensity = res.getDisplayMetrics().density;

            mCirclePaint.setColor(badgeColor);
            mCirclePaint.setAntiAlias(true);

            mTextPaint.setColor(BADGE_TEXT_COLOR);
            mTextPaint.setTextSize(BADGE_TEXT_SIZE_DP * mDensity);
            mTextPaint.setAntiAlias(true);

            mBadgeCount = badgeCount;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();

            float pad = BADGE_PADDING_DP * mDensity;
            float r = BADGE_RADIUS_DP * mDensity;

            // The centre sits pad + r in from the right and bottom edges; at density 2 that is 4 +
            // 16 = 20 px.
            final float cx = bounds.right - pad - r;
            final float cy = bounds.bottom - pad - r;

            canvas.drawCircle(cx, cy, r, mCirclePaint);

            String count = String.valueOf(mBadgeCount);
            // These bounds are measured from the text origin on the baseline, so top is negative
            // for digits.
            mTextPaint.getTextBounds(count, 0, count.length(), mTextBounds);

            // Offsets from the origin to the visual middle of the glyphs. Subtracting them from
            // the circle centre centres the text, e.g. a bounds top of -14 with height 14 puts the
            // baseline 7 px below cy.
            float textMiddleX = mTextBounds.left + mTextBounds.width() / 2f;
            float textMiddleY = mTextBounds.top + mTextBounds.height() / 2f;

            canvas.drawText(count, cx - textMiddleX, cy - textMiddleY, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
