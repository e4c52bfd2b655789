package com.velnenor.sonymap.geo;

import android.graphics.PointF;

import com.velnenor.sonymap.floorplan.RefPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Latitude and longitude are in degrees and never change after construction. The building and
 * floor ids can be changed later and take no part in equals or hashCode.
 */
public class GeoPoint {

    // WGS 84 ellipsoid values
    private static final double SEMI_MAJOR_AXIS = 6378137;
    private static final double SEMI_MINOR_AXIS = 6356752.314245;
    private static final double FLATTENING = 0.003352810664775694;
    /**
     * The multiplication is done in int, giving 6371000 m, which fits easily.
     */
    private static final double MEAN_EARTH_RADIUS = 6371 * 1000; // Meter
    // e^2
    private static final double ECCENTRICITY_SQUARED = (2 * FLATTENING) - Math.pow(FLATTENING, 2);

    private final double mLatitude;
    private final double mLongitude;

    // Can be used to identify where a collection of geo points originates from
    private String mBuildingId = null;
    private String mFloorId = null;

    public GeoPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public GeoPoint(double latitude, double longitude, String buildingId, String floorId) {
        this(latitude, longitude);
        setBuildingId(buildingId);
        setFloorId(floorId);
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Haversine distance on a sphere of MEAN_EARTH_RADIUS, in meters. GeoUtils.distanceBetween
     * uses a different radius, so the two results differ slightly for the same points.
     */
    private static double calculateDistance(GeoPoint point1, GeoPoint point2) {
        double dLat = Math.toRadians(point2.getLatitude() - point1.getLatitude());
        double dLon = Math.toRadians(point2.getLongitude() - point1.getLongitude());

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(point1.getLatitude())) *
                        Math.cos(Math.toRadians(point2.getLatitude()))
                        * Math.sin(dLon / 2) * Math.sin(dLon / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = MEAN_EARTH_RADIUS * c; // Meter

        return distance;
    }

    /**
     * The three points are turned into ECEF meters, so the distances must also be meters. Height
     * is taken as 0 both going in and coming back.
     */
    public static GeoPoint calculateGeographicCoordinate(GeoPoint geoBound1, GeoPoint geoBound2,
                                                         GeoPoint geoBound3, double distanceBound1,
                                                         double distanceBound2,
                                                         double distanceBound3) {
        // Calculates X, Y, Z from the given geo points
        double[] ecef1 = convertLLHToXYZ(geoBound1);
        double[] ecef2 = convertLLHToXYZ(geoBound2);
        double[] ecef3 = convertLLHToXYZ(geoBound3);
        double[] triPt = performTrilateration(distanceBound1, distanceBound2, distanceBound3, ecef1, ecef2,
                ecef3);

        // Convert back to geographic coordinate
        GeoPoint geoPoint = convertXYZToLLH(triPt);

        return geoPoint;
    }

    /**
     * Converts Earth-Centered, Earth-Fixed (ECEF), or X, Y, Z to Geographic or Latitude, Longitude
     *
     * @param ecefCoordinates (double[] with 3 items: X, Y, Z)
     * @return latitude and longitude (GeoPoint)
     */
    public static GeoPoint convertXYZToLLH(double[] ecefCoordinates) {
        // Calculate e'^2
        double eccentricitySquaredPrime = (SEMI_MAJOR_AXIS * SEMI_MAJOR_AXIS - SEMI_MINOR_AXIS *
                SEMI_MINOR_AXIS) / (SEMI_MINOR_AXIS * SEMI_MINOR_AXIS);

        // At a pole this is 0. The division below then gives ±Infinity, which atan maps to ±π/2.
        double horizontalRadius = Math.sqrt(Math.pow(ecefCoordinates[0], 2) +
                Math.pow(ecefCoordinates[1], 2));

        double theta = Math.atan(
                (ecefCoordinates[2] * SEMI_MAJOR_AXIS) / (horizontalRadius * SEMI_MINOR_AXIS));

        // Closed-form latitude with a single step and no iteration. No height is produced, only
        // latitude and longitude.
        double latRad = Math.atan((ecefCoordinates[2] + eccentricitySquaredPrime * SEMI_MINOR_AXIS *
                Math.pow(Math.sin(theta), 3))
                / (horizontalRadius - ECCENTRICITY_SQUARED * SEMI_MAJOR_AXIS *
                Math.pow(Math.cos(theta), 3))
        );

        double lat = Math.toDegrees(latRad);
        // atan2 keeps the quadrant, so longitude falls in the range -180 to 180.
        double lon = Math.toDegrees(Math.atan2(ecefCoordinates[1], ecefCoordinates[0]));

        GeoPoint geoPoint = new GeoPoint(lat, lon);

        return geoPoint;
    }

    /**
     * Converts from Geographic or Latitude, Longitude to Earth-Centered, Earth-Fixed
     * (ECEF), or X, Y, Z
     *
     * @param geoPoint the point to convert
     * @return double[] (X, Y, Z)
     */
    public static double[] convertLLHToXYZ(GeoPoint geoPoint) {
        double latRad = Math.toRadians(geoPoint.getLatitude());
        double lonRad = Math.toRadians(geoPoint.getLongitude());

        // Compute the radius of curvature
        double sinLat = Math.sin(latRad);

        // Prime vertical radius of curvature N = a / sqrt(1 - e²·sin²φ). Height above the
        // ellipsoid is assumed to be 0.
        double primeVerticalRadius = SEMI_MAJOR_AXIS / Math.sqrt(
                1 - ECCENTRICITY_SQUARED * Math.pow(sinLat, 2));

        double x = primeVerticalRadius * Math.cos(latRad) * Math.cos(lonRad);
        double y = primeVerticalRadius * Math.cos(latRad) * Math.sin(lonRad);
        // Z is scaled by (1 - e²) because the ellipsoid is flattened at the poles.
        double z = (1 - ECCENTRICITY_SQUARED) * primeVerticalRadius * Math.sin(latRad);

        double[] xyz = {x, y, z};

        return xyz;
    }

    /**
     * Performs trilateration to find a point from three points with three distance
     * radii.
     *
     * @param radius1 distance from the sought point to P1
     * @param radius2 distance from the sought point to P2
     * @param radius3 distance from the sought point to P3
     * @param P1      Canonical form P=(x, y, z) for point P1
     * @param P2      Canonical form P=(x, y, z) for point P2
     * @param P3      Canonical form P=(x, y, z) for point P3
     * @return the trilaterated point (x, y, z)
     */
    public static double[] performTrilateration(double radius1, double radius2, double radius3,
                                                double[] P1, double[] P2, double[] P3) {

        // Builds an orthonormal frame ex, ey, ez with P1 at the origin. P1 must differ from P2,
        // and P3 must not lie on the line P1P2, otherwise a length here is 0 and the result is
        // NaN.
        double[] ex = getUnitVector(P1, P2);
        double[] p1p3 = getVector(P1, P3);
        double projection = dotProduct(ex, p1p3);
        double[] iex = scalarMultiply(projection, ex);
        // getVector returns "to minus from", so this is p1p3 - iex. That is the part of P1P3
        // perpendicular to ex.
        double[] p1p3iex = getVector(iex, p1p3);
        double length = getVectorLength(p1p3iex);
        double[] ey = divideVector(p1p3iex, length);
        double[] ez = crossProduct(ex, ey);
        double baseLength = getVectorLength(getVector(P1, P2));
        double yComponent = dotProduct(ey, p1p3);

        // Intersection of the spheres around P1 and P2. Example: base 10, r1 6, r2 8 gives x = (36
        // - 64 + 100) / 20 = 3.6.
        double x = (Math.pow(radius1, 2) - Math.pow(radius2, 2) + Math.pow(baseLength, 2)) /
                (2 * baseLength);
        // Uses P3 at (projection, yComponent) in the local frame. yComponent is 0 when the points
        // are collinear.
        double y = ((Math.pow(radius1, 2) - Math.pow(radius3, 2) + Math.pow(projection, 2) +
                Math.pow(yComponent, 2)) / (2 * yComponent) - projection * x / yComponent);
        double radicand = Math.pow(radius1, 2) - Math.pow(x, 2) - Math.pow(y, 2);
        double z;
        // A negative radicand means the spheres do not meet, which happens with noisy distances.
        // Clamping z to 0 returns the closest point in the plane of the three points. Of the two
        // mirror solutions, the +ez side is always the one taken.
        if (radicand < 0) {
            z = 0;
        } else {
            z = Math.sqrt(radicand);
        }
        double[] xex = scalarMultiply(x, ex);
        double[] yey = scalarMultiply(y, ey);
        double[] zez = scalarMultiply(z, ez);
        double[] P1x = addVector(P1, xex);
        double[] P1xy = addVector(P1x, yey);

        double[] triPt = addVector(P1xy, zez);

        return triPt;
    }

    /**
     * @param u vector, x
     * @param v vector, y
     * @return vector result, x + y
     */
    private static double[] addVector(double[] u, double[] v) {
        double[] result = new double[u.length];

        for (int i = 0; i < u.length; i++) {
            result[i] = u[i] + v[i];
        }

        return result;
    }

    private static double[] crossProduct(double[] u, double[] v) {
        double x = u[1] * v[2] - u[2] * v[1];
        double y = u[2] * v[0] - u[0] * v[2];
        double z = u[0] * v[1] - u[1] * v[0];

        return new double[]{x, y, z};
    }

    private static double[] getUnitVector(double[] Node1, double[] Node2) {
        double[] u = getVector(Node1, Node2);
        double length = getVectorLength(u);
        double[] unitVector = new double[u.length];

        for (int i = 0; i < u.length; i++) {
            unitVector[i] = u[i] / length;
        }

        return unitVector;
    }

    /**
     * Divides each component in U with divider.
     *
     * @param u       vector to divide
     * @param divider the divider
     * @return U components / divider
     */
    private static double[] divideVector(double[] u, double divider) {
        double[] v = new double[u.length];

        for (int i = 0; i < u.length; i++) {
            v[i] = u[i] / divider;
        }

        return v;
    }

    /**
     * The scalar comes first and the vector second.
     */
    private static double[] scalarMultiply(double i, double[] ex) {
        double[] u = new double[ex.length];

        for (int j = 0; j < ex.length; j++) {
            u[j] = ex[j] * i;
        }

        return u;
    }

    public static double pythagoras(double x1, double y1, double x2, double y2) {
        double a = (x2 - x1);
        double b = (y2 - y1);

        return Math.sqrt(a * a + b * b);
    }

    /**
     * The vector is the difference between NodeFrom and NodeTo.
     *
     * @param NodeFrom The node of where the vector is begins
     * @param NodeTo   The node of where the vector ends
     * @return a vector with the same dimension as the parameter Node1 and Node2
     * @exception IllegalArgumentException Nodes has to contains the same number of dimensions.
     */
    private static double[] getVector(double[] NodeFrom, double[] NodeTo) throws
            IllegalArgumentException {
        // Both nodes must have the same number of components.
        if (NodeFrom.length != NodeTo.length) {
            throw new IllegalArgumentException(
                    "Nodes has to contains the same number of dimensions.");
        }
        double[] u = new double[NodeFrom.length];

        for (int i = 0; i < NodeFrom.length; i++) {

            u[i] = NodeTo[i] - NodeFrom[i];
        }
        return u;
    }

    private static double getVectorLength(double[] u) {
        double length = 0;

        for (double element : u) {
            length += element * element;
        }

        return Math.sqrt(length);
    }

    private static double dotProduct(double[] u, double[] v) {
        double result = 0.0;

        for (int i = 0; i < u.length; i++) {
            result += u[i] * v[i];
        }
        return result;
    }

    /**
     * Uses only latitude and longitude, matching equals. Bit patterns are used, so 0.0 and -0.0
     * hash differently.
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        long temp = Double.doubleToLongBits(mLatitude);

        result = prime * result + (int)(temp ^ (temp >>> 32));

        temp = Double.doubleToLongBits(mLongitude);

        result = prime * result + (int)(temp ^ (temp >>> 32));

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            GeoPoint other = (GeoPoint)obj;

            // Compared bit for bit: NaN equals NaN, while 0.0 and -0.0 are different.
            if (Double.doubleToLongBits(mLatitude) != Double.doubleToLongBits(other.mLatitude)) {
                return false;
            } else if (Double.doubleToLongBits(mLongitude) != Double.doubleToLongBits(
                    other.mLongitude)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return "latitude, longitude: " + mLatitude + ", " + mLongitude + ", buildingId: " +
                mBuildingId + ", floorId: " + mFloorId;
    }

    public void setBuildingId(String buildingId) {
        mBuildingId = buildingId;
    }

    public String getBuildingId() {
        return mBuildingId;
    }

    public void setFloorId(String floorId) {
        mFloorId = floorId;
    }

    public String getFloorId() {
        return mFloorId;
    }

    /*
     * Looks for a place on the map of the given geo coordinate
     *
     * @param referenceNodes
     * @return PointF a position on a map
     */
    public PointF getMapCoords(Collection<RefPoint> referenceNodes) {
        List<RefPoint> refPointsWithinTriangle = findRefPointsWithinTriangle(this, referenceNodes);
        GeoPoint geoBound1;
        GeoPoint geoBound2;
        GeoPoint geoBound3;
        PointF point1;
        PointF point2;
        PointF point3;

        ArrayList<RefPoint> bestRefs = new ArrayList<>();

        if (refPointsWithinTriangle != null && refPointsWithinTriangle.size() == 3) {
            bestRefs.addAll(refPointsWithinTriangle);
        } else {
            bestRefs.addAll(referenceNodes);
        }

        Iterator<RefPoint> iterator = bestRefs.iterator();

        PointF mapPoint;
        if (referenceNodes.size() >= 3 && iterator.hasNext()) {
            RefPoint first = iterator.next();
            geoBound1 = first.getGeoPoint();
            point1 = first.getPoint();
            // Map points get z = 0. The trilateration then runs in the map plane, and any z offset
            // of the result is dropped below. The radii are meters, turned into map units.
            double[] ecef1 = new double[]{point1.x, point1.y, 0};

            RefPoint second = iterator.next();
            geoBound2 = second.getGeoPoint();
            point2 = second.getPoint();
            double[] ecef2 = new double[]{point2.x, point2.y, 0};

            RefPoint third = iterator.next();
            geoBound3 = third.getGeoPoint();
            point3 = third.getPoint();
            double[] ecef3 = new double[]{point3.x, point3.y, 0};

            double metersPerUnit =
                    calculateDistance(geoBound1, geoBound2) / distanceBetween(point1, point2);
            double radius1 = calculateDistance(this, geoBound1) / metersPerUnit;
            double radius2 = calculateDistance(this, geoBound2) / metersPerUnit;
            double radius3 = calculateDistance(this, geoBound3) / metersPerUnit;

            double[] nodeOnMap =
                    performTrilateration(radius1, radius2, radius3, ecef1, ecef2, ecef3);

            mapPoint = new PointF((float)nodeOnMap[0], (float)nodeOnMap[1]);
        } else {
            mapPoint = null;
        }

        return mapPoint;
    }

    /**
     * Method that finds the best reference points for a position
     * against a floor plan.
     *
     * @param gp             geo point
     * @param referenceNodes reference nodes comparable to the geo point
     * @return a list of reference points
     */
    private static List<RefPoint> findRefPointsWithinTriangle(GeoPoint gp,
                                                        Collection<RefPoint> referenceNodes) {
        int len = referenceNodes.size();

        RefPoint[] refs = new RefPoint[referenceNodes.size()];

        referenceNodes.toArray(refs);

        // x holds latitude and y holds longitude, and the same order is used for the vertices.
        // Casting to float leaves roughly 1 m of resolution at longitudes near 100°.
        PointF p = new PointF((float) gp.getLatitude(), (float) gp.getLongitude());

        PointF v1 = new PointF();
        PointF v2 = new PointF();
        PointF v3 = new PointF();

        // Tries every combination i < j < k in array order, up to n³/6 triangles, and returns the
        // first one that contains the point. Fewer than three nodes, or no containing triangle,
        // gives null.
        for (int i = 0; i < len - 2; i++) {
            for (int j = i + 1; j < len - 1; j++) {
                for (int k = j + 1; k < len; k++) {
                    GeoPoint pi = refs[i].getGeoPoint();
                    GeoPoint pj = refs[j].getGeoPoint();
                    GeoPoint pk = refs[k].getGeoPoint();
                    v1.set((float) pi.getLatitude(), (float) pi.getLongitude());
                    v2.set((float) pj.getLatitude(), (float) pj.getLongitude());
                    v3.set((float) pk.getLatitude(), (float) pk.getLongitude());
                    if (withinPolygon(p, v1, v2, v3)) {
                        ArrayList<RefPoint> list = new ArrayList<>();
                        list.add(refs[i]);
                        list.add(refs[j]);
                        list.add(refs[k]);
                        return list;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tests whether a point lies within the two-dimensional polygon
     * defined by the given vertices, using ray crossing.
     *
     * @param p the point to test
     * @param vertices the vertices of the polygon
     * @return true, if the point is within the polygon
     */
    private static boolean withinPolygon(PointF p, PointF... vertices) {
        // Even-odd ray test with a half-open x interval, so a vertex on the ray is counted once.
        // Points exactly on an edge may come out either way.
        boolean c = false;
        int size = vertices.length;

        for (int i = 0, j = size - 1; i < size; j = i++) {
            PointF v1 = vertices[i];
            PointF v2 = vertices[j];

            // The x test puts v1 and v2 on opposite sides of p.x, so v2.x - v1.x is never 0 in the
            // division.
            if (((v1.x < p.x && v2.x >= p.x) || (v2.x < p.x && v1.x >= p.x)) &&
                    (v1.y + (p.x - v1.x) / (v2.x - v1.x) * (v2.y - v1.y) < p.y)) {
                if (!c) {
                    c = true;
                } else {
                    c = false;
                }
            }
        }

        return c;
    }

    /**
     * Method that uses trilateration in order to find a position
     * for a point on a floor plan.
     *
     * @param location       MapPoint
     * @param referenceNodes reference nodes
     * @return a geo point
     */
    public static GeoPoint getLatLngPosition(PointF location,
                                             Collection<RefPoint> referenceNodes) {
        List<RefPoint> refPointsWithinTriangle = findRefPointsWithinTriangle(location,
                                                                             referenceNodes);
        GeoPoint geoBound1;
        GeoPoint geoBound2;
        GeoPoint geoBound3;
        PointF n1;
        PointF n2;
        PointF n3;

        ArrayList<RefPoint> bestRefs = new ArrayList<>();

        if (refPointsWithinTriangle != null && refPointsWithinTriangle.size() == 3) {
            bestRefs.addAll(refPointsWithinTriangle);
        } else {
            bestRefs.addAll(referenceNodes);
        }

        Iterator<RefPoint> iterator = bestRefs.iterator();

        GeoPoint point;
        if (referenceNodes.size() >= 3 && iterator.hasNext()) {
            RefPoint first = iterator.next();
            geoBound1 = first.getGeoPoint();
            n1 = first.getPoint();
            // These distances are in map units, turned into meters for the radii around the ECEF
            // points.
            double r1 = distanceBetween(location, n1);

            RefPoint second = iterator.next();
            geoBound2 = second.getGeoPoint();
            n2 = second.getPoint();
            double r2 = distanceBetween(location, n2);

            RefPoint third = iterator.next();
            geoBound3 = third.getGeoPoint();
            n3 = third.getPoint();
            double r3 = distanceBetween(location, n3);

            double metersPerUnit =
                    calculateDistance(geoBound1, geoBound2) / distanceBetween(n1, n2);
            point = calculateGeographicCoordinate(geoBound1, geoBound2, geoBound3,
                    r1 * metersPerUnit, r2 * metersPerUnit, r3 * metersPerUnit);
        } else {
            point = null;
        }

        return point;
    }

    /**
     * Method that finds the best reference points for a position.
     *
     * @param p              PointF
     * @param referenceNodes reference points comparable to p
     * @return a list of ref points
     */
    private static List<RefPoint> findRefPointsWithinTriangle(PointF p,
                                                        Collection<RefPoint> referenceNodes) {
        int len = referenceNodes.size();

        RefPoint[] refs = new RefPoint[referenceNodes.size()];
        referenceNodes.toArray(refs);


        PointF v1 = new PointF();
        PointF v2 = new PointF();
        PointF v3 = new PointF();

        for (int i = 0; i < len - 2; i++) {
            for (int j = i + 1; j < len - 1; j++) {
                for (int k = j + 1; k < len; k++) {
                    // set copies the coordinates, so the ref points' own PointF objects are never
                    // modified.
                    v1.set(refs[i].getPoint());
                    v2.set(refs[j].getPoint());
                    v3.set(refs[k].getPoint());
                    if (withinPolygon(p, v1, v2, v3)) {
                        ArrayList<RefPoint> list = new ArrayList<>();
                        list.add(refs[i]);
                        list.add(refs[j]);
                        list.add(refs[k]);
                        return list;
                    }
                }
            }
        }
        return null;
    }


    private static double distanceBetween(PointF a,
                                          PointF b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * new BigDecimal(double) uses the exact binary value, so round(2.675, 2) gives 2.67. Negative
     * decimals round to tens, hundreds and so on. NaN or an infinite value throws
     * NumberFormatException.
     */
    public static double round(double value, int decimals) {
        BigDecimal roundedValue = new BigDecimal(value);
        roundedValue = roundedValue.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        return roundedValue.doubleValue();
    }

    /**
    * Method that calculates the initial bearing from one point
    * to an other.
    *
    * @param point1 point
    * @param point2 other point
    * @return bearing
    */
    public static double bearingBetween(GeoPoint point1, GeoPoint point2) {
        double lat1 = Math.toRadians(point1.getLatitude());
        double lat2 = Math.toRadians(point2.getLatitude());
        double dLon = Math.toRadians(point2.getLongitude() - point1.getLongitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(
                lat1) * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.toDegrees(Math.atan2(y, x));

        return brng;
    }
}
