/*
 * Immutable LineWidth.ModelSpace made of a float value and a required LineWidth.Detail; equality
 * and hashing cover both.
 */
package com.velnenor.sonymap.floorplan;

final class AutoValue_LineWidth_ModelSpace extends LineWidth.ModelSpace {

    private final float value;
    private final LineWidth.Detail detail;

    AutoValue_LineWidth_ModelSpace(
            float value,
            LineWidth.Detail detail) {
        this.value = value;
        // The float is assigned before this check, but a null detail still throws from the
        // constructor, so no half-built instance is returned.
        if (detail == null) {
            throw new NullPointerException("Null detail");
        }
        this.detail = detail;
    }

    @Override
    protected float value() {
        return value;
    }

    @Override
    protected LineWidth.Detail detail() {
        return detail;
    }

    @Override
    public String toString() {
        return "ModelSpace{"
                + "value=" + value + ", "
                + "detail=" + detail
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LineWidth.ModelSpace) {
            LineWidth.ModelSpace that = (LineWidth.ModelSpace) o;
            // The value compares by bit pattern, so NaN matches NaN and 0.0f differs from -0.0f.
            // The detail compares with its own equals.
            return (Float.floatToIntBits(this.value) == Float.floatToIntBits(that.value()))
                    && (this.detail.equals(that.detail()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= Float.floatToIntBits(this.value);
        h *= 1000003;
        h ^= this.detail.hashCode();
        return h;
    }

}
