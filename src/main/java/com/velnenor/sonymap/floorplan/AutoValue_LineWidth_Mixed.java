/*
 * Immutable LineWidth.Mixed that pairs two other LineWidth values, one held as dp and one as
 * modelSpace, and derives equality, hashing and the text form from both.
 */
package com.velnenor.sonymap.floorplan;

final class AutoValue_LineWidth_Mixed extends LineWidth.Mixed {

    private final LineWidth dp;
    private final LineWidth modelSpace;

    AutoValue_LineWidth_Mixed(
            LineWidth dp,
            LineWidth modelSpace) {
        // Both parts are required, and a null for either throws from the constructor. The dp check
        // runs first, so when both are null the message names dp.
        if (dp == null) {
            throw new NullPointerException("Null dp");
        }
        this.dp = dp;
        if (modelSpace == null) {
            throw new NullPointerException("Null modelSpace");
        }
        this.modelSpace = modelSpace;
    }

    @Override
    protected LineWidth dp() {
        return dp;
    }

    @Override
    protected LineWidth modelSpace() {
        return modelSpace;
    }

    @Override
    public String toString() {
        return "Mixed{"
                + "dp=" + dp + ", "
                + "modelSpace=" + modelSpace
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LineWidth.Mixed) {
            LineWidth.Mixed that = (LineWidth.Mixed) o;
            // Equality delegates to each part's own equals, so the parts compare by whatever rules
            // their own types define; both must match.
            return (this.dp.equals(that.dp()))
                    && (this.modelSpace.equals(that.modelSpace()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.dp.hashCode();
        h *= 1000003;
        // The fields are folded in a fixed order, so swapping the dp and modelSpace values
        // generally changes the hash.
        h ^= this.modelSpace.hashCode();
        return h;
    }

}
