/*
 * Draws a circular user bubble from either a photo or generated initials. Both paths end in a
 * BitmapShader on mImagePaint, set in onBoundsChange. A photo is centre-cropped by
 * UiUtils.computeCenterCrop, while initials are rendered into a fresh bitmap the exact size of the
 * bounds, so each bounds change allocates a new bitmap. draw() then fills the largest centred
 * circle with that shader.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.velnenor.sonymap.ui.UiUtils;

/**
 * Generates a simple letter image when a profile has no photo.
 */
public class UserBubbleDrawable extends Drawable {

    private final Paint mImagePaint = new Paint();

    private final Matrix mShaderMatrix = new Matrix();

    private final Rect mTmpRect = new Rect();

    private final float mDensity;

    private final String mInitials;

    private final int mColor;

    private Bitmap mPhoto = null;

    public UserBubbleDrawable(Resources res, @ColorInt int color, @NonNull String initials) {
        mColor = color;
        mInitials = initials;
        mImagePaint.setAntiAlias(true);
        mDensity = res.getDisplayMetrics().density;
    }

    /**
     * Photo mode: the colour and initials go unused, since onBoundsChange generates a bitmap only
     * when mPhoto is null.
     */
    public UserBubbleDrawable(Resources res, Bitmap photo) {
        mPhoto = photo;
        mColor = Color.BLACK;
        mInitials = null;
        mImagePaint.setAntiAlias(true);
        mDensity = res.getDisplayMetrics().density;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        Matrix matrix = mShaderMatrix;

        BitmapShader shader;

        if (mPhoto == null) {
            Bitmap bm = generateBitmap(mInitials, bounds);
            // The generated bitmap already matches the bounds size, so an identity matrix maps it
            // one-to-one.
            matrix.reset();
            shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else {
            UiUtils.computeCenterCrop(bounds.width(), bounds.height(), mPhoto, matrix);
            shader = new BitmapShader(mPhoto, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }

        shader.setLocalMatrix(matrix);
        mImagePaint.setShader(shader);

    }

    private Bitmap generateBitmap(String initials, Rect bounds) {
        // The bounds need a nonzero width and height here, because Bitmap.createBitmap rejects
        // zero sizes.
        Bitmap bm = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config
                .ARGB_8888);

        bm.eraseColor(mColor);

        Canvas c = new Canvas(bm);

        Paint p = new Paint();

        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        p.setFakeBoldText(true);
        // The text is a third of the bubble height, e.g. 96 px bounds give 32 px text.
        p.setTextSize(bounds.height() / 3f);
        p.setTextAlign(Paint.Align.CENTER);
        p.getTextBounds(initials, 0, initials.length(), mTmpRect);
        // The CENTER alignment centres the text horizontally. The baseline sits half the glyph
        // height below the middle, e.g. height 96 and glyph height 24 put it at 60, so the glyphs
        // span about 36 to 60.
        c.drawText(initials, bm.getWidth() / 2f,
                (bm.getHeight() + mTmpRect.height()) / 2f, p);

        return bm;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();

        int cx = (b.left + b.right) / 2;
        int cy = (b.top + b.bottom) / 2;
        // Same circle as ProfileImageDrawable: half the shorter side, about the bounds centre.
        int r = Math.min(b.height(), b.width()) / 2;

        canvas.drawCircle(cx, cy, r, mImagePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
