package com.velnenor.sonymap.renderer;

/**
 * Homogeneous vector, as M.map takes it: w 1 for a point, 0 for a direction.
 */
public class Vec4 {

    public final float[] values = new float[4];

    public Vec4(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    public Vec4(Vec3 v, float w) {
        this(v.values[0], v.values[1], v.values[2], w);
    }

    public Vec4() {
        this(0, 0, 0, 0);
    }

    public void subtract(Vec4 o) {
        values[0] -= o.values[0];
        values[1] -= o.values[1];
        values[2] -= o.values[2];
        values[3] -= o.values[3];
    }

    public void scale(float s) {
        values[0] *= s;
        values[1] *= s;
        values[2] *= s;
        values[3] *= s;
    }

    /**
     * The w component is dropped, with no perspective divide.
     */
    public Vec3 toVec3() {
        return new Vec3(values[0], values[1], values[2]);
    }
}
