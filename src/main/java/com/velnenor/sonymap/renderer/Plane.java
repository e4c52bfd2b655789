/*
 * Keeps the point and normal by reference; neither is copied or normalized.
 */
package com.velnenor.sonymap.renderer;

public class Plane {
    final Vec3 point;
    final Vec3 normal;

    public Plane(Vec3 point, Vec3 normal) {
        this.point = point;
        this.normal = normal;
    }
}
