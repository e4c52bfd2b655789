/*
 * Frame layout that shows one child view at a time for the startup pages, where page n maps to
 * child n-1, so page 0 and out-of-range pages show no child. Every child starts invisible after
 * inflation. onJumpToPage swaps children instantly, while onAnimateToPage fades the old child out
 * and the new one in 600 ms later. getAdjustPanAmount works out how far to pan when the parent
 * shrinks.
 */
package com.velnenor.sonymap.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class StartupContentView extends FrameLayout {

    /**
     * -1 means no child is shown.
     */
    private int mCurrentChild = -1;

    public StartupContentView(Context context) {
        super(context);
    }

    public StartupContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartupContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(INVISIBLE);
        }
    }

    private int pageToChild(int page) {
        // Page 0 maps to -1, which getCurrentChild treats as having no child.
        return page - 1;
    }

    public void onJumpToPage(int page) {
        // Running animations are cancelled and alpha is set back to 1, so an interrupted fade
        // leaves no child half transparent.
        View prev = getCurrentChild();
        if (prev != null) {
            prev.animate().cancel();
            prev.setVisibility(INVISIBLE);
            prev.setAlpha(1.0f);
        }

        setCurrentChild(pageToChild(page));

        View next = getCurrentChild();
        if (next != null) {
            next.setVisibility(VISIBLE);
            next.animate().cancel();
            next.setAlpha(1.0f);
        }
    }

    private void setCurrentChild(int page) {
        mCurrentChild = page;
    }

    private View getCurrentChild() {
        // Returns null for any out-of-range index, and callers skip null.
        return (mCurrentChild >= 0 && mCurrentChild < getChildCount())
                ? getChildAt(mCurrentChild) : null;
    }

    /**
     * Fades out the current content, then fades in the content of the destination page
     * after a further delay.
     */
    public void onAnimateToPage(float srcPage, int dstPage, long startDelay) {
        if (getWidth() == 0 || getHeight() == 0) {
            // If the view is not yet laid out, the animation will not work.
            // Cheat by jumping to the page instead.
            onJumpToPage(dstPage);
            return;
        }

        final View prev = getCurrentChild();
        if (prev != null) {
            // Fading on a hardware layer avoids redrawing the child for each frame.
            prev.animate()
                    .withLayer()
                    .alpha(0.0f)
                    .setStartDelay(startDelay)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            prev.setVisibility(INVISIBLE);
                        }
                    });
        }

        setCurrentChild(pageToChild(dstPage));

        final View next = getCurrentChild();
        if (next != null) {
            // The child starts fully transparent and becomes visible only when its delayed
            // animation begins.
            next.setAlpha(0.0f);
            next.animate()
                    .withLayer()
                    .alpha(1.0f)
                    .setStartDelay(600 + startDelay)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            next.setVisibility(VISIBLE);
                        }
                    });
        }
    }

    /**
     * Return the amount to pan when the parent is resized by the given amount, limited so that
     * the second page is not panned above the top.
     */
    public int getAdjustPanAmount(int resizeAmount, int parentHeight) {
        View page = getChildAt(1);
        // Example: 100 px below the view and 50 px under the page give a maxResize of 150, so a
        // resize of 200 pans by 50, unless getTop() plus the page's top is smaller than that.
        int spaceBelow = parentHeight - getBottom();
        int spaceInside = getHeight() - page.getBottom();
        int maxResize = spaceBelow + spaceInside;
        int maxPan = getTop() + page.getTop();
        if (resizeAmount > maxResize) {
            return Math.min(maxPan, resizeAmount - maxResize);
        } else {
            return 0;
        }
    }
}
