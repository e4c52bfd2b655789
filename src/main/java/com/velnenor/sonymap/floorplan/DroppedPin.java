/*
 * A MapItem for a pin that has only a center point. It reports no name, uuid or content URL and is
 * never selectable.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;

public abstract class DroppedPin implements MapItem {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getUuid() {
        return null;
    }

    @Override
    public boolean getSelectable() {
        return false;
    }

    @Override
    public String getContentUrl() {
        return null;
    }

    /**
     * The point must be non-null; the concrete class throws NullPointerException otherwise.
     */
    public static DroppedPin create(PointF point) {
        return new AutoValue_DroppedPin(point);
    }

    @Override
    public abstract PointF getCenter();

}
