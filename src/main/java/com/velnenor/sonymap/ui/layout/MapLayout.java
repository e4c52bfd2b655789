package com.velnenor.sonymap.ui.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.sonymap.ui.ExpLinearShadow;
import com.velnenor.sonymap.ui.widgets.FloorSelectView;

import io.incubation.smartoffice.R;

/**
* A view that contains a indoor map view, and adaptable UI layout on top of it.
* It does so by overlapping the indoor map view with UI, to make a UI transformation appear as a map
* transformation. Children will have absolute layout params.
*/
public class MapLayout extends ViewGroup {
    /**
     * Sizes are in dp, converted with density and rounded to nearest by adding 0.5. For example,
     * 30dp at density 2.625 is 78.75 + 0.5, truncated to 79px.
     */
    private static final float TITLE_INSET_CLEAR_FLOOR_SELECTOR_DP = 30;
    private static final Class<?> TAG = MapLayout.class;
    private static final float BOTTOM_SHEET_PREFERRED_MIN_HEIGHT_DP = 80f;
    private static final float BOTTOM_SHEET_SHADOW_HEIGHT_DP = 8f;

    private View mCompass;
    private View mMap;
    private FloorSelectView mFloorSelect;
    private View mFab;
    private ViewGroup mBottomSheet;
    private View mTitle;
    /**
     * A counter, not a flag, so nested pause/resume pairs work; requestLayout is only forwarded
     * while it is zero.
     */
    private int mPauseRequestLayout = 0;
    private ValueAnimator mAdjustAnimator;
    /**
     * One listener serves every animator: it applies the values and clears mAdjustAnimator when
     * one ends.
     */
    private final AnimListener mAdjustListener = new AnimListener();

    public MapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // we have a slightly weird and fragile structure, so just bail early if it's fucked,
        // to reduce the number of potential failure points in the geometry calculations.
        // children of fixed ids is simple:
        mMap = nullCheck(findViewById(R.id.indoor_map_view));
        mCompass = nullCheck(findViewById(R.id.compass));
        mFloorSelect = nullCheck(findViewById(R.id.floor_select));
        mFab = nullCheck(findViewById(R.id.my_position));
        mTitle = nullCheck(findViewById(R.id.floating_title));
        mBottomSheet = nullCheck(findViewById(R.id.action_layer_container));
        // Only top padding is honoured; onMeasure places children using getPaddingTop alone.
        if (getPaddingBottom() > 0 || getPaddingLeft() > 0 || getPaddingRight() > 0) {
            throw new IllegalStateException("no support for left/right/bottom padding");
        }
        setupLayoutTransition(mBottomSheet);
        // Before Lollipop there is no elevation shadow, so the sheet background draws its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setupCompatShadow(mBottomSheet);
        }
    }

    private void setupLayoutTransition(ViewGroup child) {
        LayoutTransition lt = new LayoutTransition();
        // Of the default transitions only the change ones remain: sheet content shows or vanishes
        // at once, while the layout changes it causes still animate.
        lt.disableTransitionType(LayoutTransition.APPEARING);
        lt.disableTransitionType(LayoutTransition.DISAPPEARING);
        child.setLayoutTransition(lt);
    }

    private void setupCompatShadow(ViewGroup child) {
        Drawable bg = child.getBackground();
        child.setBackground(new CompatShadowDrawable(bg, bottomSheetShadowHeight()));
    }

    /**
     * Unchecked cast so fields of subtypes can be assigned directly; a view of the wrong type
     * fails with ClassCastException at the assignment.
     */
    private <T extends View> T nullCheck(View view) {
        if (view == null) {
            throw new NullPointerException("missing a child view");
        }
        return (T) view;
    }

    /**
     * Measured size plus margins, the space a child takes when aligned against the right or bottom
     * edge.
     */
    private int mw(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int mh(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unpaddedHeight = 0;
        int topPaddedHeight = 0;

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The map always fills the whole spec size, whatever the spec mode.
        mMap.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        placeChild(mMap, 0, 0);

        measureChildWithMargins(mCompass, widthMeasureSpec, 0,
                heightMeasureSpec, topPaddedHeight);
        placeChild(mCompass, width - mw(mCompass), getPaddingTop());
        // topPaddedHeight sums the right-hand column below the top padding; each next child is
        // measured against what remains.
        topPaddedHeight += mh(mCompass);

        measureChildWithMargins(mFab, widthMeasureSpec, 0, heightMeasureSpec, topPaddedHeight);
        // The FAB sits at the bottom right, yet its height still counts toward the right column,
        // so the floor select cannot grow over it.
        placeChild(mFab, width - mw(mFab), height - mh(mFab));
        topPaddedHeight += mh(mFab);

        if (isPortrait()) {
            // Room is kept free for the peeking bottom sheet, so the floor select is measured
            // smaller by that amount.
            int reserved = reservedBottomSheetHeight(heightMeasureSpec, topPaddedHeight);
            measureChildWithMargins(
                    mFloorSelect, widthMeasureSpec, 0, heightMeasureSpec,
                    topPaddedHeight + reserved);
            placeChild(mFloorSelect, width - mw(mFloorSelect), getPaddingTop() + mh(mCompass));
            topPaddedHeight += mh(mFloorSelect);

            // unpaddedHeight is 0 here, so the title may use the full height.
            measureChildWithMargins(mTitle, widthMeasureSpec, 0, heightMeasureSpec, unpaddedHeight);
            placeChild(mTitle, 0, height - mh(mTitle));
            unpaddedHeight += mh(mTitle);
        } else {
            // in this case, the floor select is at the top left and the title is inset at the
            // bottom left to clear it. The FAB is still on the right.
            // invariant: vertical heights of left/center/right flow fits in height parameter.
            // it's tight already in landscape. compact, that is.
            int reserved = reservedBottomSheetHeight(heightMeasureSpec, unpaddedHeight);
            measureChildWithMargins(
                    mFloorSelect, widthMeasureSpec, 0, heightMeasureSpec,
                    unpaddedHeight + reserved);
            placeChild(mFloorSelect, 0, getPaddingTop());

            measureChildWithMargins(mTitle, widthMeasureSpec, 0, heightMeasureSpec, unpaddedHeight);
            placeChild(mTitle, insetTitleLeft(), height - mh(mTitle));
            // Floor select and title share the left column, one at the top and one at the bottom.
            // The column therefore needs the taller of the two, not their sum.
            unpaddedHeight += Math.max(mh(mFloorSelect), mh(mTitle));
        }
        // mFloatingY is the most negative translation allowed. Height 1000, top padding 50 and a
        // right column of 400 give -550, so the FAB can be lifted at most 550px.
        lp(mFab).mFloatingY = getPaddingTop() + topPaddedHeight - height;
        // Lifting the title by this much puts its top exactly at getPaddingTop().
        lp(mTitle).mFloatingY = mh(mTitle) + getPaddingTop() - height;

        // last but not least, the bottom sheet, that is expected to overlap the FAB and the floor
        // selector at its peak position.
        measureBottomSheet(widthMeasureSpec, heightMeasureSpec);

        // now consider the measured heights of all top flows, whatever that ended up being
        // this composite height is reported as the height of the unpadded left/center/right flows.
        // the bottom sheet is not considered, since its collapsed position should not affect
        // the overall layout.
        int heightUsed = getPaddingTop() + Math.max(unpaddedHeight, topPaddedHeight);
        // Top padding plus the taller column; the bottom sheet is left out.
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(heightUsed, heightMeasureSpec));
    }

    private int reservedBottomSheetHeight(int heightMeasureSpec, int usedHeight) {
        // how much vertical space is left?
        int heightLeft = MeasureSpec.getSize(heightMeasureSpec) - usedHeight - getPaddingTop();
        int bottomSheetMin = (int) (density() * BOTTOM_SHEET_PREFERRED_MIN_HEIGHT_DP + 0.5f);
        int floorSelectorMin = measureFloorSelectMinPreferredHeight();
        // Reserve the smaller of the sheet minimum and what remains after the floor select's
        // preferred height, never below 0. With 300px left, a 200px floor select and a 160px
        // minimum, 100px is reserved; with 150px left, 0.
        return Math.max(0, Math.min(heightLeft - floorSelectorMin, bottomSheetMin));
    }

    private int measureFloorSelectMinPreferredHeight() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measured unbounded for its preferred height. The real measure in onMeasure comes
        // afterwards and overwrites this result.
        mFloorSelect.measure(unspecified, unspecified);
        return mFloorSelect.getMeasuredHeight();
    }

    private void measureBottomSheet(int widthMeasureSpec, int heightMeasureSpec) {
        // it's a bit confusing what happens here. it ends up placed at the measured height of
        // the entire MapLayout, but only a small amount is poking out of the
        // bottom and allowing the sheet to appear.
        // we first measure it normally and see how much it wants to grow.
        // the container may take up to mh(mMap) vertical height at most.
        measureChildWithMargins(mBottomSheet, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Read before the exact re-measure below changes the measured height. The negative wrap
        // height is the translation that lifts a sheet placed at the bottom edge just enough to
        // show all its content.
        lp(mBottomSheet).mFitContentY = -mh(mBottomSheet);

        // then, we re-measure at full height.
        measureChildWithMarginsExactly(mBottomSheet, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Top at the bottom edge: without translation the sheet is entirely below the visible
        // area.
        placeChild(mBottomSheet, 0, MeasureSpec.getSize(heightMeasureSpec));
    }

    private void measureChildWithMarginsExactly(View child,
            int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        final MapLayout.LayoutParams lp = lp(child);

        final int childWidthMeasureSpec = getChildMeasureSpecExactly(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed);
        final int childHeightMeasureSpec = getChildMeasureSpecExactly(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    public static int getChildMeasureSpecExactly(int spec, int padding) {
        int specSize = MeasureSpec.getSize(spec);

        // Clamped to 0 when padding exceeds the size. The mode is always EXACTLY, so an
        // UNSPECIFIED parent spec of size 0 yields 0.
        int size = Math.max(0, specSize - padding);

        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private LayoutParams lp(View child) {
        return ((LayoutParams) child.getLayoutParams());
    }

    /**
     * Only records the position, margins included; layoutChild applies it in onLayout.
     */
    private void placeChild(View child, int x, int y) {
        LayoutParams lp = lp(child);
        lp.mLeft = lp.leftMargin + x;
        lp.mTop = lp.topMargin + y;
    }

    private int insetTitleLeft() {
        return (int) (density() * TITLE_INSET_CLEAR_FLOOR_SELECTOR_DP + 0.5f);
    }

    private int bottomSheetShadowHeight() {
        return (int) (density() * BOTTOM_SHEET_SHADOW_HEIGHT_DP + 0.5f);
    }

    private float density() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int o = 0; o < childCount; o++) {
            View view = getChildAt(o);
            if (view.getVisibility() != GONE) {
                layoutChild(view);
            }
        }
        // Translations are reset when bounds changed or no animation runs; a running animation on
        // unchanged bounds is left to finish. The animation is cancelled first so its next frame
        // does not overwrite the reset.
        if (changed || mAdjustAnimator == null) {
            int fitContentY = lp(mBottomSheet).mFitContentY;
            cancelAdjustAnimation();
            adjustForContent(fitContentY);
        }
    }

    private void layoutChild(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();

        child.layout(lp.mLeft, lp.mTop, lp.mLeft + childWidth, lp.mTop + childHeight);
    }

    private void adjustForContent(float ty) {
        // strict invariants, maintain at all time.
        // we assume layout of mFab and mTitle is static, that is, the child view bounds never
        // change relative to its layout or measure bounds (only relative to MapLayout).
        // if this changes, we might have to find a way to observe these changed and re-invoke
        // adjustForContent in a smarter way.
        mBottomSheet.setTranslationY(ty);
        // Translations are negative, so max keeps the smaller lift: title and FAB rise with the
        // sheet but stop at their mFloatingY.
        mTitle.setTranslationY(Math.max(ty, lp(mTitle).mFloatingY));
        mFab.setTranslationY(Math.max(ty, lp(mFab).mFloatingY));
    }

    private void cancelAdjustAnimation() {
        if (mAdjustAnimator != null) {
            mAdjustAnimator.cancel();
            mAdjustAnimator = null;
        }
    }

    private void startAdjustAnimation(int toTranslationY) {
        if (mAdjustAnimator != null) {
            // cancel() calls onAnimationEnd, which nulls mAdjustAnimator; the field is replaced
            // right after anyway.
            mAdjustAnimator.cancel();
        }
        // Starting from the current translation lets a retarget mid-animation continue without a
        // jump.
        float from = mBottomSheet.getTranslationY();
        mAdjustAnimator = ValueAnimator.ofFloat(from, toTranslationY);
        mAdjustAnimator.addUpdateListener(mAdjustListener);
        mAdjustAnimator.addListener(mAdjustListener);
        mAdjustAnimator.start();
    }

    private void measureLayoutBottomSheet() {
        // Uses the current bounds, since the parent's specs are not at hand outside onMeasure.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        measureBottomSheet(widthMeasureSpec, heightMeasureSpec);
        layoutChild(mBottomSheet);
        if (getWidth() == 0 || getHeight() == 0) {
            // GUARD: onLayout has not run, yet, animations would be weird. just move the sheet.
            cancelAdjustAnimation();
            adjustForContent(lp(mBottomSheet).mFitContentY);
        } else {
            startAdjustAnimation(lp(mBottomSheet).mFitContentY);
        }
    }

    public ViewGroup bottomSheetContainer() {
        return mBottomSheet;
    }

    /**
     * Replaces the sheet's single child with content, or only removes it when content is null, and
     * returns the removed view or null. Layout requests bubbling up from the sheet stop here
     * meanwhile; finally restores the count even when more than one child throws.
     */
    public View swapBottomSheetContent(View content) {
        pauseRequestLayout();
        View old;
        try {
            switch (mBottomSheet.getChildCount()) {
                case 0:
                    old = null;
                    break;
                case 1:
                    old = mBottomSheet.getChildAt(0);
                    mBottomSheet.removeViewAt(0);
                    break;
                default:
                    throw new IllegalStateException("more than one bottom sheet child!");
            }
            if (content != null) {
                mBottomSheet.addView(content);
            }
            // after the addView, an animation might be started. if so, we should retarget it.
            // but, we won't know the results and targets for onMeasure and onLayout yet,
            // so need to mute it and re-measure somehow.
            measureLayoutBottomSheet();
        } finally {
            resumeRequestLayout();
        }
        return old;
    }

    private void pauseRequestLayout() {
        mPauseRequestLayout++;
    }

    private void resumeRequestLayout() {
        mPauseRequestLayout--;
    }

    @Override
    public void requestLayout() {
        if (mPauseRequestLayout == 0) {
            super.requestLayout();
        }
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected MarginLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    private class AnimListener extends AnimatorListenerAdapter
            implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator a) {
            // ofFloat delivers boxed Float values.
            float ty = (Float) a.getAnimatedValue();
            adjustForContent(ty);
        }

        @Override
        public void onAnimationEnd(Animator a) {
            // Clearing this lets the next onLayout reapply the translation even when bounds did
            // not change.
            mAdjustAnimator = null;
        }

    }

    /**
     * Background with a shadow strip mShadowHeight pixels tall above the top of its bounds; the
     * shadow is drawn first, then the background.
     */
    private static class CompatShadowDrawable extends Drawable {
        private final Drawable mBg;
        private final ExpLinearShadow mShadow;
        private final int mShadowHeight;

        CompatShadowDrawable(Drawable bg, int shadowHeight) {
            mBg = bg;
            mShadow = new ExpLinearShadow(1);
            mShadowHeight = shadowHeight;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mShadow.setBounds(bounds.left, bounds.top - mShadowHeight, bounds.right, bounds.top);
            mBg.setBounds(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            mShadow.draw(canvas);
            mBg.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and color filters are not supported; any call throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getOpacity() {
            // Reported translucent whatever the wrapped background is.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * mLeft/mTop hold the position set in onMeasure, margins included. mFloatingY (title, FAB) and
     * mFitContentY (bottom sheet) are negative Y translations.
     */
    static class LayoutParams extends MarginLayoutParams {
        int mFitContentY;
        int mFloatingY;
        int mLeft;
        int mTop;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
