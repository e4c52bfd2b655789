/*
 * Immutable DroppedPin holding a single non-null center point; equality and hashing depend on that
 * point alone.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;

final class AutoValue_DroppedPin extends DroppedPin {

    private final PointF center;

    AutoValue_DroppedPin(
            PointF center) {
        // A null center is rejected here, so equals and hashCode can use center without checking
        // it.
        if (center == null) {
            throw new NullPointerException("Null center");
        }
        this.center = center;
    }

    @Override
    public PointF getCenter() {
        return center;
    }

    @Override
    public String toString() {
        return "DroppedPin{"
                + "center=" + center
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof DroppedPin) {
            DroppedPin that = (DroppedPin) o;
            return (this.center.equals(that.getCenter()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // With only one field, the result is 1000003 ^ center.hashCode().
        h ^= this.center.hashCode();
        return h;
    }

}
