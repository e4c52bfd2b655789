package com.velnenor.sonymap.geo;

import android.graphics.Matrix;
import android.graphics.PointF;

public class GeoUtils {

    /**
     * Multiply degrees by RADIANS to get radians; DEGREES does the reverse.
     */
    public static final double RADIANS = Math.PI / 180.0;

    public static final double DEGREES = 180.0 / Math.PI;

    /**
     * Indices into the 3-element unit vectors used by rotate.
     */
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;

    // WGS84 Earth’s Ellipsoid
    private static final double WGS_84_A = 6378137.0;    // semi-major axis
    private static final double WGS_84_B = 6356752.31420; // semi-minor axis

    /**
     * This determines the spherical distance between two geo coords, using the
     * haversine formula.
     * <p>
     *
     * @param gp1 a GeoPoint
     * @param gp2 another GeoPoint
     * @return the distance from gp1 to gp2 in meters
     */
    public static double distanceBetween(GeoPoint gp1, GeoPoint gp2) {
        double phi1 = RADIANS * gp1.getLatitude();
        double phi2 = RADIANS * gp2.getLatitude();
        double dPhi = RADIANS * (gp1.getLatitude() - gp2.getLatitude());
        double dLambda = RADIANS * (gp1.getLongitude() - gp2.getLongitude());
        double a = hav(dPhi) + Math.cos(phi1) * Math.cos(phi2) * hav(dLambda);
        double sqrtA = Math.sqrt(a);
        // c is half the central angle, hence the factor 2.0 below. Example: one degree of latitude
        // is about 111,133 m.
        double c = Math.atan2(sqrtA, Math.sqrt(1.0 - a));
        double r = earthRadiusAtLatitude(phi1 + .5 * dPhi);

        return 2.0 * r * c;
    }

    /**
     * Haversine function.  Used to create the haversine formula.
     * <p>
     *
     * @param phi an angle in radians
     * @return hav(phi)
     */
    private static double hav(double phi) {
        // hav(φ) = sin²(φ / 2).
        double s = Math.sin(0.5 * phi);

        return s * s;
    }

    /**
     * Convenience method for rotating. Takes latitude and longitude in degrees.
     */
    public static GeoPoint rotate(GeoPoint gp,
                           double deltaPhiDeg,
                           double deltaLambdaDeg) {
        return rotate(gp, deltaPhiDeg, deltaLambdaDeg, true);
    }

    /**
     * Convenience method for reverse rotation. Takes latitude and longitude in degrees.
     */
    public static GeoPoint unrotate(GeoPoint gp,
                                 double deltaPhiDeg,
                                 double deltaLambdaDeg) {
        return rotate(gp, deltaPhiDeg, deltaLambdaDeg, false);
    }

    /**
     * Rotate portion of the Sphere to the location (0,0) or rotate back.
     *
     * @param gp             GeoPoint
     * @param deltaPhiDeg    latitude
     * @param deltaLambdaDeg longitude
     * @param forward        if forward rotation.
     * @return the rotated GeoPoint, keeping the building and floor ids of gp
     */
    public static GeoPoint rotate(GeoPoint gp,
                           double deltaPhiDeg,
                           double deltaLambdaDeg,
                           boolean forward) {
        // Works on a unit sphere vector, so the result does not depend on the ellipsoid.
        double lambda = RADIANS * gp.getLongitude();
        double phi = RADIANS * gp.getLatitude();
        double x = Math.cos(lambda) * Math.cos(phi);
        double y = Math.sin(lambda) * Math.cos(phi);
        double z = Math.sin(phi);

        double deltaLambda = RADIANS * deltaLambdaDeg;
        double deltaPhi = RADIANS * deltaPhiDeg;
        double[] in = {x, y, z};
        double[] tmp = new double[3];
        double[] out = new double[3];

        // Forward rotation moves (deltaPhiDeg, deltaLambdaDeg) to (0, 0). Reverse applies the
        // inverse rotations in the opposite order, so unrotate undoes rotate. Swapping the order
        // breaks this because the rotations do not commute.
        if (forward) {
            rotateZ(-1.0 * deltaLambda, in, tmp);
            rotateY(deltaPhi, tmp, out);
        } else {
            rotateY(-1.0 * deltaPhi, in, tmp);
            rotateZ(deltaLambda, tmp, out);
        }

        double lambda2 = Math.atan2(out[Y], out[X]);
        // atan2 against the horizontal length stays accurate near the poles, where asin(z) would
        // lose precision.
        double phi2 = Math.atan2(out[Z],
                Math.sqrt(out[X] * out[X] +
                                out[Y] * out[Y]
                )
        );

        GeoPoint gp2 = new GeoPoint(DEGREES * phi2, DEGREES * lambda2);
        // The ids are copied so a rotated point still shows which building and floor it came from.
        gp2.setBuildingId(gp.getBuildingId());
        gp2.setFloorId(gp.getFloorId());

        return gp2;
    }

    private static void rotateY(double a,
                                double[] src,
                                double[] dst) {
        // src and dst must be different arrays, because dst[X] is written before src[X] is read
        // again.
        dst[X] = Math.cos(a) * src[X] + Math.sin(a) * src[Z];
        dst[Y] = src[Y];
        dst[Z] = -Math.sin(a) * src[X] + Math.cos(a) * src[Z];
    }

    private static void rotateZ(double a,
                                double[] src,
                                double[] dst) {
        // src and dst must be different arrays, because dst[Y] still reads src[X].
        dst[X] = Math.cos(a) * src[X] - Math.sin(a) * src[Y];
        dst[Y] = Math.sin(a) * src[X] + Math.cos(a) * src[Y];
        dst[Z] = src[Z];
    }

    /**
     * Returns a constant earth radius; the given latitude is not used.
     *
     * @param phi latitude
     * @return earth radius in meters
     */
    public static double earthRadiusAtLatitude(double phi) {
        // The value lies between the WGS 84 semi-minor and semi-major axes.
        return 6367444.6570999995;
    }

    /**
     * Projects from geo coordinates to a point on a cartesian
     * system, centered at the given center point.
     *
     * @param gp        the GeoPoint
     * @param latCenter center latitude
     * @param lonCenter center longitude
     * @return a projected point in cartesian coordinates.
     */
    public static PointF projectCentered(GeoPoint gp, double latCenter, double lonCenter) {
        // Rotating first puts the center at (0, 0), where treating latitude and longitude as plane
        // coordinates distorts least. Error grows with distance from the center.
        GeoPoint centered = rotate(gp, latCenter, lonCenter);
        double x = RADIANS * centered.getLongitude();
        double y = RADIANS * centered.getLatitude();
        double radiansToMeters = earthRadiusAtLatitude(latCenter);

        // The factor 2 gives half-meter units. Example: 0.001 rad east of the center gives about
        // 12,735 units, which is 6,367 m.
        double halfMeterX = radiansToMeters * x * 2;
        double halfMeterY = radiansToMeters * y * 2;

        return new PointF((float)halfMeterX, (float)halfMeterY);
    }

    /**
     * Unproject from point on a cartesian system, centered at
     * the given center point.
     *
     * @param point     the coordinate point in a cartesian coordinate system
     * @param latCenter center latitude
     * @param lonCenter center longitude
     * @return the geo coordinates of the point
     */
    public static GeoPoint unprojectCentered(PointF point, double latCenter, double lonCenter) {
        double halfMeterX = point.x;
        double halfMeterY = point.y;
        double radiansToMeters = earthRadiusAtLatitude(latCenter);
        // Exact inverse of projectCentered. It divides by the same 2·radius and then unrotates.
        double x = halfMeterX / (2 * radiansToMeters);
        double y = halfMeterY / (2 * radiansToMeters);

        GeoPoint centered = new GeoPoint(y / RADIANS, x / RADIANS);
        return unrotate(centered, latCenter, lonCenter);
    }

    /**
     * Creates a matrix to transform map coords into world space coords (pixels).
     *
     * @param p1             p1
     * @param p2             p2
     * @param q1             q1
     * @param q2             q2
     * @param reflectYCoords reflectYCoords, true for reflection
     * @return a transform matrix
     */
    public static Matrix createMapToWorldTransform(PointF p1, PointF p2,
                                                   PointF q1, PointF q2, boolean reflectYCoords) {

        // Builds a similarity transform that maps p1 to q1 and p2 to q2, using uniform scale,
        // rotation and translation. The reflection comes first so that it applies to the raw map
        // coordinates. p1 and p2 are mirrored so the steps below work in reflected space.
        Matrix m = new Matrix();
        if (reflectYCoords) {
            m.preScale(1, -1);
            p1 = new PointF(p1.x, -p1.y);
            p2 = new PointF(p2.x, -p2.y);
        }

        PointF pv = new PointF(p2.x - p1.x, p2.y - p1.y); // get the vector from p1 to p2;
        PointF qv = new PointF(q2.x - q1.x, q2.y - q1.y); // get the vector from q1 to q2;
        float pa = (float)Math.atan2(pv.y, pv.x);         // get angle of pv with respect to x-axis
        float qa = (float)Math.atan2(qv.y, qv.x);         // get angle of qv
        // define the scaling factor as: qv.length() / pv.length();
        float s = qv.length() / pv.length();
        // p1 equal to p2 gives a zero-length pv, so s is infinite, or NaN if q1 also equals q2.
        if (Float.isInfinite(s) || Float.isNaN(s)) {
            throw new IllegalArgumentException("cannot create transform from [" + p1 + ", " + p2
                    + "] to [" + q1 + ", " + q2 + "]");
        }

        // set the rotation accordingly
        m.postTranslate(-p1.x, -p1.y);
        // postRotate takes degrees. Example: pv along x and qv along y rotate by 90.
        m.postRotate((qa - pa) / (float) RADIANS);
        m.postScale(s, s);
        m.postTranslate(q1.x, q1.y);
        return m;
    }
}
