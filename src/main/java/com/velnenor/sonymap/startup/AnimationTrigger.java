package com.velnenor.sonymap.startup;

/**
 * Base for objects that receive pager scroll and page events and tell a Listener to run, skip or
 * reset an animation. All callbacks do nothing here, so subclasses override only what they need.
 */
public abstract class AnimationTrigger {

    protected final Listener mListener;

    AnimationTrigger(Listener listener) {
        mListener = listener;
    }

    @SuppressWarnings("unused")
    public void onScrolling(boolean started) {
    }

    @SuppressWarnings("unused")
    public void onScroll(float position, float offset, int pixels) {
    }

    @SuppressWarnings("unused")
    public void onPagePrepare(int page, long delay) {
    }

    @SuppressWarnings("unused")
    public void onPageSettled(int page) {
    }

    @SuppressWarnings("unused")
    public void onJumpToPage(int page) { }

    @SuppressWarnings("unused")
    public void onPageLeaving(int oldPage, int newPage) {
    }

    /**
     * These helpers call the listener given at construction without a null check, so it must not
     * be null.
     */
    protected void dispatchRunAnimation() {
        mListener.onRunAnimation();
    }

    protected void dispatchSkipAnimation() {
        mListener.onSkipAnimation();
    }

    protected void dispatchReset() {
        mListener.onReset();
    }

    /**
     * Interface used by {@link AnimationTrigger}s to notify about state changes.
     *
     */
    public static interface Listener {

        /**
         * A state change has occurred and the associated animations should be started.
         */
        public void onRunAnimation();

        /**
         * The target page state has been reached and the sprite will snap to its target state.
         */
        public void onSkipAnimation();

        /**
         * The state leading up to the target page state has been reached and an animation can
         * therefore not be run.
         */
        public void onReset();
    }


}
