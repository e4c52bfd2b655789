/*
 * Shows a map pin inside a square view whose background plays the pulsing ring, repeating the
 * pulse while the view is on screen. getView wraps the pin view from PinOverlay, centred in a
 * PulseView sized from PULSE_RADIUS. getAnchorY converts the pin's own anchor into the larger
 * view's coordinates so the pin tip stays on the map point. PulseView owns the animator and feeds
 * its value into PulseDrawable.
 */
package com.velnenor.sonymap.ui.overlays;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.velnenor.sonymap.mapview.MapView;

import io.incubation.smartoffice.R;

public class PulsePinOverlay extends PinOverlay {

    /**
     * Runs a linear 0-to-1 animation that is started on attach and restarted from onAnimationEnd,
     * so each pulse lasts DURATION_MS and is preceded by the DELAY_MS start delay.
     */
    public static class PulseView extends FrameLayout
            implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        private static final long DURATION_MS = 1500;
        private static final long DELAY_MS = 2000;

        private final PulseDrawable mPulseDrawable;
        private final ValueAnimator mAnimator;
        private boolean mIsAttachedToWindow = false;

        public PulseView(Context context, int colorResId) {
            super(context);
            mPulseDrawable = new PulseDrawable(context.getResources().getColor(colorResId));
            setBackground(mPulseDrawable);
            mAnimator = ValueAnimator.ofFloat(0, 1);
            mAnimator.setStartDelay(DELAY_MS);
            mAnimator.addListener(this);
            mAnimator.setDuration(DURATION_MS);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addUpdateListener(this);
        }

        public PulseView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Only the code path is supported, because a colour resource is needed to build the
            // drawable.
            throw new UnsupportedOperationException("XML inflation not supported");
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mIsAttachedToWindow = true;
            mAnimator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The flag is cleared before cancel() because ValueAnimator.cancel() also calls
            // onAnimationEnd, which would otherwise start the animation again on a detached view.
            mIsAttachedToWindow = false;
            mAnimator.cancel();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mPulseDrawable.update((float) animation.getAnimatedValue());
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clears the ring between pulses, since t = 0 makes outer and inner both 0 and leaves
            // no gradient.
            mPulseDrawable.update(0);
            if (mIsAttachedToWindow) {
                mAnimator.start();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // no-op
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // no-op
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // no-op
        }

    }

    /**
     * Radius in dp; getView turns it into a pixel diameter.
     */
    private float PULSE_RADIUS = 50;
    private final int mColorResId;

    public PulsePinOverlay(PointF point, int pinIconResId) {
        // Uses the map's primary dark colour when no colour is given.
        this(point, pinIconResId, R.color.sony_map_primary_dark);
    }

    public PulsePinOverlay(PointF point, int pinIconResId, int colorResId) {
        super(point, pinIconResId);
        mColorResId = colorResId;
    }

    @Override
    public float getAnchorY(View view) {
        // Expects the view built by getView, with the pin as child 0 and centred in it.
        final ViewGroup pulseView = (ViewGroup) view;
        final View pinView = pulseView.getChildAt(0);
        final float pinRelativeOffset = super.getAnchorY(pinView);
        // Moves the pin's anchor from the pin's centre out to the larger view. For example, a
        // bottom anchor of 1.0 on a 40 px pin inside a 100 px view gives 0.5 + 0.5 * 40 / 100 =
        // 0.7, which is 20 px below the centre.
        return .5f + (pinRelativeOffset - .5f) * pinView.getHeight() / view.getHeight();
    }

    @Override
    public View getView(Context context, MapView map) {
        final View pinView = super.getView(context, map);

        final FrameLayout pulseView = new PulseView(context, mColorResId);
        pulseView.addView(pinView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        final float density = context.getResources().getDisplayMetrics().density;
        // Diameter in pixels, rounded, e.g. 2 * 50 * 2.0 density gives 200 px.
        final int size = (int) (2 * PULSE_RADIUS * density + .5f);
        pulseView.setLayoutParams(new ViewGroup.MarginLayoutParams(size, size));
        return pulseView;
    }

}
