package com.velnenor.sonymap.startup;

import android.view.animation.Interpolator;

public class SpringInterpolator implements Interpolator {

    /**
     * An overshoot amount for spring animations.
     */
    public static final float OVERSHOOT = 0.12f;

    private final float mDecay;
    private final float mPeriods;

    /**
     * Constructs a new spring interpolator with the default decay
     * and number of periods.
     */
    public SpringInterpolator() {
        this(6f, 2.5f);
    }

    public SpringInterpolator(float decay, float periods) {
        mDecay = decay;
        mPeriods = periods;
    }

    /**
     * Returns 0 at t=0. With the defaults it is exactly 1 at t=1, since cos(2.5π)=0, and it peaks
     * near 1.09 at t=0.4.
     */
    @Override
    public float getInterpolation(float t) {
        return (float) (1 - Math.exp(-mDecay*t)*Math.cos(mPeriods * t * Math.PI));
    }
}
