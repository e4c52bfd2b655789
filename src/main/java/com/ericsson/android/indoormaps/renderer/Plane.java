package com.ericsson.android.indoormaps.renderer;

/**
 * This class represents a plane in 3D space, given by a point on the plane
 * and the plane normal.
 */
public class Plane {
    /**
     * Both vectors are kept as passed, by reference; the normal is not normalized here.
     */
    final Vec3 point;
    final Vec3 normal;

    /**
     * Constructs the plane from a point and a plane normal
     * 
     * @param point
     *            A point on the plane
     * @param normal
     *            The plane normal
     */
    public Plane(Vec3 point, Vec3 normal) {
        this.point = point;
        this.normal = normal;
    }
}
