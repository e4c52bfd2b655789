package com.velnenor.sonymap.startup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic Sprite class that can be drawn on a StripView instance.
 */
public abstract class Sprite {

    private StripView mHost;
    private boolean mVisible = true;
    private final List<Animator> mOngoingAnimations = new ArrayList<>();
    private final List<AnimationTrigger> mAnimationTriggers = new ArrayList<>();
    private RectF mClipBounds;

    /**
     * Attaches this sprite to its host view.
     * @param host
     */
    public void create(StripView host) {
        // The host is set before onCreate so subclasses can call getHost() there.
        mHost = host;
        onCreate(host);
    }

    /**
     * Must be implemented by derived classes. Should perform initialization normally done
     * in the constructor, such as fetching and initializing Resources.
     *
     * @param host the host view.
     */
    public abstract void onCreate(StripView host);

    /**
     * Must be implemented by derived classes.
     * Allows the Sprite to update its drawing state and to draw into the provided canvas.
     *
     * @param canvas the canvas to draw into.
     */
    public abstract void draw(Canvas canvas);

    /**
     * Invalidate the host view.
     */
    protected void invalidate() {
        // No-op until create() has attached a host.
        if (mHost!=null) {
            mHost.invalidate();
        }
    }

    /**
     * Returns the host view.
     */
    protected StripView getHost() {
        return mHost;
    }

    /**
     * Add an animation trigger.
     *
     * @param animationTrigger
     */
    protected void addAnimationTrigger(AnimationTrigger animationTrigger) {
        mAnimationTriggers.add(animationTrigger);
    }

    public void onScrolling(boolean scrolling) {
        for (AnimationTrigger at : mAnimationTriggers) {
            at.onScrolling(scrolling);
        }
    }

    public void onScroll(float pagePos, float sectionPos, int pxPos) {
        for (AnimationTrigger at : mAnimationTriggers) {
            at.onScroll(pagePos, sectionPos, pxPos);
        }
    }

    public void onPagePrepare(int dstPage, long transitionDuration) {
        for (AnimationTrigger at : mAnimationTriggers) {
            at.onPagePrepare(dstPage, transitionDuration);
        }
    }

    public void onPageSettled(int page) {
        for (AnimationTrigger at : mAnimationTriggers) {
            at.onPageSettled(page);
        }
    }

    public void onJumpToPage(int page) {
        for (AnimationTrigger at : mAnimationTriggers) {
            at.onJumpToPage(page);
        }
    }

    public long onPageLeaving(int srcPage, int dstPage) {
        for (AnimationTrigger at : mAnimationTriggers) {
            at.onPageLeaving(srcPage, dstPage);
        }
        // Always 0, whatever the triggers do.
        return 0;
    }

    public boolean isVisible() {
        return mVisible;
    }

    protected void setClipBounds(float start, float stop) {
        // Reads the host, so call only after create(). Covers the full host height between x start
        // and stop.
        mClipBounds = new RectF(start, 0, stop, mHost.getHeight());
    }

    public boolean quickReject(Canvas canvas) {
        // Without clip bounds the sprite is never rejected.
        return (mClipBounds==null)? false : canvas.quickReject(mClipBounds, Canvas.EdgeType.BW);
    }

    protected void setVisible(boolean visible) {
        mVisible = visible;
    }

    protected void onAnimationUpdate(int id, float value) {}

    protected void onAnimationEnd(int id) {}

    /**
     * The caller must start the returned animator. The id is passed back to onAnimationUpdate and
     * onAnimationEnd so one sprite can tell its animations apart.
     */
    protected ValueAnimator animate(final int id, float ... values) {
        final ValueAnimator animator = ValueAnimator.ofFloat(values);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                Sprite.this.onAnimationUpdate(id, v);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Tracked only from start to end, so cancelAllAnimations skips an animator that
                // was never started.
                mOngoingAnimations.add(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs after cancel(), since a cancelled animator also ends.
                Sprite.this.onAnimationEnd(id);
                mOngoingAnimations.remove(animation);
            }
        });
        return animator;
    }

    protected void cancelAllAnimations() {
        // Copied because cancel() ends each animator, which removes it from mOngoingAnimations
        // during the loop.
        List<Animator> cancel = new ArrayList<Animator>(mOngoingAnimations);
        for (Animator animator : cancel) {
            animator.cancel();
        }
    }

}
