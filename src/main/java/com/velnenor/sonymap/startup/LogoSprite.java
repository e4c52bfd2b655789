/*
 * Shows its drawable with a delayed pop-in. After 450 ms the alpha fades from 0 to 255 over 250
 * ms, while a spring interpolator scales it from 0.2 up to full size around the drawable's center.
 * Skipping jumps to full alpha and scale, reset hides it, and drawing is limited horizontally to
 * the drawable's left and right bounds.
 */
package com.velnenor.sonymap.startup;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

public class LogoSprite extends EnterSprite<LogoSprite> implements AnimationTrigger.Listener {

    private static final int ID_FADE_IN = 0;
    private static final int ID_SCALE = 1;

    private float mScale;

    private float mPivotX;
    private float mPivotY;

    private final Matrix mMatrix = new Matrix();

    @Override
    public void onCreate(final StripView view) {
        super.onCreate(view);

        final Rect bounds = mDrawable.getBounds();
        // The center pivot is computed once from the drawable bounds present after super.onCreate,
        // so scaling keeps the logo centered.
        mPivotX = bounds.left + bounds.width() * 0.5f;
        mPivotY = bounds.top + bounds.height() * 0.5f;
        setVisible(false);

        setClipBounds(bounds.left, bounds.right);
    }

    @Override
    public void onRunAnimation() {
        setVisible(true);
        mDrawable.setAlpha(0);
        mScale = 0.3f;

        final ValueAnimator fadeAnim = animate(ID_FADE_IN, 0.f, 255.f);
        fadeAnim.setStartDelay(450L);
        fadeAnim.setDuration(250L);
        fadeAnim.start();

        final ValueAnimator scaleAnim = animate(ID_SCALE, 0.2f, 1.f);
        scaleAnim.setInterpolator(new SpringInterpolator(5.f, 3.5f));
        scaleAnim.setStartDelay(450L);
        scaleAnim.setDuration(500L);
        scaleAnim.start();
    }

    @Override
    public void onSkipAnimation() {
        setVisible(true);
        cancelAllAnimations();
        onAnimationUpdate(ID_FADE_IN, 255.f);
        onAnimationUpdate(ID_SCALE, 1.f);
    }

    @Override
    public void onReset() {
        setVisible(false);
    }

    @Override
    protected void onAnimationUpdate(final int id, final float value) {
        switch (id) {
            case ID_FADE_IN:
                mDrawable.setAlpha((int) value);
                break;
            case ID_SCALE:
                mScale = value;
                break;
            default:
                break;
        }
        invalidate();
    }

    @Override
    public void draw(final Canvas canvas) {
        // Only the matrix is saved, so restoring undoes the scale without touching any clip.
        int sc = canvas.save(Canvas.MATRIX_SAVE_FLAG);

        // Scaling about the pivot keeps the center fixed; at scale 0.2 a logo 100 px wide is drawn
        // 20 px wide.
        mMatrix.setScale(mScale, mScale, mPivotX, mPivotY);
        canvas.concat(mMatrix);
        super.draw(canvas);

        canvas.restoreToCount(sc);
    }

}
