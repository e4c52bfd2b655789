/*
 * Flows its children left to right into rows, starting a new row whenever the next child does not
 * fit the remaining width. The number of rows can be limited, and each row can be centred.
 * onMeasure rebuilds the row model from scratch and onLayout places views straight from it, so
 * layout depends on the latest measure pass. Children that miss the row limit stay out of the
 * model and get zero-size bounds.
 */
package com.velnenor.sonymap.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DivLayout extends ViewGroup {

    /**
     * Sentinel for setNumberOfLines meaning the number of rows is unlimited.
     */
    private static final int ANY_NUMBER_OF_LINES = -1;

    /**
     * Rows built in onMeasure and read in onLayout; cleared at the start of every measure pass.
     */
    private final ArrayList<Row> mModel = new ArrayList<>();

    private int mNumLines = ANY_NUMBER_OF_LINES;
    private boolean mCenterJustify = false;

    public DivLayout(Context context) {
        this(context, null);
    }

    public DivLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect on the next measure pass; neither setter requests a layout itself.
     */
    public void setNumberOfLines(int lines) {
        mNumLines = lines;
    }

    public void setCenterJustify(boolean centerJustify) {
        mCenterJustify = centerJustify;
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        ArrayList<Row> model = mModel;
        model.clear();

        // An unspecified width is treated as unbounded, so all children then fit in one row.
        int width = MeasureSpec.getMode(wms) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(wms);
        model.add(new Row(width));
        int currentRow = 0;

        int num = getChildCount();
        final boolean linesRestricted = mNumLines != ANY_NUMBER_OF_LINES;
        for (int i = 0; i < num; i++) {
            Row row = model.get(currentRow);
            View v = getChildAt(i);
            measureChildWithMargins(v, wms, 0, hms, 0);
            // A child fits if its width does not exceed the space left in the row: with width 300
            // and a row already 220 wide, an 80px child fits and an 81px child starts a new row.
            if (v.getMeasuredWidth() > width - row.mRowWidth) {
                if (row.mViews.size() == 0) {
                    // Add it anyway
                    row.addView(v);
                } else {
                    // Start a new row and try again
                    model.add(new Row(width));
                    // currentRow counts rows started; with mNumLines 2, needing a third row makes
                    // it 2 and stops the loop. Otherwise the retry puts the same child on the new
                    // empty row, where it is always accepted, so the loop still advances.
                    currentRow++;

                    // No more!
                    if (linesRestricted && currentRow >= mNumLines) {
                        // Children after this point belong to no row and are laid out with zero
                        // size. The empty trailing row adds zero height.
                        break;
                    }

                    // Try again
                    i--;
                }
            } else {
                // All good
                row.addView(v);
            }
        }

        // Go through rows, finding needed dimensions.
        int totalHeight = 0;
        // Height is the sum of the row heights and width is the widest row, which Row caps at the
        // available width.
        int totalWidth = 0;
        for (Row r : model) {
            totalHeight += r.mRowHeight;
            totalWidth = Math.max(totalWidth, r.mRowWidth);
        }

        // Unless the width is EXACTLY, the width shrinks to the widest row and padding gets added.
        // Under EXACTLY the width is the spec size and padding is not added.
        if (MeasureSpec.getMode(wms) != MeasureSpec.EXACTLY) {
            width = totalWidth;
            width += getPaddingLeft() + getPaddingRight();
            totalHeight += getPaddingTop() + getPaddingBottom();
        }

        // Only the height is resolved against its spec; the width is either the exact spec size or
        // the widest row plus padding.
        int measuredHeight = resolveSize(totalHeight, hms);
        setMeasuredDimension(width, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x;
        int y = 0;
        int w = getWidth();
        // Rows hold a prefix of the children in child order, so counting placed views finds where
        // the unplaced ones begin.
        int placed = 0;

        for (Row row : mModel) {
            placed += row.mViews.size();
            // Centring uses the full view width: a 200px row in a 300px view starts at 50.
            x = mCenterJustify ? (w - row.mRowWidth) / 2 : 0;
            for (View v : row.mViews) {
                int rx = x + v.getMeasuredWidth();
                int ry = y + v.getMeasuredHeight();
                v.layout(x, y, rx, ry);
                x = rx;
            }
            y += row.mRowHeight;
        }

        // Children cut off by the line limit get empty bounds at the origin, so they draw nothing.
        for (int i = placed; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, 0, 0);
        }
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
    public boolean isOpaque() {
        return super.isOpaque();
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
     * One row of the model: its views in order, the tallest child's height, and the summed widths.
     */
    private static class Row {
        final int mMaxWidth;
        final ArrayList<View> mViews = new ArrayList<>();
        int mRowHeight;
        int mRowWidth;

        public Row(int maxWidth) {
            mMaxWidth = maxWidth;
        }

        void addView(View v) {
            final int height = v.getMeasuredHeight();
            if (height > mRowHeight) {
                mRowHeight = height;
            }

            // The cap only matters when an oversized child is forced into an empty row: a 150px
            // child in a 100px row leaves the row 100 wide.
            mRowWidth = Math.min(v.getMeasuredWidth() + mRowWidth, mMaxWidth);
            mViews.add(v);
        }
    }


}
