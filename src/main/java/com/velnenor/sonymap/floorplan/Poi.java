/*
 * A point of interest backed by its node and its raw tag map. Each MapItem accessor reads one tag
 * and returns null when that tag is absent. The POI is selectable unless focusable is "false" in
 * any letter case, so a missing tag means selectable. The center is the node's point.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;

import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class Poi implements MapItem {

    protected abstract Map<String, String> getTags();

    public abstract Node getNode();

    public String getName() {
        return getTags().get("name");
    }

    public String getType() {
        return getTags().get("poi:type");
    }

    public String getUuid() {
        return getTags().get("id");
    }

    public boolean getSelectable() {
        String focusable = getTags().get("focusable");
        return (!"false".equalsIgnoreCase(focusable));
    }

    public String getContentUrl() {
        return getTags().get("content_url");
    }

    public PointF getCenter() {
        return getNode().getPoint();
    }

    public static Poi create(Map<String, String> tags, Node node) {
        return new AutoValue_Poi(tags, node);
    }
}
