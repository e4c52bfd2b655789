/*
 * Value type for a map coordinate whose equality and hash both compare the float values bit for
 * bit, so equal points hash alike and a Point works as a hash key.
 */
package com.ericsson.indoormaps.model;

/**
 * Immutable x-y coordinate in map space; equal when both coordinates are equal.
 */
public class Point {

    private final float mX;
    private final float mY;

    public Point(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(mX) + Float.floatToIntBits(mY);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Point)) return false;
        Point other = (Point) obj;
        // Float.compare counts NaN as equal to itself and 0.0 as unequal to -0.0, which matches
        // floatToIntBits in hashCode, so equal points always share a hash.
        return Float.compare(mX, other.mX) == 0 && Float.compare(mY, other.mY) == 0;
    }
}
