/*
 * A sprite that, once created in a StripView, enters through an EnterTrigger for the page and mode
 * given to enter. Its setters can be chained and return the concrete sprite type.
 */
package com.velnenor.sonymap.startup;

public abstract class EnterSprite<T extends StaticSprite>
        extends StaticSprite<T>
        implements AnimationTrigger.Listener {

    protected int mPage;
    protected EnterTrigger.Mode mMode;
    protected long mStartDelay = 0L;
    protected long mDuration = 600L;

    public T enter(int page, EnterTrigger.Mode mode) {
        mPage = page;
        mMode = mode;
        return (T) this;
    }

    public T startDelay(long ms) {
        mStartDelay = ms;
        return (T) this;
    }

    public T duration(long ms) {
        mDuration = ms;
        return (T) this;
    }

    @Override
    public void onCreate(StripView stripView) {
        super.onCreate(stripView);
        // mPage and mMode are read here, so enter must be called before onCreate to take effect.
        addAnimationTrigger(new EnterTrigger(this, mPage, mMode));
    }

}
