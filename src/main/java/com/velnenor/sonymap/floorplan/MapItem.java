/*
 * Describes a map item's name, id, selectability, content URL and center point.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;

public interface MapItem {
    String getName();

    String getUuid();

    boolean getSelectable();

    String getContentUrl();

    PointF getCenter();
}
