/*
 * Draws a vertical bar of floors with pin lines between them, a selected-floor thumb and a
 * location thumb, and lets the user drag the selected thumb to pick a floor. Floor data comes from
 * a FloorAdapter whose observer marks the data changed and calls refreshFloorData, which sets
 * thumb text, indexes and visibility and then requests layout. onMeasure sizes the thumbs and the
 * view, onLayout places the bar bounds and the thumbs and redraws the cached bar and pin bitmaps,
 * and dispatchDraw paints shadows, bar and pins before the children. Touch events snap a Y
 * coordinate to a floor index and report the final choice to the adapter through onFloorSelected.
 * The first two children must be the thumbs, picked up in onFinishInflate before any other method
 * runs, and mirroring follows isLtr, which reads the screen orientation.
 */
package com.velnenor.sonymap.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Observable;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velnenor.sonymap.ui.SoftShadow;

import io.incubation.smartoffice.R;

/**
 * A custom view to display a vertical floor-select control.
 * Displays a vertical bar with a small pin mark between floors.
 * The selected floor is shown as a large thumb.
 * Depending on whether the current floor is the one with the user, a second thumb is shown
 * stacked with the first one.
 * This view adjusts to rtl/ltr views by mirroring itself.
 */
public class FloorSelectView extends ViewGroup {
    /**
     * Colors are ARGB ints, all fully opaque.
     */
    private static final int BAR_COLOR = 0xffffffff;
    private static final int BAR_OUTER_STROKE_COLOR = 0xffbebec0;
    private static final int BAR_INNER_STROKE_COLOR = 0xffffffff;
    private static final int PIN_COLOR = 0xffcccccc;
    /**
     * Shadow radii in dp; shadowExtent reserves the larger of the two as the margin around the
     * bar.
     */
    private static final float THUMB_SHADOW_RADIUS_DP = 8;
    private static final float BAR_SHADOW_RADIUS_DP = 5;
    private static final float BAR_WIDTH_DP = 18;
    private static final float BAR_CORNER_RADIUS_DP = 0;
    /** Extends the bar shape past its bounds on the thumb side. */
    private static final float BAR_CLIP_ADJUST_DP = 1.75f;
    private static final float BAR_OUTER_STROKE_WIDTH_DP = 0.75f;
    private static final float BAR_INNER_STROKE_WIDTH_DP = 1;
    /**
     * How far a thumb reaches under the bar edge; thumbExtraWidth subtracts it from the thumb
     * width, and onLayout puts the thumb's bar-side edge this far inside the bar.
     */
    private static final float THUMB_BAR_OVERLAP_DP = 4;
    /** Horizontal range for the hit box of the bar, which extends beyond the visible region. */
    private static final float BAR_HORIZONTAL_TOUCH_PADDING_DP = 16;
    /**
     * Pin marks are bitmaps PIN_HEIGHT_DP tall, inset from the thumb side of the bar by
     * PIN_START_PADDING_DP.
     */
    private static final float PIN_HEIGHT_DP = 6;
    private static final float PIN_START_PADDING_DP = 4;
    private static final float PIN_STROKE_WIDTH_DP = 1;
    /**
     * Per-floor height used only when the height spec is UNSPECIFIED; otherwise each floor gets
     * the selected thumb's height.
     */
    private static final float MIN_PREFERRED_FLOOR_HEIGHT_DP = 4;
    /**
     * Bar rectangle in view coordinates, excluding shadow and thumb space; set in onLayout and
     * read by floor geometry, hit testing and drawing.
     */
    private final Rect mBarBounds = new Rect();
    /** The bar bitmap after it's rendered, cached to optimize performance. */
    private Bitmap mBarBitmap;
    /** Paint used to fill the bar. */
    private final Paint mBarPaint = new Paint();
    /** Paint used to render the outer bar stroke. */
    private final Paint mBarOuterStrokePaint = new Paint();
    /** Paint used to render the inner bar stroke. */
    private final Paint mBarInnerStrokePaint = new Paint();
    /** Paint used to draw the pin line. */
    private final Paint mPinPaint = new Paint();
    /** The pin bitmap after it's rendered, cached to optimize performance. */
    private Bitmap mPinBitmap;
    /** Paint used to render everything. */
    private final Paint mPaint = new Paint();
    /** Paint used to render the pin bitmap. */
    private final Paint mPinBitmapPaint = new Paint();
    /** Temp working variable. */
    private final Rect mTmpRect = new Rect();
    /** Temp working variable. */
    private final RectF mTmpRectF = new RectF();
    /** View of the currently selected thumb. */
    private TextView mSelected;
    /** View of the location thumb. */
    private View mLocation;
    /** Background for the selected thumb view. */
    private FloorThumbDrawable mSelectedBackground;
    /** Background for the location thumb view. */
    private FloorThumbDrawable mLocationBackground;
    /** Soft shadow for the bar. */
    private SoftShadow mBarShadow;
    /** Soft shadow for the selected thumb. */
    private SoftShadow mSelectedShadow;
    /** Soft shadow for the location thumb. */
    private SoftShadow mLocationShadow;
    /** Layout listeners that refresh the thumb shadows; only used on SDK 17 and up. */
    private UpdateShadowListener mSelectedLayoutListener;
    private UpdateShadowListener mLocationLayoutListener;
    /** Set when the floor data changed since the last layout. */
    private boolean mDataChanged;
    /** When data is changed, we need to reposition the thumbs. These are the positions indexes. */
    private int mSelectedPosition;
    /**
     * A location index below zero hides the location thumb.
     */
    private int mLocationPosition;
    /**
     * Floor source; many methods treat a null adapter as a floor count of zero.
     */
    private FloorAdapter mAdapter;
    /**
     * Observer registered with the current adapter; a new one is created each time setAdapter gets
     * a non-null adapter.
     */
    private FloorObserver mFloorObserver;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while set, filterHitBox accepts any
     * touch event and extendSelected widens the selected thumb.
     */
    private boolean mDragging;
    /** The last Y location we read, used to place the selected thumb on layout while dragging. */
    private float mLastY = 0;

    public FloorSelectView(Context context) {
        this(context, null);
    }

    public FloorSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets up only the bar and pin paints; the thumbs and their backgrounds are configured in
     * onFinishInflate, once the inflated children have been added.
     */
    public FloorSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBarPaint.setColor(BAR_COLOR);
        mBarPaint.setAntiAlias(true);
        mBarOuterStrokePaint.setStyle(Paint.Style.STROKE);
        mBarOuterStrokePaint.setColor(BAR_OUTER_STROKE_COLOR);
        mBarOuterStrokePaint.setStrokeWidth(dp2px(BAR_OUTER_STROKE_WIDTH_DP));
        mBarOuterStrokePaint.setAntiAlias(true);
        mBarInnerStrokePaint.setStyle(Paint.Style.STROKE);
        mBarInnerStrokePaint.setColor(BAR_INNER_STROKE_COLOR);
        mBarInnerStrokePaint.setStrokeWidth(dp2px(BAR_INNER_STROKE_WIDTH_DP));
        mBarInnerStrokePaint.setAntiAlias(true);
        mPinPaint.setAntiAlias(true);
        mPinPaint.setColor(PIN_COLOR);
        mPinPaint.setStrokeWidth(dp2px(PIN_STROKE_WIDTH_DP));
        mPinPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order is fixed: index 0 must be a TextView showing the selected floor, and index 1
        // can be any view marking the location.
        mSelected = (TextView) getChildAt(0);
        mLocation = getChildAt(1);
        mSelectedBackground = new FloorThumbDrawable(getResources());
        mLocationBackground = new FloorThumbDrawable(getResources());
        mLocationBackground.setColor(getContext().getResources().getColor(R.color.my_location_color));
        mSelectedBackground.setColor(getContext().getResources().getColor(R.color.sony_map_primary_dark));
        // Applies mirroring and text gravity now that both thumbs and backgrounds exist.
        updateThumbDirection();
    }

    /**
     * Mirrors both thumb backgrounds and aligns the selected text to the outer side of the thumb;
     * run after inflation and on each configuration change because isLtr depends on orientation.
     */
    private void updateThumbDirection() {
        // First, clear the backgrounds before changing direction
        mSelected.setBackground(null);
        mLocation.setBackground(null);

        // Now fix the drawables and the text
        mSelectedBackground.setMirrored(!isLtr());
        mLocationBackground.setMirrored(!isLtr());
        mSelected.setBackground(mSelectedBackground);
        mLocation.setBackground(mLocationBackground);
        adjustHorizontalGravity(mSelected, isLtr() ? Gravity.LEFT : Gravity.RIGHT);
    }

    /**
     * Replaces only the horizontal gravity bits and keeps the vertical ones, e.g.
     * CENTER_VERTICAL|RIGHT becomes CENTER_VERTICAL|LEFT.
     */
    private void adjustHorizontalGravity(TextView textView, int horizontal) {
        int vertical = textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        textView.setGravity(vertical | horizontal);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateThumbDirection();
    }

    /**
     * The old observer is unregistered before the swap, so a replaced adapter no longer triggers
     * refreshes; a refresh then runs even for a null adapter, which clears the text and hides the
     * view.
     */
    public void setAdapter(FloorAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mFloorObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mFloorObserver = new FloorObserver() {
                @Override
                public void onDataChanged() {
                    mDataChanged = true;
                    refreshFloorData();
                }
            };
            mAdapter.registerObserver(mFloorObserver);
        }
        // Set before refreshing so the next onLayout moves the thumbs to the new floor indexes.
        mDataChanged = true;
        refreshFloorData();
    }

    /**
     * Copies the selection and location from the adapter into the view and requests layout;
     * onLayout reads mDataChanged to reposition the thumbs. The view stays hidden unless there are
     * at least two floors, e.g. a count of 1 sets the thumb text but leaves the view INVISIBLE.
     */
    private void refreshFloorData() {
        boolean visible = true;
        if (mAdapter == null || mAdapter.getCount() == 0) {
            mSelected.setText("");
            mSelectedPosition = 0;
            mLocationPosition = 0;
            mLocation.setVisibility(View.INVISIBLE);
            visible = false;
        } else {
            mSelectedPosition = mAdapter.getSelectedFloor();
            mLocationPosition = mAdapter.getLocationFloor();
            // The selected index is passed to getFloorName unchecked, so with a non-zero count the
            // adapter has to return a valid position.
            String floorNumber = mAdapter.getFloorName(mSelectedPosition);
            mSelected.setText(floorNumber);
            mLocation.setVisibility(mLocationPosition >= 0 ? VISIBLE : INVISIBLE);
        }
        visible = visible && mAdapter != null && mAdapter.getCount() > 1;
        setVisibility(visible ? VISIBLE : INVISIBLE);
        requestLayout();
    }

    /**
     * Treats portrait as left-to-right and any other orientation as mirrored; the layout direction
     * is not read.
     */
    private boolean isLtr() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Margin kept for shadows, the larger radius in px, e.g. 8dp at density 2 gives 16.
     */
    private int shadowExtent() {
        return dp2px(Math.max(BAR_SHADOW_RADIUS_DP, THUMB_SHADOW_RADIUS_DP));
    }

    /**
     * How far the selected thumb sticks out past the bar, floored at zero; e.g. a 60px thumb with
     * an 8px overlap gives 52.
     */
    private int thumbExtraWidth() {
        return Math.max(0, mSelected.getMeasuredWidth() - dp2px(THUMB_BAR_OVERLAP_DP));
    }

    /**
     * The selected thumb is widened when it sits on the location floor or is being dragged, so it
     * also spans the location thumb's width.
     */
    private boolean extendSelected() {
        return mAdapter != null && (mSelectedPosition == mLocationPosition || mDragging);
    }

    /**
     * Measures a thumb against the parent's own specs, with no space used, following the thumb's
     * layout params.
     */
    private void measureThumb(View thumb, int parentWidthSpec, int parentHeightSpec) {
        ViewGroup.LayoutParams lp = thumb.getLayoutParams();
        int ws = getChildMeasureSpec(parentWidthSpec, 0, lp.width);
        int hs = getChildMeasureSpec(parentHeightSpec, 0, lp.height);
        thumb.measure(ws, hs);
    }

    private void measureThumbFixed(View thumb, int w, int h) {
        int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        thumb.measure(ws, hs);
    }

    /**
     * Margin above and below the bar: the shadow extent or half the thumb height, whichever is
     * larger, so a thumb centred on the first or last floor stays inside the view.
     */
    private int verticalExtra() {
        return Math.max(
                shadowExtent(),
                mSelected.getMeasuredHeight() / 2
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure thumbs
        measureThumb(mSelected, widthMeasureSpec, heightMeasureSpec);
        measureThumb(mLocation, widthMeasureSpec, heightMeasureSpec);
        // Adds the location thumb's width minus its right padding (left when mirrored) plus the
        // selected thumb's left padding (right when mirrored); e.g. in ltr a 40px location thumb
        // with 6px right padding and 4px selected left padding gives 38px more.
        if (extendSelected()) {
            int extra = mLocation.getMeasuredWidth();
            if (isLtr()) {
                extra = (extra - mLocation.getPaddingRight()) + mSelected.getPaddingLeft();
            } else {
                extra = (extra - mLocation.getPaddingLeft()) + mSelected.getPaddingRight();
            }
            measureThumbFixed(mSelected, mSelected.getMeasuredWidth() + extra,
                    mSelected.getMeasuredHeight());
        }

        // Preferred size
        int width = dp2px(BAR_WIDTH_DP), height;
        // At least one floor is assumed, so a missing or empty adapter still gets a non-zero
        // preferred height.
        int count = Math.max(1, mAdapter == null ? 0 : mAdapter.getCount());
        // e.g. 5 floors with a 48px thumb under an AT_MOST spec ask for 240px before margins and
        // padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = count * dp2px(MIN_PREFERRED_FLOOR_HEIGHT_DP);
        } else {
            height = count * mSelected.getMeasuredHeight();
        }

        // Add extra space
        width += thumbExtraWidth();
        height += verticalExtra() * 2;
        width += shadowExtent();

        // Add padding
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        // resolveSize lets an EXACTLY spec replace the preferred size and an AT_MOST spec cap it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int extra;

        // Move the bar's bounds
        if (isLtr()) {
            extra = shadowExtent() + thumbExtraWidth();
        } else {
            extra = 0;
        }
        // In ltr the bar is pushed right by the shadow margin and thumb overhang, leaving room for
        // the thumbs on its left; mirrored, extra is 0, so the bar starts at the left padding and
        // the thumbs hang off its right edge.
        mBarBounds.set(
                getPaddingLeft() + (isLtr() ? extra : 0),
                getPaddingTop() + verticalExtra(),
                getPaddingLeft() + extra + dp2px(BAR_WIDTH_DP),
                getHeight() - getPaddingBottom() - verticalExtra());

        // Lay out the thumbs at the origin
        if (isLtr()) {
            int thumbRight = mBarBounds.left + dp2px(THUMB_BAR_OVERLAP_DP);
            mSelected.layout(thumbRight - mSelected.getMeasuredWidth(),
                    0, thumbRight, mSelected.getMeasuredHeight());
            mLocation.layout(thumbRight - mLocation.getMeasuredWidth(),
                    0, thumbRight, mLocation.getMeasuredHeight());
        } else {
            int thumbLeft = mBarBounds.right - dp2px(THUMB_BAR_OVERLAP_DP);
            mSelected.layout(thumbLeft, 0, thumbLeft + mSelected.getMeasuredWidth(),
                    mSelected.getMeasuredHeight());
            mLocation.layout(thumbLeft, 0, thumbLeft + mLocation.getMeasuredWidth(),
                    mLocation.getMeasuredHeight());
        }

        // Move the thumbs into their positions
        if (mDataChanged || changed) {
            if (mDragging) {
                int snapY = floorY(snapToFloor((int)mLastY));
                updateThumbPosition(mSelected, snapY);
            } else {
                updateThumbPosition(mSelected, floorY(mSelectedPosition));
            }
            updateThumbPosition(mLocation, floorY(mLocationPosition));
        }

        // Invalidate the bar
        updateBarBitmap(changed);
        updatePinBitmap(changed);

        // Invalidate shadows on SDK 17 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mDataChanged || changed) {
                mBarShadow.update(mBarBounds.width(), mBarBounds.height());
            }
        }

        // Reset change flag
        mDataChanged = false;
    }

    /**
     * Renders the bar into a bitmap the size of mBarBounds, at least 1x1 so createBitmap never
     * gets zero; the canvas is shifted so mBarBounds.left and top map to the bitmap origin. The
     * shape is stretched past the bitmap's right edge (left when mirrored) by the corner radius
     * plus the clip adjust, so that edge's strokes fall outside and are cut off.
     */
    private void updateBarBitmap(boolean changed) {
        int w = Math.max(1, mBarBounds.width());
        int h = Math.max(1, mBarBounds.height());
        if (mBarBitmap == null || changed) {
            mBarBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            mBarBitmap.eraseColor(0);
        }
        Canvas canvas = new Canvas(mBarBitmap);
        canvas.translate(-mBarBounds.left, -mBarBounds.top);
        float r = dp2px(BAR_CORNER_RADIUS_DP);

        float clipAdjust = dp2px(BAR_CLIP_ADJUST_DP);
        mTmpRectF.set(mBarBounds);
        if (isLtr()) {
            mTmpRectF.right += r + clipAdjust;
        } else {
            mTmpRectF.left -= r + clipAdjust;
        }

        // The inset keeps the centred outer stroke inside the bitmap; e.g. at density 2 dp2px
        // gives 1px, integer division halves it to 0, so the inset is 0.5px.
        float halfOuterStroke = dp2px(BAR_OUTER_STROKE_WIDTH_DP) / 2 + 0.5f;
        float innerStroke = dp2px(BAR_INNER_STROKE_WIDTH_DP);

        mTmpRectF.inset(halfOuterStroke, halfOuterStroke);
        canvas.drawRoundRect(mTmpRectF, r, r, mBarPaint);
        canvas.drawRoundRect(mTmpRectF, r, r, mBarOuterStrokePaint);
        // The inner stroke sits one inner-stroke width inside the outer one, and its radius
        // shrinks by the same amount to stay concentric.
        mTmpRectF.inset(innerStroke, innerStroke);
        r -= innerStroke;
        canvas.drawRoundRect(mTmpRectF, r, r, mBarInnerStrokePaint);
    }

    /**
     * Renders one horizontal line, the bar width minus the start padding, centred in a bitmap
     * PIN_HEIGHT_DP tall; dispatchDraw stamps it at each floor boundary. When mirrored the canvas
     * is flipped horizontally around the bitmap's centre.
     */
    private void updatePinBitmap(boolean changed) {
        int w = Math.max(1, mBarBounds.width() - dp2px(PIN_START_PADDING_DP));
        int h = Math.max(1, dp2px(PIN_HEIGHT_DP));
        if (mPinBitmap == null || changed) {
            mPinBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            mPinBitmap.eraseColor(0);
        }
        Canvas canvas = new Canvas(mPinBitmap);
        if (!isLtr()) {
            canvas.scale(-1, 1, w / 2.0f, 0);
        }
        float cy = h / 2.0f;
        canvas.drawLine(0, cy, w, cy, mPinPaint);
    }

    /**
     * Undoes the child's layout and translation offsets, so drawChild paints the thumb at the
     * canvas origin; the shadow is then placed at the thumb's position by drawThumbShadow.
     */
    private void drawTranslatedChild(Canvas canvas, View v) {
        canvas.translate(-v.getLeft() - v.getTranslationX(), -v.getTop() - v.getTranslationY());
        drawChild(canvas, v, 0);
    }

    /**
     * On SDK 17 and up, builds three shadows whose onDraw paints the bar bitmap or a thumb at the
     * origin, and ties the thumb shadows to thumb layout changes; below 17 the shadow fields stay
     * null, and each use of them is behind the same SDK check.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBarShadow = new SoftShadow(getContext(), dp2px(BAR_SHADOW_RADIUS_DP)) {
                @Override
                public void onDraw(Canvas canvas) {
                    canvas.drawBitmap(mBarBitmap, 0, 0, mPaint);
                }
            };
            mSelectedShadow = new SoftShadow(getContext(), dp2px(THUMB_SHADOW_RADIUS_DP)) {
                @Override
                public void onDraw(Canvas canvas) {
                    drawTranslatedChild(canvas, mSelected);
                }
            };
            mLocationShadow = new SoftShadow(getContext(), dp2px(THUMB_SHADOW_RADIUS_DP)) {
                @Override
                public void onDraw(Canvas canvas) {
                    drawTranslatedChild(canvas, mLocation);
                }
            };

            mSelectedLayoutListener = new UpdateShadowListener(mSelectedShadow);
            mLocationLayoutListener = new UpdateShadowListener(mLocationShadow);

            mSelected.addOnLayoutChangeListener(mSelectedLayoutListener);
            mLocation.addOnLayoutChangeListener(mLocationLayoutListener);
        }
    }

    /**
     * Reverses onAttachedToWindow, removing the listeners and releasing the shadows; they are
     * built again on the next attach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mSelected.removeOnLayoutChangeListener(mSelectedLayoutListener);
            mLocation.removeOnLayoutChangeListener(mLocationLayoutListener);
            mSelectedLayoutListener = null;
            mLocationLayoutListener = null;
            mBarShadow.release();
            mSelectedShadow.release();
            mLocationShadow.release();
        }
    }

    /**
     * Refreshes a thumb's shadow when its width, height or left edge changes, deferring the update
     * to just before the next draw; a top change alone is ignored, as thumbs move vertically by
     * translation.
     */
    private static class UpdateShadowListener implements View.OnLayoutChangeListener {
        private final SoftShadow mShadow;

        public UpdateShadowListener(SoftShadow shadow) {
            mShadow = shadow;
        }

        @Override
        public void onLayoutChange(final View v, int left, int top, int right, int bottom, int
                oldLeft, int oldTop, int oldRight, int oldBottom) {
            int oldW = oldRight - oldLeft;
            int oldH = oldBottom - oldTop;
            int w = right - left;
            int h = bottom - top;
            if (w != oldW || h != oldH || left != oldLeft) {
                v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself first so each layout change gives one update; returning
                        // true lets the draw go ahead.
                        v.getViewTreeObserver().removeOnPreDrawListener(this);
                        mShadow.update(w, h);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Splits the bar height into count equal slices with integer math, floor 0 at the top; e.g. a
     * 300px bar with 4 floors gives position 1 a top of 75 and a bottom of 150 relative to the
     * bar. The box is inset by the pin start padding on the thumb side, and with no floors it is
     * empty.
     */
    private void floorToBox(int position, Rect rect) {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count < 1) {
            rect.set(0, 0, 0, 0);
        } else {
            int availableHeight = mBarBounds.height();
            int top = position * availableHeight / count;
            int bottom = (position + 1) * availableHeight / count;
            int startPad = dp2px(PIN_START_PADDING_DP);
            int left = mBarBounds.left + (isLtr() ? startPad : 0);
            int right = mBarBounds.right - (!isLtr() ? startPad : 0);
            rect.set(left, mBarBounds.top + top, right, mBarBounds.top + bottom);
        }
    }

    /**
     * Centres a PIN_HEIGHT_DP strip on the floor box's bottom edge, the boundary with the next
     * floor; e.g. bottom 150 and a 12px pin give 144 to 156.
     */
    private void floorToPin(int position, Rect rect) {
        floorToBox(position, rect);
        int pinHeight = dp2px(PIN_HEIGHT_DP);
        rect.top = rect.bottom - pinHeight / 2;
        rect.bottom = rect.top + pinHeight;
    }

    /**
     * Vertical centre of a floor's box in view coordinates; with no floors it is 0.
     */
    private int floorY(int position) {
        floorToBox(position, mTmpRect);
        return (mTmpRect.bottom + mTmpRect.top) / 2;
    }

    /**
     * Maps a view Y to a floor index by clamping into the bar and scaling; e.g. bar top 20, height
     * 300, 4 floors and y 200 give barY 180 and floor 180*4/300 = 2. Clamping to height-1 keeps
     * the result below count, so a Y above or below the bar snaps to the first or last floor.
     */
    private int snapToFloor(int y) {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0) {
            return 0;
        } else {
            int barY = y - mBarBounds.top;
            return (clamp(barY, 0, mBarBounds.height() - 1) * count / mBarBounds.height());
        }
    }

    private int clamp(int val, int min, int max) {
        return Math.min(Math.max(val, min), max);
    }

    /**
     * Draws the shadow at the thumb's drawn position, layout plus translation; nothing happens
     * below SDK 17.
     */
    private void drawThumbShadow(Canvas canvas, View thumb, SoftShadow shadow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int thumbX = thumb.getLeft() + (int) thumb.getTranslationX();
            int thumbY = thumb.getTop() + (int) thumb.getTranslationY();
            shadow.draw(canvas, thumbX, thumbY, mPaint);
        }
    }

    /**
     * Order sets the stacking: shadows first, then the bar and pins over them, then the children
     * through super so the thumbs cover the bar. One pin goes between each pair of adjacent
     * floors, count-1 in all.
     */
    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        drawThumbShadow(canvas, mSelected, mSelectedShadow);
        // An invisible location thumb gets no shadow either.
        if (mLocation.getVisibility() == VISIBLE) {
            drawThumbShadow(canvas, mLocation, mLocationShadow);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBarShadow.draw(canvas, mBarBounds.left, mBarBounds.top, mPaint);
        }
        canvas.drawBitmap(mBarBitmap, mBarBounds.left, mBarBounds.top, mPaint);
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        final Rect rect = mTmpRect;
        for (int i = 0; i < count - 1; i++) {
            floorToPin(i, rect);
            canvas.drawBitmap(mPinBitmap, rect.left, rect.top, mPinBitmapPaint);
        }

        super.dispatchDraw(canvas);
    }

    /**
     * Truncates rather than rounds, e.g. 0.75dp at density 1.5 is 1.125 and gives 1px.
     */
    private int dp2px(float dp) {
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Only gestures starting on the bar, its widened touch zone or a thumb are consumed; after
     * ACTION_DOWN, mDragging makes filterHitBox accept each event until up or cancel. The thumb
     * snaps to the floor under the finger and its text follows, but the adapter is told of a
     * choice only on ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean handled = false;
        if (filterHitBox(event)) {
            int snapY = floorY(snapToFloor((int)event.getY()));
            mLastY = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDragging = true;
                    updateThumbPosition(mSelected, snapY);
                    updateThumbText((int)event.getY());
                    // Layout is requested so onMeasure widens the selected thumb now that
                    // mDragging is set.
                    requestLayout();
                    // Stops ancestors such as scroll containers from intercepting the rest of the
                    // gesture.
                    requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateThumbPosition(mSelected, snapY);
                    updateThumbText((int)event.getY());
                    mSelectedPosition = snapToFloor((int)event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    mDragging = false;
                    // Layout is requested so the selected thumb is measured again without the drag
                    // widening, keeping it only if the chosen floor is the location floor.
                    requestLayout();
                    updateThumbPosition(mSelected, snapY);
                    int floor = snapToFloor((int)event.getY());
                    mAdapter.onFloorSelected(floor);
                    mSelectedPosition = floor;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDragging = false;
                    // Restores the adapter's selection and thumb width without selecting a floor.
                    mDataChanged = true;
                    refreshFloorData();
                    break;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * The touch zone is the bar widened by the touch padding toward the thumbs (left in ltr, right
     * when mirrored), plus each thumb's hit rect, which includes its translation. Only ACTION_DOWN
     * can start a hit; once dragging, any position counts.
     */
    private boolean filterHitBox(MotionEvent event) {
        boolean hit = false;
        boolean isDown = event.getActionMasked() == MotionEvent.ACTION_DOWN;
        int x = (int)event.getX();
        int y = (int)event.getY();
        Rect rect = mTmpRect;
        rect.set(mBarBounds);
        if (isLtr()) {
            rect.left -= dp2px(BAR_HORIZONTAL_TOUCH_PADDING_DP);
        } else {
            rect.right += dp2px(BAR_HORIZONTAL_TOUCH_PADDING_DP);
        }
        boolean onBar = rect.contains(x, y);
        mSelected.getHitRect(rect);
        boolean onSelected = rect.contains(x, y);
        mLocation.getHitRect(rect);
        boolean onLocation = rect.contains(x, y);
        hit = mDragging || (isDown && (onBar || onSelected || onLocation));
        return hit;
    }

    /**
     * Labels the thumb with the floor under y; setText is skipped when the name is unchanged, so
     * moves within one floor leave the text alone.
     */
    private void updateThumbText(int y) {
        int floor = snapToFloor(y);
        if (mAdapter == null || floor >= mAdapter.getCount()) {
            return;
        }
        String floorNumber = mAdapter.getFloorName(floor);
        if (!TextUtils.equals(floorNumber, mSelected.getText())) {
            mSelected.setText(floorNumber);
        }
    }

    /**
     * Centres the thumb on y through translationY, leaving its layout untouched, then passes true
     * to the location background's setRoundCorners only when the two thumbs are at different
     * heights.
     */
    private void updateThumbPosition(View thumb, int y) {
        thumb.setTranslationY(y - thumb.getMeasuredHeight() / 2);
        mLocationBackground.setRoundCorners(mSelected.getTranslationY() !=
                mLocation.getTranslationY());
        invalidate();
    }

    /**
     * Calls each registered observer, last registered first, while synchronized on the observer
     * list.
     */
    public static class FloorObservable extends Observable<FloorObserver> {
        public void notifyDataChanged() {
            synchronized(mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onDataChanged();
                }
            }
        }
    }

    /**
     * Supplies the floor count, names and the selected and location indexes, and receives the
     * user's choice; subclasses call notifyDataChanged after changing these values so an attached
     * view refreshes.
     */
    public static abstract class FloorAdapter {
        FloorObservable mObservable = new FloorObservable();
        public void registerObserver(FloorObserver observer) {
            mObservable.registerObserver(observer);
        }
        public void unregisterObserver(FloorObserver observer) {
            mObservable.unregisterObserver(observer);
        }
        public void notifyDataChanged() {
            mObservable.notifyDataChanged();
        }
        public abstract int getCount();
        public abstract String getFloorName(int position);
        public abstract int getSelectedFloor();
        public abstract int getLocationFloor();
        public abstract int getDefaultFloor();
        public abstract void onFloorSelected(int selected);
    }

    /**
     * Fired by FloorAdapter.notifyDataChanged; the view's observer sets mDataChanged and calls
     * refreshFloorData.
     */
    public static interface FloorObserver {
        public void onDataChanged();
    }
}
