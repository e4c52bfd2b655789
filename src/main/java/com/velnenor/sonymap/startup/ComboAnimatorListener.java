package com.velnenor.sonymap.startup;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * One listener for both the lifecycle and the updates of a {@link ValueAnimator}; register it
 * with addListener and addUpdateListener.
 */
public abstract class ComboAnimatorListener extends AnimatorListenerAdapter
        implements ValueAnimator.AnimatorUpdateListener {
}
