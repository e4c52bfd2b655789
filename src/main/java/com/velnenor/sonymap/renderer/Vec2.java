/*
 * Mutable two-component float vector. Instance methods change values in place, while the static
 * add, subtract, scale and normalize copy their first argument and leave their inputs untouched.
 */
package com.velnenor.sonymap.renderer;

import java.util.Locale;

public class Vec2 {

    private static final float EPSILON = 1e-4f;

    public final float[] values = new float[2];

    public Vec2(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    /**
     * Copies o's two entries into this vector's own array.
     */
    public Vec2(Vec2 o) {
        set(o);
    }

    public Vec2() {
        this(0, 0);
    }

    public void set(Vec2 o) {values[0] = o.values[0];
        values[1] = o.values[1];
    }

    /**
     * Copies only the first two entries of o's values.
     */
    public void set(Vec3 o) {
        values[0] = o.values[0];
        values[1] = o.values[1];
    }

    public static float dot(Vec2 a, Vec2 b) {
        return   a.values[0] * b.values[0]
                + a.values[1] * b.values[1];
    }

    public void add(Vec2 o) {
        values[0] = values[0] + o.values[0];
        values[1] = values[1] + o.values[1];
    }

    public static Vec2 add(Vec2 a, Vec2 b) {
        Vec2 result = new Vec2(a);
        result.add(b);
        return result;
    }

    public void subtract(Vec2 o) {
        values[0] = values[0] - o.values[0];
        values[1] = values[1] - o.values[1];
    }

    public static Vec2 subtract(Vec2 a, Vec2 b) {
        Vec2 result = new Vec2(a);
        result.subtract(b);
        return result;
    }

    public void scale(float s) {
        values[0] *= s;
        values[1] *= s;
    }

    public static Vec2 scale(Vec2 v, float s) {
        Vec2 result = new Vec2(v);
        result.scale(s);
        return result;
    }

    public void normalize() {
        float length = (float)Math.sqrt(dot(this, this));
        // Lengths at or below 1e-4 give the zero vector instead of dividing by a near-zero length;
        // otherwise (3, 4) has length 5 and becomes (0.6, 0.8).
        if (length > EPSILON) {
            scale(1 / length);
        }
        else {
            values[0] = 0;
            values[1] = 0;
        }
    }

    public static Vec2 normalize(Vec2 v) {
        Vec2 result = new Vec2(v);
        result.normalize();
        return result;
    }

    /**
     * Rotates by a quarter turn, mapping (x, y) to (-y, x): (1, 0) becomes (0, 1), so the result
     * is perpendicular to v.
     */
    public static Vec2 normal(Vec2 v) {
        return new Vec2(-v.values[1], v.values[0]);
    }

    @Override
    public String toString() {
        // Uses the default locale, so the decimal separator can differ between devices.
        return String.format(Locale.getDefault(), "[ %5.2f %5.2f ]", values[0], values[1]);
    }
}
