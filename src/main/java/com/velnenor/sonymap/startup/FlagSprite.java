/*
 * Draws a drawable rotated around a pivot near its lower right corner. When its page is entered
 * going forward, it springs the rotation from 90 degrees back to 0 after a 500 ms delay. Skipping
 * snaps it upright.
 */
package com.velnenor.sonymap.startup;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Rect;

public class FlagSprite extends StaticSprite<FlagSprite> implements AnimationTrigger.Listener {

    private static final int ID_ROTATE = 1;

    private float mRotation;
    private int mPage;
    private Animator mRotateAnimator;

    /**
     * Must be called before onCreate, because onCreate reads the page to build the enter trigger.
     */
    public FlagSprite page(final int page) {
        this.mPage = page;
        return this;
    }

    @Override
    public void onCreate(final StripView view) {
        super.onCreate(view);

        addAnimationTrigger(new EnterTrigger(this, mPage, EnterTrigger.Mode.FORWARD));
        onReset();
    }

    @Override
    public void onRunAnimation() {
        final Animator anim = animate(ID_ROTATE, 90.f, 0.f);
        mRotateAnimator = anim;
        anim.setInterpolator(new SpringInterpolator());
        anim.setDuration(700L);
        anim.setStartDelay(500L);
        anim.start();
    }

    @Override
    public void onSkipAnimation() {
        // This is null if no animation has run yet; in either case onAnimationUpdate then sets the
        // upright angle directly.
        if (mRotateAnimator != null) {
            mRotateAnimator.cancel();
        }
        onAnimationUpdate(ID_ROTATE, 0.f);
    }

    @Override
    public void onReset() {
        mRotation = 90.f;
    }

    @Override
    protected void onAnimationUpdate(final int id, final float value) {
        mRotation = value;
        invalidate();
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = mDrawable.getBounds();
        // The pivot sits at 75% of the width and 88% of the height, so for bounds 0,0 to 100,100
        // the flag turns around the point 75,88.
        final float x = bounds.left + bounds.width() * 0.75f;
        final float y = bounds.top + bounds.height() * 0.88f;
        canvas.rotate(mRotation, x, y);
        super.draw(canvas);
    }
}
