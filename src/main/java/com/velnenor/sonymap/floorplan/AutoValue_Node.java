/*
 * Immutable Node that pairs an integer id with a non-null point. Two nodes are equal only when
 * both the id and the point match.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;

final class AutoValue_Node extends Node {

    private final int id;
    private final PointF point;

    AutoValue_Node(
            int id,
            PointF point) {
        this.id = id;
        // Only the point is checked for null. The id is a primitive, so any int is accepted,
        // including negative values.
        if (point == null) {
            throw new NullPointerException("Null point");
        }
        this.point = point;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public PointF getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return "Node{"
                + "id=" + id + ", "
                + "point=" + point
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Node) {
            Node that = (Node) o;
            return (this.id == that.getId())
                    && (this.point.equals(that.getPoint()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // The id is XORed in directly, so for id 5 the running hash is 1000003 ^ 5 = 1000006
        // before the next multiply.
        h ^= this.id;
        h *= 1000003;
        h ^= this.point.hashCode();
        return h;
    }

}
