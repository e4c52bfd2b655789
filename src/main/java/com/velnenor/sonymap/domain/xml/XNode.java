/*
 * Immutable point carrying an id, latitude and longitude, planar x and y, and a tag map. It also
 * offers a helper that computes the axis-aligned bounding rectangle of a node list in x/y space.
 * The builder zeroes all four coordinates, so only id and tags must be set before build.
 */
package com.velnenor.sonymap.domain.xml;

import android.graphics.RectF;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

import static java.lang.Math.max;
import static java.lang.Math.min;

@AutoValue
public abstract class XNode {

    /**
     * The rectangle is seeded with the first node and widened node by node. For example, nodes
     * (2,5), (1,7) and (4,3) give left 1, top 3, right 4 and bottom 7. top holds the minimum y and
     * bottom the maximum.
     */
    public static android.graphics.RectF calculateBounds(List<XNode> nodes) {
        final android.graphics.RectF bounds;
        switch (nodes.size()) {
            // An empty list yields a zero rectangle at the origin rather than null, which looks
            // the same as the result for a single node at (0,0).
            case 0:
                bounds = new android.graphics.RectF(0, 0, 0, 0);
                break;
            default:
                XNode firstNode = nodes.get(0);
                bounds = new android.graphics.RectF(
                        firstNode.x(), firstNode.y(), firstNode.x(), firstNode.y());

                for (int i = 1; i < nodes.size(); ++i) {
                    XNode node = nodes.get(i);

                    float x = node.x();
                    float y = node.y();

                    bounds.left = min(bounds.left, x);
                    bounds.right = max(bounds.right, x);
                    bounds.top = min(bounds.top, y);
                    bounds.bottom = max(bounds.bottom, y);
                }
                break;
        }

        return bounds;
    }

    /**
     * Coordinates default to zero, but id and tags have no default, so build throws
     * IllegalStateException if either is unset.
     */
    static Builder builder() {
        return new AutoValue_XNode.Builder()
                .setLatitude(0.0)
                .setLongitude(0.0)
                .setX(0f)
                .setY(0f);
    }

    @AutoValue.Builder
    abstract static class Builder {
        abstract Builder setId(int id);
        abstract Builder setLatitude(double latitude);
        abstract Builder setLongitude(double longitude);
        abstract Builder setX(float x);
        abstract Builder setY(float y);
        abstract Builder setTags(Map<String, String> tags);
        abstract XNode build();
    }

    public abstract int id();
    public abstract double latitude();
    public abstract double longitude();
    public abstract float x();
    public abstract float y();
    public abstract Map<String, String> tags();
}
