/*
 * Shows a recorded history of location fixes as a chain of dots joined by lines, lets one fix be
 * selected, and reports taps on dots to a listener. setHistory turns platform Location objects
 * into Item values and keeps the selection on the same timestamp. draw and onSingleTapUp project
 * an item only when it lies in the building of the floor given to setCurrentFloor. That floor must
 * be set before drawing or tapping any item with a position. The selected index is shared by
 * drawing, by next, previous and setSelected, and by the getters.
 */
package com.velnenor.sonymap.ui.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.Overlay;
import com.velnenor.sonymap.mapview.Projection;
import com.velnenor.sonymap.renderer.Camera;
import com.velnenor.sonymap.renderer.Vec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DebugHistoryOverlay extends Overlay {

    private static final Class<?> TAG = DebugHistoryOverlay.class;

    /**
     * Dot radius in world units; draw and onSingleTapUp turn it into pixels the same way, so a tap
     * hits exactly the dot that was drawn.
     */
    private static final float RADIUS_METERS = 1f;


    private static final int MARKED_COLOR = 0xff5ba8e6;
    private static final int UNMARKED_COLOR = 0xffe6a15b;

    private static final int LINE_COLOR = 0x80808080;

    private static final int DEFAULT_ALPHA = 128;
    private static final int SELECTED_ALPHA = 255;


    private static final float LINE_WIDTH_DP = 1f;
    private static final float OUTLINE_WIDTH_DP = 1f;

    private List<Item> mItems = Collections.emptyList();
    /**
     * Index into mItems, or -1 when nothing is selected.
     */
    private int mSelectedIndex = -1;

    private final Paint mItemPaint = new Paint();
    private final Paint mLinePaint = new Paint();

    private Floor mCurrentFloor;

    private final ClickListener mClickListener;

    public DebugHistoryOverlay(Context context, ClickListener clickListener) {
        // Widths are given in dp and scaled by screen density; at density 2 both lines are 2 px
        // wide.
        float density = context.getResources().getDisplayMetrics().density;
        mItemPaint.setStrokeWidth(OUTLINE_WIDTH_DP * density);
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(LINE_WIDTH_DP * density);
        mClickListener = clickListener;
    }

    public void setCurrentFloor(Floor currentFloor) {
        mCurrentFloor = currentFloor;
    }

    /**
     * Shows the given history. Select the previously selected index, if possible. Otherwise, the last index.
     */
    public void setHistory(List<android.location.Location> locations) {
        List<Item> oldItems = mItems;
        mItems = convert(locations);
        // The old list and index must still be at hand here, because findSelected looks up the old
        // item's timestamp.
        mSelectedIndex = findSelected(oldItems, mSelectedIndex, mItems);
        if (Debug.DEBUGMODE) Debug.D.logD(TAG, "showing history size=" + mItems.size());
        invalidate();
    }

    private int findSelected(List<Item> items,
        int selectedIndex, List<Item> newItems) {
        // The first new item with the same timestamp as the old selection becomes selected. An old
        // selection at index 3 with timestamp 1000 moves to index 1 if the new list holds that
        // timestamp there.
        if (items != null && selectedIndex != -1) {
            // Use the same timestamp position in the new history.
            long timestamp = items.get(selectedIndex).timestamp();
            for (int i = 0; i < newItems.size(); i++) {
                if (newItems.get(i).timestamp() == timestamp) {
                    return i;
                }
            }
        }
        // With no match, the last item is selected; an empty new list gives -1, meaning no
        // selection.
        return newItems != null ? newItems.size() - 1 : -1;
    }

    private List<Item> convert(List<android.location.Location> locations) {
        List<Item> items = new ArrayList<Item>();
        if (locations != null) {
            for(android.location.Location location : locations) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                double accuracy = location.getAccuracy();
                long timestamp = location.getTime();
                // A GeoPoint is built only when both the floorID and buildingID extras are
                // present. Otherwise the item keeps a null position but is still added, so item
                // indexes always equal the input list's indexes.
                GeoPoint gp = null;
                Bundle extras = location.getExtras();
                boolean marked = false;
                if (extras != null) {
                    String floorId = extras.getString("floorID");
                    String buildingId = extras.getString("buildingID");
                    if (floorId != null && buildingId != null) {
                        gp = new GeoPoint(latitude, longitude);
                        gp.setFloorId(floorId);
                        gp.setBuildingId(buildingId);
                    }
                    marked = extras.getBoolean("marked");
                }
                Item item = Item.create(gp, accuracy, timestamp, marked);
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, Camera camera, Projection projection, float normFactor) {
        // The scale is inverted once, so every world size, dot or accuracy, becomes pixels by
        // multiplication.
        float worldToPx = 1f / camera.getPxToWorldScale();
        float radius = RADIUS_METERS * worldToPx;
        Vec2 prev = null;
        for(int i=0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            GeoPoint geoPoint = item.geoPoint();
            // Items without a position, or outside the current building, get no center and are not
            // drawn.
            Vec2 center = geoPoint == null ? null : toScreenCoord(projection, mapView, geoPoint);
            if (center != null) {
                boolean currentFloor = isCurrentFloor(geoPoint);
                boolean selected = (mSelectedIndex == i);

                Paint p = mItemPaint;
                p.setColor(item.marked() ? MARKED_COLOR : UNMARKED_COLOR);
                p.setAlpha(selected ? SELECTED_ALPHA : DEFAULT_ALPHA);
                // Dots on the current floor are filled; dots on other floors of the same building
                // are only outlined.
                p.setStyle(currentFloor ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawCircle(center.values[0], center.values[1], radius, p);
                if (selected) {
                    // The accuracy circle reuses the selected dot's paint at a third of its alpha
                    // (255 / 3 = 85), so it stays fainter than the dot.
                    p.setAlpha(p.getAlpha() / 3);
                    float accuracyRadius = (float) (item.accuracy() * worldToPx);
                    canvas.drawCircle(center.values[0], center.values[1], accuracyRadius, p);
                }

                // Lines join only consecutive visible items; a skipped item resets prev, which
                // breaks the chain instead of bridging the gap.
                if(prev != null) {
                    canvas.drawLine(prev.values[0], prev.values[1],
                        center.values[0], center.values[1], mLinePaint);
                }
                prev = center;
            }
            else {
                prev = null;
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MapView mapView, float screenX, float screenY) {
        Projection projection = mapView.getProjection();
        float worldToPx = 1f / mapView.getCamera().getPxToWorldScale();
        float radius = RADIUS_METERS * worldToPx;
        // Scanning from the last item backwards gives the hit to the most recent dot, which is the
        // one drawn on top where dots overlap.
        for(int i = mItems.size() - 1; i >= 0; i--) {
            Item item = mItems.get(i);
            GeoPoint geoPoint = item.geoPoint();
            Vec2 center = geoPoint == null ? null : toScreenCoord(projection, mapView, geoPoint);
            if (center != null) {
                float distance = (float) Math.hypot(screenX - center.values[0], screenY - center.values[1]);
                // A tap counts only strictly inside the radius, and the reported index is the
                // item's position in the history list.
                if (distance < radius) {
                    mClickListener.onClicked(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for points in another building, when the projection yields no location or
     * point, or when the MapView cannot place the point on screen.
     */
    private Vec2 toScreenCoord(Projection projection, MapView mapView, GeoPoint geoPoint) {
        if (isCurrentBuilding(geoPoint)) {
            com.velnenor.sonymap.geo.Location location = projection.getLocation(geoPoint);
            if (location != null) {
                PointF mapPoint = location.getPoint();
                if (mapPoint != null) {
                    return mapView.mapModelToScreen2D(mapPoint);
                }
            }
        }
        return null;
    }

    private boolean isCurrentBuilding(GeoPoint geoPoint) {
        return TextUtils.equals(geoPoint.getBuildingId(), mCurrentFloor.getBuilding().getBuildingId());
    }

    private boolean isCurrentFloor(GeoPoint geoPoint) {
        return TextUtils.equals(geoPoint.getFloorId(), mCurrentFloor.getFloorId());
    }

    public void next() {
        // With no selection the index stays -1. Otherwise it is clamped to the list ends, and a
        // redraw is requested in both cases.
        if (mSelectedIndex != -1) {
            mSelectedIndex = Math.min(mItems.size() - 1, mSelectedIndex + 1);
        }
        invalidate();
    }

    public void previous() {
        if (mSelectedIndex != -1) {
            mSelectedIndex = Math.max(0, mSelectedIndex - 1);
        }
        invalidate();
    }

    /**
     * Out-of-range indexes leave the selection unchanged, but a redraw is still requested.
     */
    public void setSelected(int index) {
        if (index >= 0 && index < mItems.size()) {
            mSelectedIndex = index;
        }
        invalidate();
    }

    public long getSelectedTimestamp() {
        return mSelectedIndex != -1 ? mItems.get(mSelectedIndex).timestamp() : -1;
    }

    public GeoPoint getSelectedGeoPoint() {
        return mSelectedIndex != -1 ? mItems.get(mSelectedIndex).geoPoint() : null;
    }

    public boolean hasPrevious() {
        return mSelectedIndex != -1 && mSelectedIndex > 0;
    }

    public boolean hasNext() {
        return mSelectedIndex != -1 && mSelectedIndex < mItems.size() - 1;
    }

    public interface ClickListener {

        void onClicked(int index);
    }

    abstract static class Item {

        static Item create(
            @Nullable GeoPoint geoPoint, double accuracy, long timestamp, boolean marked) {
            return new AutoValue_DebugHistoryOverlay_Item(geoPoint, accuracy, timestamp, marked);
        }

        @Nullable
        abstract GeoPoint geoPoint();

        abstract double accuracy();

        abstract long timestamp();

        abstract boolean marked();
    }

}
