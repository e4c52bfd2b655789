/*
 * Tracks whether a sprite is in its entered state relative to one target page and tells the
 * listener when to animate, snap or reset. The mode decides which side of the target keeps the
 * sprite entered.
 */
package com.velnenor.sonymap.startup;

public class EnterTrigger extends AnimationTrigger {

    public enum Mode {
        FORWARD, BACKWARD, BOTH
    }

    protected final int mTargetPage;
    protected boolean mActivated;
    private final Mode mMode;

    public EnterTrigger(AnimationTrigger.Listener listener, int targetPage, Mode mode) {
        super(listener);
        mTargetPage = targetPage;
        mActivated = false;
        mMode = mode;
    }

    @Override
    public void onPageSettled(int currentPage) {
        // Only BACKWARD stays entered before the target, and only FORWARD stays entered after it.
        // For example, FORWARD with target 2: settling on 1 resets, settling on 2 animates once,
        // and settling on 3 keeps or snaps to entered.
        if (currentPage < mTargetPage) {
            // Before the target page
            setActive(mMode != Mode.FORWARD && mMode != Mode.BOTH);
        } else if (currentPage == mTargetPage) {
            // Animate to its state
            if (!mActivated) {
                dispatchRunAnimation();
                mActivated = true;
            }
        } else {
            // Past the target page
            setActive(mMode != Mode.BACKWARD && mMode != Mode.BOTH);
        }
    }

    private void setActive(boolean active) {
        // Dispatches only when the state changes, so repeated settles on the same side send
        // nothing.
        if (mActivated && !active) {
            mActivated = false;
            dispatchReset();
        } else if (!mActivated && active) {
            mActivated = true;
            dispatchSkipAnimation();
        }
    }

    @Override
    public void onJumpToPage(int page) {
        if (page < mTargetPage) {
            setActive(mMode == Mode.FORWARD || mMode == Mode.BOTH ? false : true);
        } else if (page == mTargetPage) {
            // A jump to the target snaps to the entered state instead of animating.
            setActive(true);
        } else {
            setActive(mMode == Mode.BACKWARD || mMode == Mode.BOTH ? false : true);
        }
    }


}
