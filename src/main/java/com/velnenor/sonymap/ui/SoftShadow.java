package com.velnenor.sonymap.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Implements a soft, blurry shadow underlay drawn to an {@link android.graphics.Bitmap}.
 */
public abstract class SoftShadow {
    private static final float DEFAULT_SCALE = 0.5f;
    private static final float TOP_WEIGHT = 0.7f; // higher = more alpha on top
    private static final float ALPHA = 0.2f; // higher = darker
    private static final float SATURATE = 1.0f; // higher = more saturated (reds, greens...)
    private static final float DARKEN = 0.0f; // higher = lighter, 0 = pure black

    private Bitmap[] mBuffer;
    private Allocation mTmpIn;
    private Allocation mTmpOut;
    private final Paint mPaint = new Paint();
    private final float mScale;
    private final float mRadius;
    private RenderScript mRenderScript;
    private ScriptIntrinsicBlur mBlurIntrinsic;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public SoftShadow(Context context, float radius) {
        // The shadow is drawn into a scaled-down bitmap, so the blur radius
        // is scaled by the same factor.
        mScale = Math.min(DEFAULT_SCALE, 20.0f / radius);
        // Radius must be positive. The scaled radius is min(0.5 * radius, 20), for example 5 for
        // radius 10 and 20 for radius 80. This stays within the 25 that ScriptIntrinsicBlur
        // accepts.
        mRadius = mScale * radius;
        mRenderScript = createRenderScript(context);
        mBlurIntrinsic = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        mBlurIntrinsic.setRadius(mRadius);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private RenderScript createRenderScript(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return RenderScript.create(ctx, RenderScript.ContextType.NORMAL, 2);
        } else {
            return RenderScript.create(ctx);
        }
    }

    /**
     * The RenderScript context is not recreated, so update() must not be called after this.
     */
    public void release() {
        mRenderScript.destroy();
        mRenderScript = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void update(int width, int height) {
        // First allocate the bitmap, once. Any subsequent calls to update()
        // with the same dimensions will reuse the bitmaps.
        if (mBuffer == null || width != mBuffer[0].getWidth() || height != mBuffer[0].getHeight()) {
            mBuffer = new Bitmap[2];
            // Adds a margin of mRadius on each side so the blur has room to spread. Width 100 at
            // scale 0.5 with mRadius 5 gives 60.
            int sw = (int) ((width * mScale) + mRadius * 2);
            int sh = (int) ((height * mScale) + mRadius * 2);
            // Bitmap.createBitmap rejects zero sizes, so each dimension is at least 1.
            sw = Math.max(1, sw);
            sh = Math.max(1, sh);
            // We need to allocate an extra buffer.
            mBuffer[0] = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            mBuffer[1] = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            // The blur reads from mBuffer[1] and writes into an allocation backed by mBuffer[0].
            // mBuffer[0] is the bitmap that draw() shows.
            mTmpIn = Allocation.createFromBitmap(mRenderScript, mBuffer[1]);
            mTmpOut = Allocation.createFromBitmap(mRenderScript, mBuffer[0]);
        } else {
            // Reused buffers are cleared to transparent so earlier shapes don't build up.
            mBuffer[0].eraseColor(0);
            mBuffer[1].eraseColor(0);
        }
        // Draw a scaled (smaller) version of the shadow. Note that we need an
        // offset to compensate the margins on the bitmap after we draw it to
        // screen.
        Canvas canvas = new Canvas(mBuffer[0]);
        // The translate comes before the scale, so the offset is in buffer pixels and matches the
        // margin.
        canvas.translate(mRadius, mRadius);
        canvas.scale(mScale, mScale);
        onDraw(canvas);

        // Saturation of the source.
        ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(SATURATE);

        // Darken it too.
        ColorMatrix darken = new ColorMatrix();
        // RGB is multiplied by 0, giving black, and alpha by 0.2. With SATURATE at 1.0 the
        // saturation matrix has no effect.
        darken.setScale(DARKEN, DARKEN, DARKEN, ALPHA);

        // Combine our matrices and set it as a filter.
        ColorMatrix combo = new ColorMatrix();
        combo.setConcat(darken, sat);
        mPaint.setColorFilter(new ColorMatrixColorFilter(combo));

        // mTmpIn is backed by mBuffer[1]. We want the bitmap to be darkened
        // before any blur.
        Canvas tmpCanvas = new Canvas(mBuffer[1]);
        tmpCanvas.drawBitmap(mBuffer[0], 0, 0, mPaint);
        // mPaint is reused across calls, so the filter is cleared after the darkening pass.
        mPaint.setColorFilter(null);

        // The bitmap pixels have to be copied into the allocation before the blur can read them.
        // copyTo() below brings the result back.
        mTmpIn.copyFrom(mBuffer[1]);
        mBlurIntrinsic.setInput(mTmpIn);
        mBlurIntrinsic.forEach(mTmpOut);
        mTmpOut.copyTo(mBuffer[0]);
    }

    /**
     * Override in subclass to draw the shape of the soft shadow. This will be
     * drawn to a scaled-down bitmap, which will later be darkened and blurred.
     */
    public abstract void onDraw(Canvas c);

    /**
     * Draws the shadow to the specified canvas at the given position, shifted
     * up by a part of the blur radius.
     */
    public void draw(Canvas canvas, int left, int top, Paint paint) {
        // update() must have run first, or mBuffer is null.
        int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(left, top);
        // Undoes the downscale so the buffer is drawn at screen size.
        canvas.scale(1.0f / mScale, 1.0f / mScale);
        // The horizontal margin is fully removed, but only 70% of the vertical one. For radius 10
        // the shadow therefore lands 0.3 * 10 = 3 px lower than the shape.
        canvas.drawBitmap(mBuffer[0], -mRadius, -mRadius * TOP_WEIGHT, paint);
        canvas.restoreToCount(save);
    }
}
