/*
 * Fades a full-opacity background out to transparent over 350 ms when triggered, then hides it.
 * Skipping jumps straight to hidden and transparent, and reset makes it visible and opaque again.
 */
package com.velnenor.sonymap.startup;

import android.animation.Animator;

public class FadeBackgroundSprite extends EnterSprite<FadeBackgroundSprite>
        implements AnimationTrigger.Listener {

    private static final int ID_ALPHA = 1;

    @Override
    public void onCreate(final StripView view) {
        super.onCreate(view);
        // Starts visible at alpha 255, so the background covers what lies behind it before the
        // fade runs.
        onReset();
    }

    @Override
    public void onRunAnimation() {
        Animator anim = animate(ID_ALPHA, 255.f, 0.f);
        anim.setDuration(350L);
        anim.start();
    }

    @Override
    public void onSkipAnimation() {
        cancelAllAnimations();
        setVisible(false);
        onAnimationUpdate(ID_ALPHA, 0.f);
    }

    @Override
    public void onReset() {
        setVisible(true);
        onAnimationUpdate(ID_ALPHA, 255.f);
    }

    @Override
    public void onAnimationUpdate(final int id, final float value) {
        mDrawable.setAlpha((int) value);
        invalidate();
    }

    @Override
    public void onAnimationEnd(final int id) {
        // Full alpha is restored once the sprite is hidden, so the next time it is shown it starts
        // opaque.
        mDrawable.setAlpha(255);
        setVisible(false);
    }

}
