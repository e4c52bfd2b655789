/*
 * An ImageView that fades itself out when its rotation settles on a default angle and reappears as
 * soon as it turns away. setRotation compares each new angle with mDefaultRotation. Only when the
 * state tracked in mHidden changes does it schedule a delayed fade, or cancel that fade and
 * restore the view.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CompassView extends ImageView {
    private static final long HIDE_DELAY_MS = 1500;

    /**
     * Starts false, so the first rotation at the default angle schedules a fade.
     */
    private boolean mHidden = false;
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.INVISIBLE);
                }
            });
        }
    };
    private float mDefaultRotation;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);
        // The tolerance absorbs float rounding that an exact equality test could miss.
        final boolean isUp = Math.abs(rotation - mDefaultRotation) < 0.0001f;
        if (isUp && !mHidden) {
            mHidden = true;
            hide();
        } else if (!isUp && mHidden) {
            mHidden = false;
            show();
        }
    }

    private void hide() {
        postDelayed(mFadeOut, HIDE_DELAY_MS);
    }

    private void show() {
        // Removes a fade still waiting out its delay and stops one already running, so its end
        // action cannot make the view invisible again after it is shown.
        removeCallbacks(mFadeOut);
        animate().cancel();

        setAlpha(1f);
        setVisibility(View.VISIBLE);
    }

    public void setDefaultRotation(float rotation) {
        mDefaultRotation = rotation;
    }
}
