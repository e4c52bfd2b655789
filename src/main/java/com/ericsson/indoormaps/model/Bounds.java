/*
 * Mutable rectangle of four float edges. The no-argument constructor leaves every edge at 0, and
 * the setters then fill the edges in one by one. Nothing checks that left is at most right or that
 * top is at most bottom, so callers must supply edges that follow the y-down rule in the class
 * comment.
 */
package com.ericsson.indoormaps.model;

/**
 * A map's extent. The y axis points down as on screen: top is the smallest y, bottom the largest.
 */
public class Bounds {

    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;

    public Bounds() {
    }

    /**
     * Arguments run left, top, right, bottom; passing y values in the other order yields a box
     * whose top is below its bottom.
     */
    public Bounds(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public float getLeft() {
        return mLeft;
    }

    public void setLeft(float left) {
        mLeft = left;
    }

    public float getTop() {
        return mTop;
    }

    public void setTop(float top) {
        mTop = top;
    }

    public float getRight() {
        return mRight;
    }

    public void setRight(float right) {
        mRight = right;
    }

    public float getBottom() {
        return mBottom;
    }

    public void setBottom(float bottom) {
        mBottom = bottom;
    }

    @Override
    public String toString() {
        return "Bounds[left=" + mLeft + ", top=" + mTop + ", right=" + mRight + ", bottom=" + mBottom + "]";
    }
}
