package com.ericsson.indoormaps.model;

/**
 * Immutable map node. Nodes are equal when their coordinates are, so they serve as keys for the
 * places where ways meet.
 */
public class Node {

    private final float mX;
    private final float mY;

    public Node(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    /**
     * @return the straight-line distance between the two nodes, in map units
     */
    public static double distanceBetween(Node a, Node b) {
        return Math.hypot(a.mX - b.mX, a.mY - b.mY);
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(mX) + Float.floatToIntBits(mY);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Node)) return false;
        Node other = (Node) obj;
        return Float.compare(mX, other.mX) == 0 && Float.compare(mY, other.mY) == 0;
    }
}
