/*
 * Shows how many minutes lie between a stored timestamp and now, and re-renders each time that
 * minute count changes. setTime stores the target and a Formatter. While the view is attached,
 * update() formats the difference and posts itself again for the moment the count next changes.
 * Detaching pauses the cycle and attaching resumes it, while setting ordinary text ends timestamp
 * mode and cancels the pending update.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

import io.incubation.smartoffice.R;

/**
 * A TextView that display relative time and will update the description on change of minute.
 */
public class RelativeTimeTextView extends TextView {

    /**
     * A negative deltaMin means the time is past and a positive one that it is ahead; the
     * magnitude serves both as the plural quantity and as the format argument.
     */
    private static Formatter DEFAULT_FORMATTER = new Formatter() {
        @Override
        public String format(Resources resources, long now, int deltaMin) {
            if (deltaMin < 0) {
                return resources.getQuantityString(R.plurals.relative_time_xx_minutes_ago, -deltaMin,
                        -deltaMin);
            } else if (deltaMin > 0) {
                return resources.getQuantityString(R.plurals.relative_time_in_xx_minutes, deltaMin,
                        deltaMin);
            } else {
                return resources.getString(R.string.relative_time_just_now);
            }
        }
    };

    private long mDateTime;

    private Formatter mFormatter;

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    /**
     * Starts true so nothing is posted before attachment; until onAttachedToWindow resumes,
     * setTime only stores values.
     */
    private boolean mPaused = true;

    private boolean mHasTime = false;

    public RelativeTimeTextView(Context context) {
        super(context);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTime(long dateTime) {
        setTime(null, dateTime);
    }

    public void setTime(Formatter formatter, long dateTime) {
        mFormatter = formatter == null ? DEFAULT_FORMATTER : formatter;
        mDateTime = dateTime;
        mHasTime = true;
        if (!mPaused) {
            update();
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resume();
    }

    /**
     * Plain text set from outside ends timestamp mode. update() calls super.setText directly so
     * that its own text does not clear mHasTime.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        mHasTime = false;
        removeCallbacks(mRunnable);
        super.setText(text, type);
    }

    private void pause() {
        mPaused = true;
        removeCallbacks(mRunnable);
    }

    private void resume() {
        mPaused = false;
        update();
    }

    private void update() {
        if (mHasTime) {
            long now = System.currentTimeMillis();
            long deltaMin = deltaMin(mDateTime, now);
            long nextUpdate = nextUpdate(mDateTime, now);
            // Clamps to the int range that the Formatter takes.
            int deltaInt = (int) Math.max(
                    Integer.MIN_VALUE,
                    Math.min(Integer.MAX_VALUE, deltaMin)
            );

            String text = mFormatter.format(getResources(), now, deltaInt);
            super.setText(text, BufferType.NORMAL);

            schedule(nextUpdate);
        }
    }

    private void schedule(long delayMillis) {
        removeCallbacks(mRunnable);
        postDelayed(mRunnable, delayMillis);
    }

    /**
     * Future times round up and past times truncate toward zero: 90 s ahead gives 2, exactly now
     * gives 1, 30 s ago gives 0 (just now) and 90 s ago gives -1.
     */
    private long deltaMin(long target, long now) {
        long delta;
        if (target >= now) {
            delta = (target - now) / (60 * 1000L) + 1;
        } else {
            delta = (target - now) / (60 * 1000L);
        }
        return delta;
    }

    /**
     * Returns the delay until deltaMin next changes. When 90 000 ms ahead it waits 30 000 + 1 = 30
     * 001 ms, leaving 59 999 ms, so the count drops to 1. When 90 000 ms behind it waits -30 000 +
     * 60 000 = 30 000 ms, reaching 120 000 ms and a count of -2.
     */
    private long nextUpdate(long target, long now) {
        long delta = target - now;
        if (target >= now) {
            return delta % (60 * 1000L) + 1;
        } else {
            return delta % (60 * 1000L) + 60 * 1000L;
        }
    }

    /**
     * Receives the current time and the clamped minute difference, and returns the text to show.
     */
    public interface Formatter {
        public String format(Resources resources, long now, int deltaMin);
    }
}
