/*
 * AutoValue type that pairs a node id with its position. create builds a new PointF from x and y,
 * and getX and getY read that point.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Node {

    public abstract int getId();

    public abstract PointF getPoint();

    public float getX() {
        return getPoint().x;
    }

    public float getY() {
        return getPoint().y;
    }

    public static Node create(int id, float x, float y) {
        return new AutoValue_Node(id, new PointF(x, y));
    }
}
