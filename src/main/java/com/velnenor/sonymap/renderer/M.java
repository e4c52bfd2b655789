/*
 * Wraps a 16-float column-major array and forwards each operation to android.opengl.Matrix, which
 * either changes that array in place or writes into a result matrix passed in. Both constructors
 * start from identity. postConcat multiplies through one static scratch array shared by all
 * instances, and holds its lock so that two threads concatenating at once don't overwrite each
 * other's product.
 */
package com.velnenor.sonymap.renderer;

import android.opengl.Matrix;

import java.util.Locale;

/**
 * 4x4 float matrix.
 */
public class M {
    /**
     * Shared by every instance and touched only inside postConcat under its own lock, because
     * multiplyMM must not write into an array that is also one of its inputs.
     */
    private static final float[] sTmpValues = new float[16];

    /** Matrix data in column-major order, length = 16. */
    final float[] values = new float[16];

    public M() {
        setIdentity(this);
    }

    /**
     * Identity concatenated with m leaves exactly m's values, so this acts as a copy constructor.
     */
    public M(M m) {
        setIdentity(this);
        postConcat(m);
    }

    static void setIdentity(M m) {
        Matrix.setIdentityM(m.values, 0);
    }

    public void set(float[] rhs) {
        for (int i = 0; i < 16; i++) {
            this.values[i] = rhs[i];
        }
    }

    public void set(M rhs) {
        set(rhs.values);
    }

    public float getScaleX() {
        return this.values[0];
    }

    /**
     * Replaces the whole matrix with a view matrix rather than composing with what was there.
     */
    public void lookAt(Vec3 eye, Vec3 center, Vec3 up) {
        Matrix.setLookAtM(values, 0,
                eye.values[0], eye.values[1], eye.values[2],
                center.values[0], center.values[1], center.values[2],
                up.values[0], up.values[1], up.values[2]);
    }

    /**
     * Also overwrites every value, so a projection can't be stacked onto an existing transform
     * this way.
     */
    public void project3d(float fovInDegrees, float aspect, float near, float far) {
        Matrix.perspectiveM(values, 0, fovInDegrees, aspect, near, far);
    }

    // writes the inverse into 'result'
    // returns "Whether the matrix could be inverted. true is treated as success"
    public boolean invert(M result) {
        return Matrix.invertM(result.values, 0, values, 0);
    }

    // writes the transpose into 'result'
    public void transpose(M result) {
        Matrix.transposeM(result.values, 0, values, 0);
    }

    // result = this * q
    public void map(Vec4 result, Vec4 q) {
        Matrix.multiplyMV(result.values, 0, values, 0, q.values, 0);
    }

    // gl are matrices column major, transposed, vector is on left side
    // rhs * this -> this
    public void postConcat(M rhs) {
        // The product rhs * this lands in the scratch array first and is then copied back, since
        // values is itself an input of the multiplication.
        synchronized (sTmpValues) {
            Matrix.multiplyMM(sTmpValues, 0, rhs.values, 0, values, 0);
            set(sTmpValues);
        }
    }

    /**
     * Rotations and translate work in place and compose with the current contents instead of
     * replacing them.
     */
    public void rotateX(float degrees) {
        Matrix.rotateM(values, 0, degrees, 1.f, 0.f, 0.f);
    }

    public void rotateY(float degrees) {
        Matrix.rotateM(values, 0, degrees, 0.f, 1.f, 0.f);
    }

    public void rotateZ(float degrees) {
        Matrix.rotateM(values, 0, degrees, 0.f, 0.f, 1.f);
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(values, 0, x, y, z);
    }

    @Override
    public String toString() {
        // Prints in storage order, so each printed row is one column of the matrix; the device
        // locale decides the decimal separator.
        return String.format(Locale.getDefault(),
                "[%n %5.2f %5.2f %5.2f %5.2f%n %5.2f %5.2f %5.2f %5.2f%n %5.2f %5.2f %5.2f %5.2f%n %5.2f %5.2f %5.2f %5.2f ]",
                values[0], values[1], values[2], values[3],
                values[4], values[5], values[6], values[7],
                values[8], values[9], values[10], values[11],
                values[12], values[13], values[14], values[15]);
    }
}
