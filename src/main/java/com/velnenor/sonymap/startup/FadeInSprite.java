/*
 * Keeps its drawable hidden until triggered, then fades its alpha from 0 to 255, using the
 * inherited mDuration and mStartDelay for timing. Skipping shows it fully opaque at once, and
 * reset hides it again.
 */
package com.velnenor.sonymap.startup;

import android.animation.ValueAnimator;
import android.graphics.Canvas;

public class FadeInSprite extends EnterSprite<FadeInSprite> implements AnimationTrigger.Listener {

    private static final int ID_FADE_IN = 1;

    public FadeInSprite() {
        setVisible(false);
    }

    @Override
    public void onCreate(final StripView view) {
        super.onCreate(view);
    }

    @Override
    public void onRunAnimation() {
        setVisible(true);
        // Alpha is set to zero before the start delay elapses, so the drawable does not flash at
        // its previous opacity while waiting.
        mDrawable.setAlpha(0);

        ValueAnimator animator = animate(ID_FADE_IN, 0, 255.f);
        animator.setDuration(mDuration);
        animator.setStartDelay(mStartDelay);
        animator.start();
    }

    @Override
    public void onSkipAnimation() {
        cancelAllAnimations();
        setVisible(true);
        onAnimationUpdate(ID_FADE_IN, 255.f);
    }

    @Override
    public void onReset() {
        setVisible(false);
    }

    @Override
    protected void onAnimationUpdate(final int id, final float value) {
        mDrawable.setAlpha((int) value);
        invalidate();
    }

    @Override
    public void draw(final Canvas canvas) {
        mDrawable.draw(canvas);
    }
}
