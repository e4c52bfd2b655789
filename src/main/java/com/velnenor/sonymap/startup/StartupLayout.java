/*
 * Lays out the onboarding screen: a full-size splash behind a strip and a content panel, plus a
 * snackbar. Landscape, meaning wider than tall, places strip and content side by side; portrait
 * stacks them. A fractional page position drives the splash slide and the strip scroll. That
 * position moves either instantly through jumpToPage or by a spring-interpolated ValueAnimator,
 * which also coordinates the leaving, preparing and settling calls on the strip and content. Page
 * requests that arrive before the view has a size are queued and run after the next layout.
 * Measurement and layout both compensate for padding that an outer ancestor adds when the keyboard
 * resizes the window.
 */
package com.velnenor.sonymap.startup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import io.incubation.smartoffice.R;

import java.util.ArrayList;
import java.util.List;

public class StartupLayout extends ViewGroup {
    /**
     * Length in milliseconds of the spring scroll, also given to the strip to prepare the incoming
     * page.
     */
    private static final long PAGE_TRANSITION_DURATION = 500L;

    /**
     * Fractional page position; whole while settled and between pages while animating, e.g. 1.5
     * halfway from page 1 to page 2.
     */
    private float mPage;
    private SplashView mSplash;
    private StripView mStrip;
    private StartupContentView mContent;
    private ValueAnimator mAnimator;
    private ComboAnimatorListener mAnimatorListener;
    private View mSnackbar;

    /**
     * Filled by withLayout while width or height is zero; run in insertion order and cleared in
     * onLayout once both are positive.
     */
    private List<Runnable> mPendingLayoutRunnable = new ArrayList<>();

    public StartupLayout(Context context) {
        super(context);
    }

    public StartupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSplash = (SplashView) findViewById(R.id.splash);
        mStrip = (StripView) findViewById(R.id.strip);
        mContent = (StartupContentView) findViewById(R.id.content);
        mSnackbar = findViewById(R.id.snackbar);

        setClipToPadding(false);
    }

    /**
     * Spec modes are ignored and the given sizes are used exactly. Splash fills the whole area,
     * content is capped at 320dp wide, and the strip gets what is left. For example, portrait
     * 1080x1920 at density 3 gives content width min(1080, 960) = 960, and the strip may take up
     * to 1920 - top padding - content height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Make sure we reach for the edges of the
        // content view we are in.
        h += getImeResizeBottomPadding();
        int wms = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hms = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        mSplash.measure(wms, hms);

        // Top padding applies only in portrait; in landscape strip and content use the full
        // height.
        int topPadding = w > h ? 0 : getPaddingTop();

        // Constrain the width of the content so it
        // doesn't grow awkwardly wide in landscape.
        final int wContent = Math.min(w, dp2px(320));
        wms = MeasureSpec.makeMeasureSpec(wContent, MeasureSpec.EXACTLY);
        measureStretchVertically(mContent, wms, h - topPadding);

        if (w > h) {
            // Strip width is the space beside the content, capped at half the screen; e.g. w=1920
            // with 840 content gives min(1080, 960) = 960.
            int wStrip = Math.min(w - mContent.getMeasuredWidth(), w / 2);

            wms = MeasureSpec.makeMeasureSpec(wStrip, MeasureSpec.EXACTLY);
            hms = MeasureSpec.makeMeasureSpec(h - topPadding, MeasureSpec.AT_MOST);
            mStrip.measure(wms, hms);

            // Snackbar in landscape
            wms = MeasureSpec.makeMeasureSpec(wContent, MeasureSpec.EXACTLY);
            mSnackbar.measure(wms, hms);
        } else {
            int hStrip = h - topPadding - mContent.getMeasuredHeight();
            hms = MeasureSpec.makeMeasureSpec(hStrip, MeasureSpec.AT_MOST);
            wms = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            mStrip.measure(wms, hms);

            // Snackbar in portrait, measure to full (remaining) height
            hms = MeasureSpec.makeMeasureSpec(h - topPadding, MeasureSpec.AT_MOST);
            mSnackbar.measure(wms, hms);
        }

        setMeasuredDimension(w, h);
    }

    /**
     * The loop stops when the parent is not a View, so target ends as the view just below the
     * topmost View. If this view's own parent is not a View, target stays null and 0 is returned.
     */
    private int getImeResizeBottomPadding() {
        // Returns the bottom padding of the outermost ancestor view below the root view
        int padding = 0;
        View target = null;
        for (ViewParent vp = this, vpp = getParent(); vpp != null && vpp instanceof View; vp = vpp, vpp = vpp.getParent()) {
            target = (View) vp;
        }
        if (target != null) {
            padding = target.getPaddingBottom();
        }
        return padding;
    }

    /**
     * AT_MOST lets the child choose its height up to the space given, which onLayout then centres.
     */
    private void measureStretchVertically(View child, int wms, int availableHeight) {
        int hms = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        child.measure(wms, hms);
    }

    /**
     * Truncates toward zero; e.g. 320dp at density 2.625 gives 840 px.
     */
    private int dp2px(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChild(mSplash, 0, 0);

        final int w = getWidth();
        final int h = getHeight();

        if (w > h) {
            placeChild(mStrip, 0, (h - mStrip.getMeasuredHeight()) / 2);

            // Content is centred in the width left beside the strip; e.g. w=1920, strip 960,
            // content 840 gives space 120 and content left at 1020.
            final int space = w - mStrip.getMeasuredWidth() - mContent.getMeasuredWidth();
            placeChild(mContent, mStrip.getMeasuredWidth() + space / 2, (h - mContent.getMeasuredHeight()) / 2);

            // Place snackbar in landscape
            placeChild(mSnackbar, mContent.getLeft(), h - mSnackbar.getMeasuredHeight());
        } else {
            placeChild(mStrip, 0, getPaddingTop());

            // Content is centred vertically in the height below the strip and horizontally across
            // the full width.
            final int space = h - getPaddingTop() - mStrip.getMeasuredHeight() - mContent.getMeasuredHeight();
            int top = getPaddingTop() + mStrip.getMeasuredHeight() + (space / 2);
            placeChild(mContent, (w - mContent.getMeasuredWidth()) / 2, top);

            // Place snackbar in portrait
            placeChild(mSnackbar, 0, h - mSnackbar.getMeasuredHeight());
        }

        // Post-layout adjustment
        int adjustPan = mContent.getAdjustPanAmount(getImeResizeBottomPadding(), h); // View#layout is final so we use offsetTopAndBottom
        // Strip and content move up together by the amount the content asks for, given the outer
        // padding and height, so their spacing is kept.
        mStrip.offsetTopAndBottom(-adjustPan);
        mContent.offsetTopAndBottom(-adjustPan);

        // The snackbar rises by the outer padding so it sits above the keyboard and not under it.
        mSnackbar.offsetTopAndBottom(-getImeResizeBottomPadding());

        // Queued page changes run only after a real size exists, because they read view sizes.
        if (hasLayout()) {
            for (Runnable runnable : mPendingLayoutRunnable) {
                runnable.run();
            }
            mPendingLayoutRunnable.clear();
        }
    }

    private void placeChild(View child, int x, int y) {
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }

    public void doSplashAnimation() {
        mSplash.startAnimation();
    }

    /**
     * Sets the position with no animation, and tells content and strip to jump directly; it is
     * deferred until the view is laid out.
     */
    public void jumpToPage(final int page) {
        withLayout(new Runnable() {
            @Override
            public void run() {
                setPageInternal(page);
                mContent.onJumpToPage(page);
                mStrip.onJumpToPage(page);
            }
        });
    }

    /**
     * Runs now when the view has a size, otherwise queues the runnable for onLayout.
     */
    private void withLayout(Runnable runnable) {
        if (getWidth() == 0 || getHeight() == 0) {
            mPendingLayoutRunnable.add(runnable);
        } else {
            runnable.run();
        }
    }

    public void animateToPage(final int dstPage) {
        withLayout(new Runnable() {
            @Override
            public void run() {
                animateToPageInternal(dstPage);
            }
        });
    }

    /**
     * The start is the current fractional position, so an interrupted animation continues from
     * wherever it stopped. A request for the exact current position returns at once. A running
     * animator has its listeners removed before cancel, so its end handler does not snap to the
     * old target. The cancelled flag also skips the strip's leaving animation.
     */
    private void animateToPageInternal(final int dstPage) {
        final float srcPage = mPage;
        boolean cancelled = false;

        if (mPage == dstPage) {
            return;
        }

        if (mAnimator != null) { // Cancel our running animation, if any
            mAnimator.removeUpdateListener(mAnimatorListener);
            mAnimator.removeListener(mAnimatorListener);
            mAnimator.cancel();

            cancelled = true;
        }

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimatorListener = new ComboAnimatorListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                // Linear mix of start and target by the animated value; e.g. from 1 to 3 at t=0.5
                // gives page 2.
                float page = srcPage * (1f - t) + dstPage * t;
                setPageInternalAnimating(page);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStrip.onScrollEnded();
                mStrip.onPageSettled(dstPage);

                setPageInternal(dstPage);
                // Cleared so the next request sees no running animation and the pending frame
                // callback does not start a finished one.
                mAnimator = null;
            }
        };
        mAnimator.addUpdateListener(mAnimatorListener);
        mAnimator.addListener(mAnimatorListener);

        long pageLeavingDelay = 0;

        // Animate out the current page of the strip..
        if (!cancelled) {
            // The strip returns how long its leaving animation takes; that delay holds back both
            // the content change and the scroll start.
            pageLeavingDelay = mStrip.onPageLeaving(Math.round(srcPage), dstPage);
        }

        // Begin strip scroll and animate in new image in the target page..
        final float overShoot = (dstPage - srcPage) * .12f; // Overshoot by 12% of the distance
        mStrip.onScrollPrepare(dstPage, overShoot);
        mStrip.onPagePrepare(dstPage, PAGE_TRANSITION_DURATION);

        mContent.onAnimateToPage(srcPage, dstPage, pageLeavingDelay);

        mAnimator.setInterpolator(new SpringInterpolator());
        mAnimator.setDuration(PAGE_TRANSITION_DURATION);
        mAnimator.setStartDelay(pageLeavingDelay);

        // Wait for one frame before starting the strip scrolling (above).
        // Otherwise the (apparent) animation length for the first scroll animation seems too short.
        Choreographer.getInstance().postFrameCallbackDelayed(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (mAnimator != null) { // Guard because it will be nulled-out if cancelled
                    mAnimator.start();
                }
            }
        }, 20L);
    }

    /**
     * The position is always stored, but splash and strip move only once laid out, since they
     * depend on view widths.
     */
    private void setPageInternalAnimating(float page) {
        mPage = page;

        if (hasLayout()) {
            translateSplash(page);
            mStrip.setScrollPos(page);
        }
    }

    private void setPageInternal(int page) {
        setPageInternalAnimating(page);
    }

    private boolean hasLayout() {
        return getWidth() > 0 && getHeight() > 0;
    }

    /**
     * Below page 1 the splash slides left by 1.2 of its width per page; e.g. page 0.5 with width
     * 1080 gives -648. From page 1 on it is hidden.
     */
    private void translateSplash(float page) {
        if (page < 1f) {
            float tx = -mSplash.getWidth() * 1.2f * page;
            mSplash.setTranslationX(tx);
            mSplash.setVisibility(VISIBLE);
        } else {
            mSplash.setVisibility(INVISIBLE);
        }

        mSplash.setVisibility(page < 1f ? VISIBLE : INVISIBLE);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new SimpleLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new SimpleLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Any other params type is converted through generateLayoutParams(LayoutParams) when a child
     * is added.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof SimpleLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new SimpleLayoutParams(p);
    }

    /**
     * With setBaseAttributes left empty, inflated children need no layout_width or layout_height,
     * and those fields keep their defaults; onMeasure never reads them.
     */
    private static class SimpleLayoutParams extends LayoutParams {
        public SimpleLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public SimpleLayoutParams(int width, int height) {
            super(width, height);
        }

        public SimpleLayoutParams(LayoutParams source) {
            super(source);
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // Width and height attributes are not required for children
        }
    }
}
