/*
 * Immutable LineWidth.Dp that wraps one float and is compared and hashed by its bit pattern.
 */
package com.velnenor.sonymap.floorplan;

final class AutoValue_LineWidth_Dp extends LineWidth.Dp {

    private final float value;

    AutoValue_LineWidth_Dp(
            float value) {
        this.value = value;
    }

    @Override
    protected float value() {
        return value;
    }

    @Override
    public String toString() {
        return "Dp{"
                + "value=" + value
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LineWidth.Dp) {
            LineWidth.Dp that = (LineWidth.Dp) o;
            // Comparing floatToIntBits makes NaN equal to itself and 0.0f unequal to -0.0f, which
            // keeps equals consistent with hashCode.
            return (Float.floatToIntBits(this.value) == Float.floatToIntBits(that.value()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // For 1.0f this XORs 1000003 with 0x3F800000.
        h ^= Float.floatToIntBits(this.value);
        return h;
    }

}
