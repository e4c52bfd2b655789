package com.velnenor.sonymap.ui;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener with empty callbacks, so subclasses override only the ones they need.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
