/*
 * Reserves room under chosen items of a vertical RecyclerView and paints the theme's divider
 * there: getItemOffsets adds the divider's intrinsic height as a bottom offset, and onDraw fills
 * that gap. Both ask hasDivider about the same item, so the offset and the drawing agree.
 */
package com.velnenor.sonymap.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below each item of a vertical {@link RecyclerView} for which
 * the {@link DividerAdapter} asks for one.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final DividerAdapter mAdapter;

    public DividerDecoration(Context context, DividerAdapter adapter) {
        // The drawable is null when the theme has no listDivider, and then no item gets a divider
        // or an offset.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        mAdapter = adapter;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        // A child with no adapter position gets NO_POSITION; it gets no divider, and the adapter
        // is not asked about it.
        int position = parent.getChildAdapterPosition(child);
        return mDivider != null && position != RecyclerView.NO_POSITION
                && mAdapter.drawDividerAfter(position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent) ? mDivider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Starts below the bottom margin and follows the child's translationY, so the
                // divider moves with animated items.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
                mDivider.draw(c);
            }
        }
    }
}
