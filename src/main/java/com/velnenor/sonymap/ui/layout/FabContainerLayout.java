/*
 * Measures and positions exactly three children found by id after inflation, and throws if any is
 * missing; other children are neither measured nor laid out. In portrait the measured height is
 * the sum of all three margin boxes. In landscape the floor selector sits beside the others, so
 * the height is the larger of its box and the compass plus position stack. Width is the widest
 * margin box, and padding is added to both before resolving against the specs. Orientation is read
 * from the current configuration on every measure and layout.
 */
package com.velnenor.sonymap.ui.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import io.incubation.smartoffice.R;

/**
 * The FabContainerLayout lays out the three GUI items: Floor selector, position and compass.
 * Compass and position are placed on the right side, at the top and bottom.
 * In portrait mode the floor selector is stacked above the position; in landscape mode it is
 * vertically centered on the left side.
 */
public class FabContainerLayout extends ViewGroup {

    private View mCompass;
    private View mFloorSelect;
    private View mMyPosition;

    public FabContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs once inflation completes, so all three views must come from the inflated layout; a
        // missing id fails here instead of during measure.
        mCompass        = nullCheck(findViewById(R.id.compass));
        mFloorSelect    = nullCheck(findViewById(R.id.floor_select));
        mMyPosition     = nullCheck(findViewById(R.id.my_position));
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected MarginLayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    private View nullCheck(View view) {
        if (view == null) {
            throw new NullPointerException("missing a child view");
        }
        return view;
    }

    private int widthWithMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }
    private int heightWithMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = 0;
        int w = 0;

        // heightUsed grows with each stacked child, so each later child is measured against the
        // height left below those before it.
        measureChildWithMargins(mCompass, widthMeasureSpec, 0, heightMeasureSpec, h);
        h += heightWithMargins(mCompass);
        w = Math.max(w, widthWithMargins(mCompass));

        measureChildWithMargins(mMyPosition, widthMeasureSpec, 0, heightMeasureSpec, h);
        h += heightWithMargins(mMyPosition);
        w = Math.max(w, widthWithMargins(mMyPosition));

        if (isPortrait()) {
            measureChildWithMargins(mFloorSelect, widthMeasureSpec, 0, heightMeasureSpec, h);
            h += heightWithMargins(mFloorSelect);
            w = Math.max(w, widthWithMargins(mFloorSelect));
        } else {
            // In landscape the floor selector is measured against the full height, since it does
            // not share the column with the other two.
            measureChildWithMargins(mFloorSelect, widthMeasureSpec, 0, heightMeasureSpec, 0);
            h = Math.max(h, heightWithMargins(mFloorSelect));
            w = Math.max(w, widthWithMargins(mFloorSelect));
        }

        w = w 
            + getPaddingLeft() + getPaddingRight();
        h = h 
           + getPaddingTop() + getPaddingBottom();

        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);

        setMeasuredDimension(w, h);
    }


    /**
     * top is the margin box top. The child is right-aligned inside the right padding unless left
     * is set: width 200, a 56px child with 8px side margins and no padding give a box starting at
     * 128 and the child at 136 to 192.
     */
    private void placeChild(View child, int top, boolean left) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        final int w = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
        final int x = left ? getPaddingLeft() : getWidth() - w - getPaddingRight();
        child.layout(
                lp.leftMargin + x,
                lp.topMargin + top,
                lp.leftMargin + x + child.getMeasuredWidth(),
                lp.topMargin + top + child.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = 0;
        placeChild(mCompass, y, false);

        // The position view hugs the bottom edge; its margin box ends exactly at the view's
        // height.
        final int bottomHeight = heightWithMargins(mMyPosition);
        placeChild(mMyPosition, getHeight() - bottomHeight, false);

        if (isPortrait()) {
            // Portrait stacks the floor selector directly above the position view on the right.
            placeChild(mFloorSelect, getHeight() - bottomHeight - heightWithMargins(mFloorSelect), false);
        } else {
            // Landscape centres it vertically on the left: height 400 and a 120px box put it at
            // 140.
            placeChild(mFloorSelect, (getHeight() - heightWithMargins(mFloorSelect))/2, true);
        }
    }
}
