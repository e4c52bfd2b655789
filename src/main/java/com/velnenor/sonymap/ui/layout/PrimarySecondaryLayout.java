/*
 * onMeasure measures both children at full width and, when both are visible and too wide together,
 * remeasures them to share it. It stores the offered width in the primary child's params for
 * onLayout. onLayout right-aligns the pair inside that width and vertically centres the shorter
 * child against the taller. Only MyLayoutParams are accepted, so every child has the width slot.
 */
package com.velnenor.sonymap.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out a primary content and a secondary content side by side, aligned to the right edge.
 * If they do not fit, both are squeezed to share the available width.
 * Precondition: children of this View are the primary content at 0 and the secondary content at 1.
 */
public class PrimarySecondaryLayout extends ViewGroup {

    private View mPrimary;
    private View mSecondary;

    public PrimarySecondaryLayout(Context context) {
        this(context, null);
    }

    public PrimarySecondaryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPrimary = getChildAt(0);
        mSecondary = getChildAt(1);
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        // The spec size is used whatever the mode, so the layout always claims the full offered
        // width.
        final int widthSize = MeasureSpec.getSize(wms);

        int primaryWidth = 0;
        int secondaryWidth = 0;

        if (mPrimary.getVisibility() != View.GONE) {
            measureChildWithMargins(mPrimary, wms, 0, hms, 0);
            primaryWidth = mPrimary.getMeasuredWidth();
        }

        if (mSecondary.getVisibility() != View.GONE) {
            measureChildWithMargins(mSecondary, wms, 0, hms, 0);
            secondaryWidth = mSecondary.getMeasuredWidth();
        }

        MyLayoutParams pLp = (MyLayoutParams) mPrimary.getLayoutParams();
        // Carries the offered width to onLayout, which right-aligns against it.
        pLp.mWidth = widthSize;

        int totalWidth = primaryWidth + secondaryWidth;
        // Squeezing happens only when both children are visible and together too wide. With width
        // 300, primary 250 and secondary 100, each is first capped at 150, giving 150 and 100.
        if (totalWidth > widthSize && primaryWidth > 0 && secondaryWidth > 0) {
            measureChildWithMargins(mPrimary, wms, widthSize / 2, hms, 0);
            measureChildWithMargins(mSecondary, wms, widthSize / 2, hms, 0);

            int sWidth = mSecondary.getMeasuredWidth();
            int pWidth = mPrimary.getMeasuredWidth();
            // Space the secondary did not use goes back to the primary: in the example 50px is
            // left, so the primary is remeasured with 200px available and the pair fills 300.
            if (widthSize - pWidth - sWidth > 0) {
                measureChildWithMargins(mPrimary, wms, sWidth, hms, 0);
            }
        }

        // GONE children may still hold old measurements, so they are ignored here and in onLayout.
        int height = Math.max(
                mPrimary.getVisibility() != View.GONE ? mPrimary.getMeasuredHeight() : 0,
                mSecondary.getVisibility() != View.GONE ? mSecondary.getMeasuredHeight() : 0);
        height = resolveSize(height, hms);

        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        MyLayoutParams pLp = (MyLayoutParams) mPrimary.getLayoutParams();

        int pWidth = 0;
        int sWidth = 0;
        int pHeight = 0;
        int sHeight = 0;
        int startAt = 0;
        int pTopMarginExtra = 0;
        int sTopMarginExtra = 0;

        if (mPrimary.getVisibility() != GONE) {
            pWidth = mPrimary.getMeasuredWidth();
            pHeight = mPrimary.getMeasuredHeight();
        }
        if (mSecondary.getVisibility() != GONE) {
            sWidth = mSecondary.getMeasuredWidth();
            sHeight = mSecondary.getMeasuredHeight();
        }

        int totalWidth = pWidth + sWidth;

        // Shifts the pair right only when at least 2px would be left: width 300 and a 200px pair
        // start at 100, while a 299px pair stays at 0.
        if (totalWidth < pLp.mWidth - 1) {
            startAt = pLp.mWidth - totalWidth;
        }

        // The shorter child is pushed down by half the height difference; with heights 40 and 24,
        // the secondary starts at 8.
        if (pHeight > sHeight) {
            sTopMarginExtra = (pHeight - sHeight) / 2;
        } else {
            pTopMarginExtra = (sHeight - pHeight) / 2;
        }

        mPrimary.layout(
                startAt,
                pTopMarginExtra,
                startAt + mPrimary.getMeasuredWidth(),
                pTopMarginExtra + mPrimary.getMeasuredHeight());

        // The secondary starts where the primary's counted width ends, so a GONE primary leaves it
        // at startAt.
        mSecondary.layout(
                startAt + pWidth,
                sTopMarginExtra,
                startAt + totalWidth,
                sTopMarginExtra + mSecondary.getMeasuredHeight());
    }

    @Override
    public MyLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MyLayoutParams(getContext(), attrs);
    }

    @Override
    protected MyLayoutParams generateDefaultLayoutParams() {
        return new MyLayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MyLayoutParams;
    }

    @Override
    protected MyLayoutParams generateLayoutParams(LayoutParams p) {
        return new MyLayoutParams(p);
    }
    
    /**
     * Adds the offered width from onMeasure; only the primary's instance is written and read.
     */
    private static class MyLayoutParams extends MarginLayoutParams {
        int mWidth;

        public MyLayoutParams(int width, int height) {
            super(width, height);
        }
        public MyLayoutParams(LayoutParams p) {
            super(p);
        }
        public MyLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

}
