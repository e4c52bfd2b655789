package com.velnenor.sonymap.renderer;

/**
 * A half line from origin along direction; both are kept by reference.
 */
public class Ray {
    public final Vec3 origin;
    public final Vec3 direction;

    public Ray(Vec3 origin, Vec3 direction) {
        this.origin = origin;
        this.direction = direction;
    }
}
