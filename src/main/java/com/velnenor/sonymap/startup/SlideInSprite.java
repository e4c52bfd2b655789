/*
 * Slides a drawable horizontally into its page with a spring interpolator, from just past the left
 * or right edge of the page. onCreate computes the starting offset from the page position and
 * drawable bounds, the run, skip and reset callbacks set the offset and visibility, and draw
 * applies the offset as an x translation.
 */
package com.velnenor.sonymap.startup;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;

public class SlideInSprite extends EnterSprite<SlideInSprite> implements AnimationTrigger.Listener {

    private float mTranslationX;
    private int mTranslationMax;

    private boolean mFromLeft;

    private static final int ID_SLIDE_IN = 1;


    public SlideInSprite() {
        // Start hidden.
        setVisible(false);
    }

    /**
     * Must be called before onCreate, which reads the flag to pick the side; returns this for
     * chaining.
     */
    public SlideInSprite fromLeft() {
        mFromLeft = true;
        return this;
    }

    @Override
    public void onCreate(StripView host) {
        super.onCreate(host);

        Rect bounds = mDrawable.getBounds();
        int centerX = host.posToPx(host.pageToPos(mPage));
        if (mFromLeft) {
            // From the left, the offset places the drawable's right edge on the page's left edge;
            // otherwise its left edge sits on the page's right edge.
            mTranslationMax = centerX - host.getWidth() / 2 - bounds.right;
        } else {
            mTranslationMax = centerX + host.getWidth() / 2 - bounds.left;
        }
    }

    @Override
    public void onRunAnimation() {
        setVisible(true);
        // Applies the start offset at once, so the sprite is off the page during the start delay
        // rather than at rest.
        onAnimationUpdate(ID_SLIDE_IN, mTranslationMax);
        ValueAnimator moveIn = animate(ID_SLIDE_IN, mTranslationMax, 0.0f);
        moveIn.setInterpolator(new SpringInterpolator());
        moveIn.setDuration(mDuration);
        moveIn.setStartDelay(mStartDelay);
        moveIn.start();
    }

    @Override
    public void onSkipAnimation() {
        cancelAllAnimations();
        setVisible(true);
        onAnimationUpdate(ID_SLIDE_IN, 0.0f);
    }

    @Override
    public void onReset() {
        setVisible(false);
    }

    @Override
    protected void onAnimationUpdate(int id, float progress) {
        // The single animation's value is the x offset itself, in pixels, going from
        // mTranslationMax to 0.
        mTranslationX = progress;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(mTranslationX, 0.0f);
        mDrawable.draw(canvas);
        canvas.restoreToCount(save);
    }
}
