/*
 * Three-float vector for the renderer's math: instance methods change this vector in place, while
 * the static dot, cross and subtract read their arguments and write to a result or a fresh copy.
 * The components sit in the public values array, x, y and z at indices 0 to 2.
 */
package com.velnenor.sonymap.renderer;

import java.util.Locale;

public class Vec3 {

    /**
     * Lengths at or below this count as zero in normalize().
     */
    private static final float EPSILON = 1e-4f;

    public final float[] values = new float[3];

    public Vec3(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    /**
     * The values array is already allocated by its field initializer when set runs here.
     */
    public Vec3(Vec3 o) {
        set(o);
    }

    public Vec3() {
        this(0, 0, 0);
    }

    public void set(Vec3 o) {
        values[0] = o.values[0];
        values[1] = o.values[1];
        values[2] = o.values[2];
    }

    /**
     * The w component is dropped.
     */
    public void set(Vec4 o) {
        values[0] = o.values[0];
        values[1] = o.values[1];
        values[2] = o.values[2];
    }

    public static float dot(Vec3 a, Vec3 b) {
        return a.values[0] * b.values[0]
                + a.values[1] * b.values[1]
                + a.values[2] * b.values[2];
    }

    /**
     * result = a x b; result may be one of the arguments.
     */
    public static void cross(Vec3 result, Vec3 a, Vec3 b) {
        // All three components are computed into locals before any is written, which is what
        // allows result to be a or b.
        float x = a.values[1] * b.values[2] - a.values[2] * b.values[1];
        float y = a.values[2] * b.values[0] - a.values[0] * b.values[2];
        float z = a.values[0] * b.values[1] - a.values[1] * b.values[0];
        result.values[0] = x;
        result.values[1] = y;
        result.values[2] = z;
    }

    public float length() {
        return (float) Math.sqrt(dot(this, this));
    }

    public void add(Vec3 o) {
        values[0] += o.values[0];
        values[1] += o.values[1];
        values[2] += o.values[2];
    }

    public void subtract(Vec3 o) {
        values[0] -= o.values[0];
        values[1] -= o.values[1];
        values[2] -= o.values[2];
    }

    /**
     * Works on a copy and leaves its arguments unchanged.
     */
    public static Vec3 subtract(Vec3 a, Vec3 b) {
        Vec3 result = new Vec3(a);
        result.subtract(b);
        return result;
    }

    public void scale(float s) {
        values[0] *= s;
        values[1] *= s;
        values[2] *= s;
    }

    /**
     * Divides by the length, so (3, 4, 0) of length 5 becomes (0.6, 0.8, 0); a length of at most
     * EPSILON gives the zero vector instead of dividing by nearly zero.
     */
    public void normalize() {
        float length = length();
        if (length > EPSILON) {
            scale(1 / length);
        } else {
            values[0] = 0;
            values[1] = 0;
            values[2] = 0;
        }
    }

    @Override
    public String toString() {
        // Uses the default locale, so the decimal separator may be a comma; each value takes at
        // least five characters with two decimals.
        return String.format(Locale.getDefault(), "[ %5.2f %5.2f %5.2f ]",
                values[0], values[1], values[2]);
    }
}
