package com.velnenor.sonymap.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Utility class for showing items in a grid layout where items have "spans" to represent size. Some
 * items may be able to or want to span multiple slots on a large screen, but just one column on a small
 * screen. This grid layout manager will adjust the number of available columns automatically based on
 * the width of the RecyclerView.
 */
public class AutoGridLayoutManager extends GridLayoutManager {

    private static final float PADDING_DP = 10f;
    private static final float SPACING_DP = 12f;

    private final SpanSizeHelper mSpanSizeHelper;
    private final int mMinSpanPx;
    private final int mSpacingPx;
    private final int mPaddingPx;
    private final Context mContext;

    /**
     * Built in a field initializer so it exists before the constructor registers it. FULL_SPAN is
     * resolved against the span count at lookup time, which onMeasure changes with the width.
     */
    private SpanSizeLookup mSpanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int spanSize = mSpanSizeHelper.getSpanSize(position);
            if (spanSize == SpanSizeHelper.FULL_SPAN) {
                spanSize = getSpanCount();
            }
            return spanSize;
        }
    };

    /**
     * Helper for deciding span size for view types.
     */
    public interface SpanSizeHelper {
        /**
         * Span size indicating that this item should take all available space in a row.
         */
        int FULL_SPAN = -1;

        int getMinSpanPx(Context context);

        /**
         * Determine the span size for an item at a position. If the adapter returns {@link #FULL_SPAN}
         * then all available slots in the layout will be used.
         */
        int getSpanSize(int position);
    }

    public AutoGridLayoutManager(Context context, SpanSizeHelper spanSizeHelper) {
        // The real column count is computed from the width in onMeasure on every measure pass.
        super(context, 1); // temporary span count 1.
        setSpanSizeLookup(mSpanSizeLookup);

        mContext = context;
        mMinSpanPx = spanSizeHelper.getMinSpanPx(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Truncated to whole pixels, e.g. 12dp at density 2.625 gives 31px.
        mSpacingPx = (int) (SPACING_DP * density);
        mPaddingPx = (int) (PADDING_DP * density);

        mSpanSizeHelper = spanSizeHelper;
    }


    private int getSpacing() {
        return mSpacingPx;
    }

    private int getPadding() {
        return mPaddingPx;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);

        // number of columns of at least mMinSpanPx that fit, with spacing between them
        // and padding on both edges.
        int suggestedSpanCount = (width - 2 * getPadding() + getSpacing()) / (mMinSpanPx + getSpacing());
        // Example: width 1080, padding 30, spacing 36 and a minimum of 300 give (1080 - 60 + 36) /
        // 336 = 3 columns. A width too small for one column, or a width of 0, still yields 1.
        int spanCount = Math.max(1, suggestedSpanCount);
        setSpanCount(spanCount);
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }

    public RecyclerView.ItemDecoration getDecorator() {
        return new ColumnSpaceDecoration();
    }

    /**
     * Decorate items so that they have the right padding and spacing.
     *
     * This does not take into account that multiple spans may be used.
     */
    private class ColumnSpaceDecoration extends RecyclerView.ItemDecoration {
        public ColumnSpaceDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            // Only single-span items get column offsets; wider items keep the default offsets.
            if (lp.getSpanSize() == 1) {
                int schedulingSpacing = getSpacing();
                int schedulingPadding = getPadding();
                int schedulingNumCols = getSpanCount();
                int schedulingColIndex = lp.getSpanIndex();

                // The amount of pixels to spread across items if each item is equally wide.
                // Each item is given the same amount of spacing on each side, plus an extra "padding"
                // on the edges.
                int maxTotalPadding = 2 * schedulingPadding + (schedulingNumCols - 1) * schedulingSpacing;
                // Example with 3 columns, padding 30 and spacing 36: 2 * 30 + 2 * 36 = 132, so
                // each item gives up 44px. Any remainder of the division is dropped.
                int paddingPerColumn = maxTotalPadding / getSpanCount();

                // the left-most column (index 0) gets the full edge padding on its left side;
                // the padding part shrinks for columns further to the right.
                int additionalPadPart1 = schedulingPadding - (schedulingColIndex * schedulingPadding / schedulingNumCols);
                int additionalPadPart2 = -(schedulingColIndex * schedulingPadding / schedulingNumCols);
                // the additional spacing is similar, but only applies for the columns with index > 0.
                int additionalSpacing = schedulingColIndex * schedulingSpacing / schedulingNumCols;

                // With the numbers above, columns 0, 1 and 2 get left/right offsets of 30/14,
                // 22/22 and 14/30. That leaves 36px between columns and 30px at both edges.
                outRect.left = additionalPadPart1 + additionalPadPart2 + additionalSpacing;
                outRect.right = paddingPerColumn - outRect.left;
            }
        }
    }
}
