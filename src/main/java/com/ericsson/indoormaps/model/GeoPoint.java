package com.ericsson.indoormaps.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Geographic point in degrees. The building and floor ids are not part of equals or hashCode.
 */
public class GeoPoint {
    private final double mLatitude;

    private final double mLongitude;
    
    /**
     * -1 marks an id that was never assigned.
     */
    private int mBuildingId = -1;
    private int mFloorId = -1;

    /**
     * Creates a new instance
     * 
     * @param latitude
     *            a latitude value, normally between <code>-90</code> and <code>90</code>.
     * @param longitude
     *            a longitude value, normally between <code>-180</code> and <code>180</code>.
     */
    public GeoPoint(double latitude, double longitude) {
	super();
	mLatitude = latitude;
	mLongitude = longitude;
    }

    public double getLongitude() {
	return mLongitude;
    }

    public double getLatitude() {
	return mLatitude;
    }
    
    private static final double MEAN_EARTH_RADIUS = 6371000; // In meters.
    /** Returns the distance in meters between two GeoPoints.
     * Uses the Haversine formula
     */
    public static double calculateDistance(GeoPoint point1, GeoPoint point2) {
	double dLat = Math.toRadians(point2.getLatitude() - point1.getLatitude());
	double dLon = Math.toRadians(point2.getLongitude() - point1.getLongitude());
	// Haversine term. For two points one degree of latitude apart, c = pi/180 and d is about
	// 111195 m.
	double a = Math.cos(Math.toRadians(point1.getLatitude())) * Math.cos(Math.toRadians(point2.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2) + Math.sin(dLat / 2) * Math.sin(dLat / 2);
	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	double d = c * MEAN_EARTH_RADIUS;
	return d; 
    }

    /**
     * Converts the three references to earth-centered x, y, z in meters, trilaterates, and
     * converts back, so the three distances must be in meters.
     */
    public static GeoPoint calculateGeographicCoordinate(GeoPoint geoBound1, GeoPoint geoBound2, GeoPoint geoBound3, double distanceBound1, double distanceBound2, double distanceBound3) {
	double[] P1 = convertLLHToXYZ(geoBound1);
	double[] P2 = convertLLHToXYZ(geoBound2);
	double[] P3 = convertLLHToXYZ(geoBound3);
	double[] triPt = performTrilateration(distanceBound1, distanceBound2, distanceBound3, P1, P2, P3);
	GeoPoint geoPoint = convertXYZToLLH(triPt);
	return geoPoint;
    }

    /**
     * Calculate distance in meter
     * 
     * @param distanceInOwnUnit - distance in own unit
     * @param Node1 - geographic position of the first reference
     * @param nodeCorrespondingToNode1 - map position of the first reference
     * @param Node2 - geographic position of the second reference
     * @param nodeCorrespondingToNode2 - map position of the second reference
     * @return the distance in meters
     */
    private static double getDistanceInMeters(double distanceInOwnUnit, GeoPoint Node1, Node nodeCorrespondingToNode1, GeoPoint Node2, Node nodeCorrespondingToNode2) {
	
	double geoDistanceInMeters = calculateDistance(Node1, Node2);
	double distanceInCoordinateSystemUnits = Node.distanceBetween(nodeCorrespondingToNode1, nodeCorrespondingToNode2);

	// Meters per map unit. For example, 50 m apart geographically and 200 units apart on the map
	// gives 0.25, so 40 units is 10 m. Coincident map nodes divide by zero.
	double normFactor = geoDistanceInMeters / distanceInCoordinateSystemUnits;
	return normFactor * distanceInOwnUnit;
    }
    
    private static final double A = 6378137; // equatorial radius
    private static final double E2;
    private static final double B = 6356752.314245; // polar radius
    private static final double F = 0.003352810664775694; // flattening, (A - B) / A
    static {
	// First eccentricity squared of the WGS84 ellipsoid, about 0.0066944.
	E2 = 2 * F - (Math.pow(F, 2));
    }
    
    /** Convert and return x, y, z in earth coordinates based on latitude
     * and longitude, with height 0.
     * 
     * @param geoPoint Geographic coordinates (latitude longitude point)
     * @return Collections with {x, y, z} in Earth coordinates
     * 
     */
    public static double[] convertLLHToXYZ(GeoPoint geoPoint){
        double latRad =  Math.toRadians(geoPoint.getLatitude());
        double lonRad =  Math.toRadians(geoPoint.getLongitude());
        double sinLat = Math.sin(latRad);
        // Prime vertical radius of curvature. At the equator sinLat is 0, so N equals A.
        double N = A / Math.sqrt(1 - (E2) * (Math.pow(sinLat, 2)));
        double x = (N) * Math.cos(latRad) * Math.cos(lonRad); //assume h_ellips is 0
        double y = (N) * Math.cos(latRad) * Math.sin(lonRad);
        // z is shortened by (1 - E2) because the ellipsoid is flattened at the poles. Height is
        // taken as 0.
        double z = (1 - E2) * (N) * sinLat;
        double[] P = {x, y, z};
        return P;
    }
    
    /** Convert and return latitude and longitude based on 
     * x, y, z in Earth coordinates.
     * 
     * @param ecefCoordinates - x, y and z in Earth Coordinates
     * @return GeoPoint (latitude longitude point)
     * 
     */
    public static GeoPoint convertXYZToLLH(double[] ecefCoordinates) {
	// p is the distance from the polar axis.
	double p = Math.sqrt(Math.pow(ecefCoordinates[0], 2) + Math.pow(ecefCoordinates[1], 2));
	// Closed-form, single-pass latitude estimate with no iteration. Height is not returned.
	double O = Math.atan((ecefCoordinates[2] * A) / ( B * p));	    
	double E2P = 0.006739496742333464; // second eccentricity squared
	double latRad =  Math.atan((ecefCoordinates[2] + (B * E2P * Math.pow((Math.sin(O)), 3))) / (p - (E2 * A * Math.pow((Math.cos(O)), 3))));
        double lat = Math.toDegrees(latRad);
        // atan2 keeps the quadrant, so longitude lies in -180..180.
        double lon = Math.toDegrees(Math.atan2(ecefCoordinates[1], ecefCoordinates[0]));
        GeoPoint geoPoint = new GeoPoint(lat, lon);
        return geoPoint;
    }
    
    /** Calculate position of a node of node class.
     * 
     * @param radius1 - distance from bound 1 to point
     * @param radius2 - distance from bound 2 to point 
     * @param radius3 - distance from bound 3 to point
     * @param P1 - coordinate {x, y, z} for bound 1
     * @param P2 - coordinate {x, y, z} for bound 2
     * @param P3 - coordinate {x, y, z} for bound 3
     * @return coordinate {x, y, z} of the point
     */
    public static double[] performTrilateration(double radius1, double radius2, double radius3, double[] P1, double[] P2, double[] P3) {
	// Builds an orthonormal frame with ex along P1 to P2, ey toward P3 within the plane of the
	// three points, and ez normal to that plane. i and j are P3's coordinates in the frame, and d
	// is the distance from P1 to P2.
	double[] ex = getUnitVector(P1, P2);
	double[] p1p3 = getVector(P1, P3);
	double i = dotProduct(ex, p1p3);
	double[] iex = scalarMultiply(i, ex);
	// Computes p1p3 minus iex, which is the P1-to-P3 vector with its ex component removed.
	double[] p1p3iex = getVector(iex, p1p3);
	double length = getVectorLength(p1p3iex);
	// Collinear reference points give length 0 here, so ey, and every result after it, becomes
	// NaN.
	double[] ey = divideVector(p1p3iex, length);
	double[] ez = crossProduct(ex, ey);
	double d = getVectorLength(getVector(P1, P2));
	double j = dotProduct(ey, p1p3);
	
	// Obtained by subtracting the first two sphere equations. For example, d = 10, r1 = 6 and r2 =
	// 8 give x = (36 - 64 + 100) / 20 = 3.6.
	double x = (Math.pow(radius1, 2) - Math.pow(radius2, 2) + Math.pow(d, 2)) / (2*d);

	double y = ((Math.pow(radius1, 2) - Math.pow(radius3, 2) + Math.pow(i, 2) + Math.pow(j, 2)) / (2*j)) - i*x / j;

	double z1 = Math.pow(radius1, 2) - Math.pow(x, 2) - Math.pow(y, 2);
	double z;
	// A negative z1 means the three spheres do not meet, so the point is placed in the plane of
	// the references. Otherwise the positive root is taken, and the mirror solution on the other
	// side is never returned.
	if (z1 < 0) {
	   z = 0;
	} else {
	   z = Math.sqrt(z1); //else return 0
	}

	double[] xex = scalarMultiply(x, ex);
	double[] yey = scalarMultiply(y, ey);
	double[] zez = scalarMultiply(z, ez);
	double[] P1x = addVector(P1, xex);				
	double[] P1xy = addVector(P1x, yey);
	// Result is P1 + x*ex + y*ey + z*ez.
	double[] triPt = addVector(P1xy, zez);	
	return triPt;
    }
    
    /** Add u and v vector by adding each respective index together.
     * 
     * @param u - vector to add with
     * @param v - vector to add with 
     * @return vector {x, y, z} result of addition between u and v
     */
    private static double[] addVector(double[] u, double[] v) {
	double[] r = new double[u.length];
	for (int i = 0; i < u.length; i++) {
	    r[i] = u[i] + v[i];
	}
	return r;
    }

    /** Creates a cross product with vector u and v.
     * 
     * @param u - positive vector
     * @param v - directions vector
     * @return the cross product {x, y, z}
     */
    private static double[] crossProduct(double[] u, double[] v) {
   	double x = u[1] * v[2] - u[2] * v[1];
   	double y = u[2] * v[0] - u[0] * v[2];
   	double z = u[0] * v[1] - u[1] * v[0];
   	return new double[] {x, y, z};
    }
    
    
    /** Gets unit vector index value between the point between Node1 and Node2
     *  
     * @param Node1 - x, y, z coordinate
     * @param Node2 - x, y, z coordinate
     * @return {x, y, z} of Unit vector.
     */

    private static double[] getUnitVector(double[] Node1, double[] Node2) {
	// Coincident points give length 0 and NaN components.
	double[] u = getVector(Node1, Node2);
	double length = getVectorLength(u);
	double[] unitVector = new double[u.length];
	for (int i = 0; i < u.length; i++) {
	    unitVector[i] = u[i]/length;	    
	}
	return unitVector;
    } 
    
    /** Divide every index value in u with divider
     * 
     * @param u - vector of values
     * @param divider - divide every u value with divider
     * @return the divided vector
     */
    private static double[] divideVector(double[] u, double divider) {
	double[] v = new double[u.length];
	for (int i = 0; i < u.length; i++) {
	    v[i] = u[i]/divider;
	}
	return v;
    }

    /** Creates and returns vector with values from ex * i on each index
     *  
     * @param i - i value 
     * @param ex - vector
     * @return the scaled vector
     */
    private static double[] scalarMultiply(double i, double[] ex) {
	double[] u = new double[ex.length];
	for (int j = 0; j < ex.length; j++) {
	    u[j] = ex[j]*i;
	}
	return u;
    }


    /**
     * Calculate the euclidean distance between two coordinates
     * 
     * @param x1 x coordinate of the first point
     * @param y1 y coordinate of the first point
     * @param x2 x coordinate of the second point
     * @param y2 y coordinate of the second point
     * @return the distance between the points
     */
    public static double pythagoras(double x1, double y1, double x2, double y2) {
	return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Returns NodeTo minus NodeFrom. This is the only vector helper that checks dimensions; the
     * others size their result by the first argument.
     */
    private static double[] getVector(double[] NodeFrom, double[] NodeTo) throws IllegalArgumentException {
	if (NodeFrom.length != NodeTo.length) {
	    throw new IllegalArgumentException("Nodes has to contains the same number of dimensions.");
	}
	double[] u = new double[NodeFrom.length];
	for (int i = 0; i < NodeFrom.length; i++) {
	    u[i] = NodeTo[i] - NodeFrom[i];
	}
	return u;
    }

    /** Gets and returns the length of the vector.
     * 
     * @param u - vector of values
     * @return length of vector
     */
    private static double getVectorLength(double[] u) {
	float length = 0;
	for (double element : u) {
	    length += element * element;
	}
	return Math.sqrt(length);
    }

    private static double dotProduct(double[] u, double[] v) {
	double result = 0;
	// Iterates over the length of u, so v must be at least as long.
	for (int i = 0; i < u.length; i++) {
	    result += u[i] * v[i];
	}
	return result;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	long temp;
	// Uses the same bit patterns as equals, so hashes stay consistent for 0.0 versus -0.0 and for
	// NaN.
	temp = Double.doubleToLongBits(mLatitude);
	result = prime * result + (int) (temp ^ (temp >>> 32));
	temp = Double.doubleToLongBits(mLongitude);
	result = prime * result + (int) (temp ^ (temp >>> 32));
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	if (getClass() != obj.getClass()) {
	    return false;
	}
	GeoPoint other = (GeoPoint) obj;
	// Bitwise comparison: 0.0 and -0.0 differ, while NaN equals NaN.
	if (Double.doubleToLongBits(mLatitude) != Double.doubleToLongBits(other.mLatitude)) {
	    return false;
	}
	if (Double.doubleToLongBits(mLongitude) != Double.doubleToLongBits(other.mLongitude)) {
	    return false;
	}
	return true;
    }

    @Override
    public String toString() {
	return "latitude, longitude: " + mLatitude + ", " + mLongitude + ", buildingId: " + mBuildingId + ", floorId: " + mFloorId;
    }
    
    public void setBuildingId(int buildingId) {
	mBuildingId = buildingId;
    }
    
    public int getBuildingId() {
	return mBuildingId;
    }
    
    public void setFloorId(int floorId) {
	mFloorId = floorId;
    }
    
    public int getFloorId() {
	return mFloorId;
    }

    /**
     * Uses three references whose geographic triangle contains this point. Otherwise it uses the
     * first three in the collection's iteration order. Returns null with fewer than three
     * references. The result keeps only x and y.
     */
    public Point getMapCoords(Collection<RefPoint> referenceNodes) {
	Point nodeOnMap = null;
	ArrayList<RefPoint> refPointsWithinTriangle = findRefPointsWithinTriangle(this, referenceNodes);
	ArrayList<RefPoint> bestRefs = new ArrayList<RefPoint>();
	if (refPointsWithinTriangle != null && refPointsWithinTriangle.size() == 3) {
	    bestRefs.addAll(refPointsWithinTriangle);
	} else {
	    bestRefs.addAll(referenceNodes);
	}
	Iterator<RefPoint> iterator = bestRefs.iterator();
	// The three next() calls below need three elements. bestRefs holds either the triangle or all
	// references, so this size check covers them.
	if (referenceNodes.size() >= 3 && iterator.hasNext()) {
	    RefPoint first = iterator.next();
	    GeoPoint geoBound1 = new GeoPoint(first.getLatitude(), first.getLongitude());
	    Node node1 = first.getNode();
	    double[] P1 = new double[] { node1.getX(), node1.getY(), 0.0 };
	    RefPoint second = iterator.next();
	    GeoPoint geoBound2 = new GeoPoint(second.getLatitude(), second.getLongitude());
	    Node node2 = second.getNode();
	    double[] P2 = new double[] { node2.getX(), node2.getY(), 0.0 };
	    RefPoint third = iterator.next();
	    GeoPoint geoBound3 = new GeoPoint(third.getLatitude(), third.getLongitude());
	    Node node3 = third.getNode();
	    double[] P3 = new double[] { node3.getX(), node3.getY(), 0.0 };
	    double metersPerUnit = getDistanceInMeters(1, geoBound1, node1, geoBound2, node2);
	    double radius1 = calculateDistance(this, geoBound1) / metersPerUnit;
	    double radius2 = calculateDistance(this, geoBound2) / metersPerUnit;
	    double radius3 = calculateDistance(this, geoBound3) / metersPerUnit;
	    double[] point = performTrilateration(radius1, radius2, radius3, P1, P2, P3);
	    nodeOnMap = new Point((float) point[0], (float) point[1]);
	}
	return nodeOnMap;
    }

    private static ArrayList<RefPoint> findRefPointsWithinTriangle(GeoPoint geoPoint, Collection<RefPoint> referenceNodes) {
	int len = referenceNodes.size();
	RefPoint[] refs = new RefPoint[referenceNodes.size()];
	referenceNodes.toArray(refs);
	// The test treats latitude as x and longitude as y in a flat plane. Near latitude 55, the
	// float cast rounds to steps of about 3.8e-6 degrees, roughly 0.4 m.
	Node p = new Node((float) geoPoint.getLatitude(), (float) geoPoint.getLongitude());
	// Tests every triple i < j < k and returns the first that contains the point. Ten references
	// mean up to 120 tests. With fewer than three references the loops never run, so null is
	// returned.
	for (int i=0; i < (len-2); i++) {
	    for (int j=(i+1); j < (len-1); j++) {
		for (int k=(j+1); k < len; k++) {
		    
		    Node p1 = new Node(refs[i].getLatitude(), refs[i].getLongitude());
		    Node p2 = new Node(refs[j].getLatitude(), refs[j].getLongitude());
		    Node p3 = new Node(refs[k].getLatitude(), refs[k].getLongitude());
		    if (withinTriangle(p, p1, p2, p3)) {
			ArrayList<RefPoint> list = new ArrayList<RefPoint>();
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

    private static boolean withinTriangle(Node p, Node point1, Node point2, Node point3) {
	Way way = new Way();
	way.addNode(point1);
	way.addNode(point2);
	way.addNode(point3);
	return way.withinPolygon(p);
    }

    /**
     * Inverse of getMapCoords. It trilaterates using map-space distances from the location to
     * three references and returns null with fewer than three.
     */
    public static GeoPoint getLatLngPosition(Point location, Collection<RefPoint> referenceNodes) {
	GeoPoint point = null;
	ArrayList<RefPoint> refPointsWithinTriangle = findRefPointsWithinTriangle(location, referenceNodes);
	ArrayList<RefPoint> bestRefs = new ArrayList<RefPoint>();
	if (refPointsWithinTriangle != null && refPointsWithinTriangle.size() == 3) {
	    bestRefs.addAll(refPointsWithinTriangle);
	} else {
	    bestRefs.addAll(referenceNodes);
	}
	Iterator<RefPoint> iterator = bestRefs.iterator();
	if (bestRefs.size() >= 3 && iterator.hasNext()) {
	    RefPoint first = iterator.next();
	    GeoPoint geoBound1 = new GeoPoint(first.getLatitude(), first.getLongitude());
	    Node n1 = first.getNode();
	    Node nodeLocation = new Node(location.getX(), location.getY());
	    double r1 = Node.distanceBetween(nodeLocation, n1);
	    RefPoint second = iterator.next();
	    GeoPoint geoBound2 = new GeoPoint(second.getLatitude(), second.getLongitude());
	    Node n2 = second.getNode();
	    double r2 = Node.distanceBetween(nodeLocation, n2);
	    RefPoint third = iterator.next();
	    GeoPoint geoBound3 = new GeoPoint(third.getLatitude(), third.getLongitude());
	    Node n3 = third.getNode();
	    double r3 = Node.distanceBetween(nodeLocation, n3);
	    double metersPerUnit = getDistanceInMeters(1, geoBound1, n1, geoBound2, n2);
	    point = calculateGeographicCoordinate(geoBound1, geoBound2, geoBound3, r1 * metersPerUnit, r2 * metersPerUnit, r3 * metersPerUnit);
	}
	return point;
    }

    private static ArrayList<RefPoint> findRefPointsWithinTriangle(Point location, Collection<RefPoint> referenceNodes) {
	int len = referenceNodes.size();
	RefPoint[] refs = new RefPoint[referenceNodes.size()];
	referenceNodes.toArray(refs);
	// This overload tests containment in map coordinates, using each reference's node.
	Node p = new Node(location.getX(), location.getY());
	for (int i=0; i < (len-2); i++) {
	    for (int j=(i+1); j < (len-1); j++) {
		for (int k=(j+1); k < len; k++) {
		    
		    Node p1 = refs[i].getNode();
		    Node p2 = refs[j].getNode();
		    Node p3 = refs[k].getNode();
		    if (withinTriangle(p, p1, p2, p3)) {
			ArrayList<RefPoint> list = new ArrayList<RefPoint>();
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
    
    public static double round(double value, int decimals) {
	// new BigDecimal(double) keeps the exact binary value, so HALF_UP only affects true ties. For
	// example, round(2.675, 2) gives 2.67, because 2.675 is stored slightly below that value.
	BigDecimal roundedValue = new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_UP);
	return (double) roundedValue.doubleValue();
    }
    
    /**
     * Calculates the bearing in degrees from northpole between the two geographical coordinates
     * 
     * @param point1 first point
     * @param point2 second point
     * @return bearing in degrees
     */
    public static double bearingBetween(GeoPoint point1, GeoPoint point2) {
	double lat1 = Math.toRadians(point1.getLatitude());
	double lat2 = Math.toRadians(point2.getLatitude());
	double dLon = Math.toRadians(point2.getLongitude() - point1.getLongitude());
	double y = Math.sin(dLon)*Math.cos(lat2);
        double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
        // Initial bearing from point1, in -180..180 degrees, where 0 is north and 90 is east.
        // Heading due east along the equator gives 90.
        double brng = Math.toDegrees((Math.atan2(y, x)));
        return brng;
    }
    
}
