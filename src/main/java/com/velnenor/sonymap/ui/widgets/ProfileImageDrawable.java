/*
 * Draws a bitmap cut to a circle by filling a circle through a BitmapShader. onBoundsChange builds
 * the shader for the new size from a centre-crop matrix computed by UiUtils.computeCenterCrop.
 * draw() then paints the largest circle that fits in the bounds. With a null photo the drawable
 * stays empty.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.velnenor.sonymap.ui.UiUtils;

/**
 * Circular marker showing a photo.
 *
 * @see com.velnenor.sonymap.ui.widgets.UserBubbleDrawable
 */
public class ProfileImageDrawable extends Drawable {

    private final Bitmap mPhoto;

    private final Paint mImagePaint = new Paint();

    private final Matrix mShaderMatrix = new Matrix();

    private final float mDensity;

    /**
     * photo may be null; then no shader is built and draw() paints nothing.
     */
    public ProfileImageDrawable(Resources r, Bitmap photo) {
        mPhoto = photo;
        mImagePaint.setAntiAlias(true);
        mDensity = r.getDisplayMetrics().density;
    }

    private float strokeWidth() {
        return 2 * mDensity;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mPhoto != null) {
            UiUtils.computeCenterCrop(bounds.width(), bounds.height(), mPhoto, mShaderMatrix);
            // CLAMP repeats the edge pixels wherever the mapped image does not cover the circle.
            BitmapShader shader = new BitmapShader(mPhoto, Shader.TileMode.CLAMP, Shader.TileMode
                    .CLAMP);
            shader.setLocalMatrix(mShaderMatrix);
            mImagePaint.setShader(shader);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();

        int cx = (b.left + b.right) / 2;
        int cy = (b.top + b.bottom) / 2;
        // The radius is half the shorter side, e.g. 80x60 bounds give 30, so the circle fits the
        // height and is centred.
        int r = Math.min(b.height(), b.width()) / 2;

        if (mPhoto != null) {
            canvas.drawCircle(cx, cy, r, mImagePaint);
        }
    }

    /**
     * Alpha and colour filters are rejected with UnsupportedOperationException, so callers must
     * not fade or tint this drawable.
     */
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
