/*
 * Shows any drawable as a circular image that covers its bounds. On each bounds change the source
 * becomes a bitmap, and computeScale builds a cover-and-center matrix for it. The bitmap and
 * matrix are installed on the paint as a clamped BitmapShader. draw then fills a circle with that
 * paint, so the picture appears cut to the circle.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BuildingImageDrawable extends Drawable {
    private final Drawable mDrawable;
    private final Paint mImagePaint = new Paint();
    private final Matrix mShaderMatrix = new Matrix();

    public BuildingImageDrawable(Resources res, Drawable drawable) {
        mDrawable = drawable;
        mImagePaint.setAntiAlias(true);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Non-bitmap drawables are rendered at the bounds size, so their scale comes out as 1;
        // bitmap drawables keep their own pixels and are scaled by the matrix.
        final Bitmap bitmap = bitmapFromDrawable(bounds.width(), bounds.height());
        computeScale(bounds.width(), bounds.height(), bitmap, mShaderMatrix);
        final BitmapShader s = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        s.setLocalMatrix(mShaderMatrix);
        mImagePaint.setShader(s);
    }

    private Bitmap bitmapFromDrawable(int width, int height) {
        Bitmap bitmap;
        if (mDrawable instanceof BitmapDrawable) {
            bitmap =  ((BitmapDrawable) mDrawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(bitmap);
            // This replaces whatever bounds the wrapped drawable had before.
            mDrawable.setBounds(0, 0, width, height);
            mDrawable.draw(c);
        }
        return bitmap;
    }

    /**
     * Scales the source bitmap to cover the destination, centered.
     * @param dw dest width
     * @param dh dest height
     * @param src source bitmap to scale
     * @param m result matrix
     */
    public static void computeScale(int dw, int dh, Bitmap src, Matrix m) {
        // Example: a 100x100 destination with a 200x100 source gives sx 0.5 and sy 1.0, so scale
        // is 1.0. The else branch then shifts x by (0.5-1.0)*200/2 = -50, centering the 200px-wide
        // image.
        final float sx = dw * 1.0f / src.getWidth();
        final float sy = dh * 1.0f / src.getHeight();

        // The larger factor makes both scaled sides at least as big as the destination, so the
        // excess on one axis is cropped evenly.
        final float scale = Math.max(sx, sy);

        m.setScale(scale, scale);

        if (sx > sy) {
            m.postTranslate(0, (sy - sx) * src.getHeight() / 2.0f);
        } else {
            m.postTranslate((sx - sy) * src.getWidth() / 2.0f, 0);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        final int x = (b.left + b.right) / 2;
        final int y = (b.top + b.bottom) / 2;

        final int radius = Math.min(b.height(), b.width()) / 2;
        // The shader supplies the pixels; the circle only decides which of them get painted.
        canvas.drawCircle(x, y, radius, mImagePaint);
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
