/*
 * Stacks its children on top of each other below a drawn shadow band, and animates its own height
 * when a child is added or removed after the first layout. An add or remove records the current
 * height. The next onMeasure keeps the larger of the old and new heights, and onLayout then slides
 * the view with translationY from the old edge to the new one. When the slide ends, a fresh layout
 * settles the final height and clears the translation. The background paints the shadow across the
 * top band and solid white below it.
 */
package com.velnenor.sonymap.ui.layout;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.sonymap.ui.ExpLinearShadow;

public class ActionLayerContainer extends ViewGroup {

    /**
     * Converted to pixels by shadowHeight(); children are placed this far down so the shadow band
     * sits above them.
     */
    private static final float SHADOW_HEIGHT_DP = 8;
    private boolean mAnimateNextLayout;
    private int mAnimateHeightFrom;
    private int mAnimateHeightTo;
    private boolean mLaidOut;

    public ActionLayerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The background is built with the same pixel height that onMeasure and onLayout reserve,
        // so the shadow band lines up with the gap above the children.
        setBackground(new TopShadowBackground(shadowHeight()));

        // Requires a LayoutTransition to exist at construction. Turning off the change types stops
        // it from animating the other children's bounds, which leaves the height change to
        // animateHeight.
        getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected MarginLayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Only addView(View), removeViewAt and removeView schedule the height animation; the other add
     * and remove overloads inherited from ViewGroup change children without it.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        scheduleAnimation();
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        scheduleAnimation();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        scheduleAnimation();
    }

    /**
     * Before the first layout since attaching there is no height to animate from, so nothing is
     * scheduled. Otherwise the current height becomes the start of the slide and is read back in
     * onMeasure and onLayout.
     */
    private void scheduleAnimation() {
        if (mLaidOut) {
            mAnimateNextLayout = true;
            mAnimateHeightFrom = getHeight();
        }
    }

    /**
     * Rounds 8dp to whole pixels: at density 2.0 this is 16.5 truncated to 16, and at 1.5 it is
     * 12.5 truncated to 12.
     */
    private int shadowHeight() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return (int) (dm.density * SHADOW_HEIGHT_DP + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no children no shadow band is reserved, so the height is zero apart from a pending
        // shrink animation.
        final int shadowHeight = getChildCount() > 0 ? shadowHeight() : 0;

        int mw = resolveSize(0, widthMeasureSpec);
        int mh = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // heightUsed is the shadow height, so each child is measured against the height left
            // below the band. Children overlap, so the tallest one sets the content height.
            measureChildWithMargins(
                    child,
                    widthMeasureSpec, 0,
                    heightMeasureSpec, shadowHeight);

            mw = Math.max(mw, child.getMeasuredWidth());
            mh = Math.max(mh, child.getMeasuredHeight());
        }
        mh += shadowHeight;

        // While shrinking, the view keeps its old, larger height for the slide and only takes the
        // target height on the layout after the animation; from 100 to 60 it stays 100 tall here.
        if (mAnimateNextLayout) {
            mAnimateHeightTo = mh;
            mh = Math.max(mAnimateHeightFrom, mh);
        }

        setMeasuredDimension(mw, mh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All children share the same origin below the shadow band, offset only by their own
        // margins.
        int x = 0;
        int y = shadowHeight();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            placeChild(child, x, y);
        }
        // Records that a real height now exists, so later adds and removes may animate from it.
        mLaidOut = true;

        if (mAnimateNextLayout) {
            animateHeight(mAnimateHeightFrom, mAnimateHeightTo);
            mAnimateNextLayout = false;
            mAnimateHeightFrom = 0;
            mAnimateHeightTo = 0;
        } else {
            // Any layout not caused by a scheduled change, including the one requested at the end
            // of an animation, clears a leftover translation.
            setTranslationY(0);
        }
    }

    /**
     * Growing from 60 to 100 starts 40px down and slides up to 0. Shrinking from 100 to 60 slides
     * from 0 down to 40 while still 100 tall, then the end action relayouts to 60 with translation
     * 0. Equal heights do nothing.
     */
    private void animateHeight(int oldHeight, int height) {
        int from, to;
        if (height > oldHeight) {
            from = height - oldHeight;
            to = 0;
        } else if (height < oldHeight) {
            from = 0;
            to = oldHeight - height;
        } else {
            return;
        }

        setTranslationY(from);
        animate()
            .translationY(to)
            .withEndAction(new Runnable() {
                @Override public void run() {
                    requestLayout();
                }
            });
    }

    /**
     * A re-attached view forgets its old height, so the first layout after attaching does not
     * animate.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLaidOut = false;
    }

    /**
     * left and top are the margin box origin; the child keeps its measured size.
     */
    private void placeChild(View child, int left, int top) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        child.layout(
                lp.leftMargin + left,
                lp.topMargin + top,
                lp.leftMargin + left + child.getMeasuredWidth(),
                lp.topMargin + top + child.getMeasuredHeight());
    }


    /**
     * Draws a shadow above and a solid color below.
     */
    private static class TopShadowBackground extends Drawable {

        private final ExpLinearShadow mShadow = new ExpLinearShadow(1);
        private final ColorDrawable mSolid = new ColorDrawable(Color.WHITE);
        private final int mShadowHeight;

        public TopShadowBackground(int shadowHeight) {
            mShadowHeight = shadowHeight;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            // The shadow takes the top band, clipped when the bounds are shorter: bounds 5px tall
            // with a 16px band are all shadow, and the solid part is empty.
            int y = bounds.top + Math.min(bounds.height(), mShadowHeight);
            mShadow.setBounds(bounds.left, bounds.top, bounds.right, y);
            mSolid.setBounds(bounds.left, y, bounds.right, bounds.bottom);
        }

        @Override
        public void draw(Canvas canvas) {
            mShadow.draw(canvas);
            mSolid.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and color filters are not supported; callers must not apply them to this
            // background.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent so that views behind it are still drawn.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
