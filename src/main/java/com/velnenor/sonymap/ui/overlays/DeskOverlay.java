/*
 * Marks a desk on the map with an icon and, after a tap on that icon, a bubble whose text invites
 * the user to move the desk. updateDeskLocation stores the desk's point and its building and floor
 * ids. draw projects the point and lays out the bubble from sizes computed once in the
 * constructor. onSingleTapUp toggles mShowText and hit-tests against the bounds the last draw set,
 * reporting a bubble tap to MoveDeskListener.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

import com.ericsson.android.indoormaps.MapView;
import com.ericsson.android.indoormaps.Projection;
import com.ericsson.android.indoormaps.data.MapData;
import com.ericsson.android.indoormaps.renderer.Camera;
import com.ericsson.android.indoormaps.renderer.Vec2;
import com.ericsson.indoormaps.model.Point;
import com.velnenor.sonymap.R;

public class DeskOverlay extends BaseOverlay {

    public static final int MY_DESK = 0;
    public static final int FRIEND_DESK = 1;

    private int mBubbleTextOffset;
    private NinePatchDrawable mBubbleDrawable;
    private int mBubbleHeight;
    private int mBubbleWidthHalf;
    private int mTextPosOffset;
    private MoveDeskListener mMoveDeskListener;
    private Paint mTextPaint = new Paint();
    private boolean mShowText = false;
    private String mLocationText;
    private int mBuildingId;
    private int mFloorId;
    private Point mPoint;

    private final Matrix mIdentity = new Matrix();
    private final float[] mScreenXY = new float[2];

    public interface MoveDeskListener {
        void onMoveDeskPressed();
    }

    public DeskOverlay(final Context context, final Point point, int buildingId, int floorId,
                       MoveDeskListener listener, int type) {
        // FRIEND_DESK selects the friend icon and turns on the pulse; any other type gets the
        // own-desk icon without a pulse, and the dot is off in both cases.
        super(context, (type == FRIEND_DESK) ?
                        R.drawable.sonymap_friend_desk : R.drawable.sonymap_my_desk,
                (type == FRIEND_DESK), false);

        mLocationText = context.getResources().getString(R.string.sonymap_my_desk_click_to_move);
        mMoveDeskListener = listener;
        updateDeskLocation(point, buildingId, floorId);
        // Sizes scale with font density: at scaledDensity 2 the text is 34 px high, its baseline
        // sits 68 px above the desk point and the bubble is 136 px tall; for text 200 px wide the
        // bubble half-width is 100 + 30 = 130, and the text starts 100 px left of the point.
        if (mLocationText != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.scaledDensity;
            int textHeight = (int) (17 * density);
            mTextPaint.setColor(0xff666666);
            mTextPaint.setTextSize(textHeight);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setStrokeWidth(1);
            mBubbleTextOffset = (int) (textHeight * 2.0f);
            float textWidth = mTextPaint.measureText(mLocationText);
            mBubbleDrawable =
                    (NinePatchDrawable)context.getResources()
                            .getDrawable(R.drawable.sonymap_bubble);
            int halfPad = (int)(15 * density);
            mBubbleWidthHalf = (int) (textWidth / 2.0f + halfPad);
            mTextPosOffset = mBubbleWidthHalf - halfPad;
            mBubbleHeight = 4 * textHeight;
        }
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView,
                     final Camera camera,
                     final Projection projection, final float scale) {
        final Vec2 vec = camera.mapModelToScreen2D(mPoint);

        final float screenX = vec.values[0];
        final float screenY = vec.values[1];
        drawBase(canvas, mapView, camera, scale, screenX, screenY);
        // The bubble's bottom edge sits on the desk point and it grows upward; the bounds set here
        // are the ones onSingleTapUp tests.
        if (mShowText && mLocationText != null) {
            int unscaledWidth = mBubbleWidthHalf;
            int l = (int) (screenX - unscaledWidth), t = (int) (screenY - mBubbleHeight);
            int r = (int) (unscaledWidth + screenX), b = (int) (screenY);

            mBubbleDrawable.setTargetDensity(canvas);
            mBubbleDrawable.setBounds(l, t, r, b);
            mBubbleDrawable.draw(canvas);
            canvas.drawText(mLocationText,
                    screenX - mTextPosOffset, screenY - mBubbleTextOffset,
                    mTextPaint);
        }
    }

    /**
     * Taps are handled only when a listener is set. While the bubble shows, any tap hides it, and
     * a tap inside it also fires onMoveDeskPressed; while it is hidden, a tap inside the icon
     * shows it. Returns true only on a hit.
     */
    @Override
    public boolean onSingleTapUp(MapData data, Camera camera,
                                 Projection projection, float x, float y) {
        boolean handled = false;
        if (mMoveDeskListener != null) {
            if (mShowText) {
                Rect oldBounds = mBubbleDrawable.getBounds();
                if (oldBounds.contains((int)x, (int)y)) {
                    mMoveDeskListener.onMoveDeskPressed();
                    handled = true;
                }
                mShowText = false;
            } else {
                Rect oldBounds = getDrawable().getBounds();
                if (oldBounds.contains((int)x, (int)y)) {
                    mShowText = true;
                    handled = true;
                }
            }
            invalidate();
        }
        return handled;
    }

    /**
     * Replaces the desk's point and its building and floor ids, and requests a redraw at the new
     * point.
     */
    public void updateDeskLocation(Point point, int buildingId, int floorId) {
        this.mPoint = point;
        this.mBuildingId = buildingId;
        this.mFloorId = floorId;
        invalidate();
    }

    public boolean isSameBuildingAndFloor(int buildingId, int floorId) {
        return buildingId == mBuildingId && floorId == mFloorId;
    }
}
