/*
 * Models a polygon or polyline as a tagged list of nodes, possibly with holes, and provides the
 * geometry that map code runs on it. Tag lookups supply the name, uuid, selectability and content
 * URL. getCenter and withinPolygon work on a single way's nodes. The static helpers search lists
 * of ways for the nearest point or the nearest crossing, all built on closestPoint and a Euclidean
 * distance, and compare only segments between consecutive nodes.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A geometry object such as a building, room or wall. Ways are composed from Nodes and may
 * have holes.
 */
abstract public class Way implements MapItem {
    /**
     * The numeric id is the key that Style uses for its per-way lookups; it is separate from the
     * "id" tag that getUuid returns.
     */
    public abstract int getId();
    public abstract List<Node> getNodes();

    /**
     * @return The polygons that are cut out of this way.
     */
    public abstract List<List<Node>> getHoles();
    /**
     * All tag-based getters read from this map; a missing key yields null from these lookups.
     */
    protected abstract Map<String, String> getTags();

    @Override
    @Nullable
    public String getName() {
        return getTags().get("name");
    }

    @Override
    @Nullable
    public String getUuid() {
        return getTags().get("id");
    }

    @Override
    public boolean getSelectable() {
        // A missing tag leaves the way selectable; only the value "false", in any letter case,
        // turns selection off.
        String raw = getTags().get("focusable");

        return !"false".equalsIgnoreCase(raw);
    }

    @Override
    public String getContentUrl() {
        return getTags().get("content_url");
    }

    @Override
    public PointF getCenter() {
        // This is the center of the axis-aligned bounding box, not the centroid: nodes (0,0),
        // (4,2), (2,6) span x 0..4 and y 0..6, giving (2,3). An empty node list throws
        // IndexOutOfBoundsException.
        List<Node> nodes = getNodes();
        Node firstNode = nodes.get(0);
        RectF boundingRect = new RectF(firstNode.getX(), firstNode.getY(), firstNode.getX(), firstNode.getY());
        for (int i = 1; i < nodes.size(); i++) {
            Node current = nodes.get(i);
            float x = current.getX();
            float y = current.getY();

            if (x < boundingRect.left) boundingRect.left = x;
            if (x > boundingRect.right) boundingRect.right = x;
            // top collects the largest y and bottom the smallest; centerY averages the two, so the
            // result does not depend on which is which.
            if (y > boundingRect.top) boundingRect.top = y;
            if (y < boundingRect.bottom) boundingRect.bottom = y;
        }
        return new PointF(boundingRect.centerX(), boundingRect.centerY());
    }

    /**
     * Convenience overload that passes an empty hole list.
     */
    public static Way create(int id, Map<String, String> tags, List<Node> nodes) {
        return create(id, tags, nodes, Collections.<List<Node>>emptyList());
    }

    public static Way create(int id, Map<String, String> tags, List<Node> nodes, List<List<Node>> holes) {
        return new AutoValue_Way(id, tags, nodes, holes);
    }

    /**
     * Even-odd test: it toggles a flag for each edge that crosses the vertical line through pt
     * below pt.y, so an odd count means inside. Only getNodes is read.
     */
    public boolean withinPolygon(PointF pt) {
        boolean oddNodes = false;
        // j starts at the last index, so the first edge tested is the closing edge from the last
        // node to the first; after that, j trails i by one.
        int j = getNodes().size()-1;
        for (int i = 0; i < getNodes().size(); i++) {
            Node ni = getNodes().get(i), nj = getNodes().get(j);
            // The half-open straddle test counts a vertex lying on x = pt.x only once and ensures
            // ni.x differs from nj.x, so the division is never by zero. For the square
            // (0,0),(2,0),(2,2),(0,2) and pt (1,1), only the bottom edge lies below the point, so
            // the result is true.
            if ((ni.getX() < pt.x && nj.getX() >= pt.x
                    || nj.getX() < pt.x && ni.getX() >= pt.x)
                    && ni.getY()+(pt.x-ni.getX())/(nj.getX()-ni.getX())*(nj.getY()-ni.getY())<pt.y) {
                oddNodes = !oddNodes;
            }
            j=i;
        }
        return oddNodes;
    }

    /**
     * Returns the nearest point over all ways, or null when the list is empty or no way has nodes.
     * Single-node ways are compared by their node; the others by each consecutive segment, without
     * a closing edge.
     */
    public static PointF closestPointOnWays(PointF point, List<Way> ways) {
        PointF closestPt = null;
        double minDist = Double.MAX_VALUE;
        for (Way w : ways) {
            List<Node> nodes = w.getNodes();
            if (nodes.size() == 1) {
                Node node = nodes.get(0);
                double dist = distanceBetween(point, node.getPoint());
                if (dist < minDist) {
                    closestPt = node.getPoint();
                    minDist = dist;
                }
                continue;
            }
            for (int i = 0; i < nodes.size()-1; i++) {
                Node n1 = nodes.get(i);
                Node n2 = nodes.get(i+1);
                PointF p = closestPoint(n1, n2, point);
                double dist = distanceBetween(point, p);
                if (dist < minDist) {
                    closestPt = p;
                    minDist = dist;
                }
            }
        }
        return closestPt;
    }

    /**
     * Finds where segment p0-p1 crosses segments of the given ways and returns the crossing
     * nearest p0, or null when there is none.
     */
    public static final PointF closestIntersection(PointF p0,
                                                   PointF p1, final List<Way> ways) {
        final float p0_x = p0.x;
        final float p1_x = p1.x;
        final float p0_y = p0.y;
        final float p1_y = p1.y;
        double minDist = Float.MAX_VALUE;
        PointF closestPt = null;
        for (Way w : ways) {
            List<Node> nodes = w.getNodes();
            if (nodes.size() == 1) {
                continue;
            }
            for (int i = 0; i < nodes.size()-1; i++) {
                Node n0 = nodes.get(i);
                Node n1 = nodes.get(i+1);
                final float p2_x = n0.getX();
                final float p3_x = n1.getX();
                final float p2_y = n0.getY();
                final float p3_y = n1.getY();

                final float s1_x, s1_y, s2_x, s2_y;
                s1_x = p1_x - p0_x;     s1_y = p1_y - p0_y;
                s2_x = p3_x - p2_x;     s2_y = p3_y - p2_y;

                final float s, t;
                // s is the position along the way segment and t the position along p0-p1. For p0
                // (0,0), p1 (4,0) and a way segment (2,-1)-(2,1), the denominator is 8 and s = t =
                // 0.5, giving (2,0). For parallel segments the denominator is 0, so s and t become
                // infinite or NaN and fail the range test.
                s = (-s1_y * (p0_x - p2_x) + s1_x * (p0_y - p2_y)) / (-s2_x * s1_y + s1_x * s2_y);
                t = ( s2_x * (p0_y - p2_y) - s2_y * (p0_x - p2_x)) / (-s2_x * s1_y + s1_x * s2_y);
                // collision detected
                if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
                    final float i_x = p0_x + (t * s1_x);
                    final float i_y = p0_y + (t * s1_y);

                    PointF intersection = new PointF(i_x, i_y);
                    double dist = distanceBetween(p0, intersection);
                    if (dist < minDist) {
                        closestPt = intersection;
                        minDist = dist;
                    }
                }
            }
        }
        return closestPt;
    }

    /**
     * Single-node version of closestPointOnWays for one way: it returns the lone node's point, or
     * null when the way has no nodes.
     */
    public static PointF closestPointOnWay(PointF point, Way w) {
        List<Node> nodes = w.getNodes();
        if (nodes.size() == 1) {
            return nodes.get(0).getPoint();
        }
        double minDist = Double.MAX_VALUE;
        PointF closestPt = null;
        for (int i = 0; i < nodes.size()-1; i++) {
            Node n1 = nodes.get(i);
            Node n2 = nodes.get(i+1);
            PointF p = closestPoint(n1, n2, point);
            double dist = distanceBetween(point, p);
            if (dist < minDist) {
                closestPt = p;
                minDist = dist;
            }
        }
        return closestPt;
    }

    private static double distanceBetween(PointF start, PointF end) {
        return Math.hypot(start.x-end.x, start.y-end.y);
    }

    /**
     * Closest point from {@code point} on the line segment p1 to p2.
     */
    public static PointF closestPoint(final Node p1, final Node p2,
                                      final PointF point) {
        // Equal end nodes would make the denominator of u zero.
        if (p1.equals(p2)) {
            throw new IllegalArgumentException("p1 and p2 cannot be the same Node");
        }

        final double xDelta = p2.getX() - p1.getX();
        final double yDelta = p2.getY() - p1.getY();

        // u is the projection of point onto the segment in units of its length, clamped below to
        // the endpoints. For p1 (0,0), p2 (10,0) and point (3,4), u = 30/100 = 0.3, giving (3,0);
        // the point (-2,5) gives u < 0 and returns p1.
        final double u = ((point.x - p1.getX()) * xDelta + (point.y - p1.getY()) * yDelta) /
                (xDelta * xDelta + yDelta * yDelta);

        final PointF closestPoint;
        if (u < 0f) {
            closestPoint = p1.getPoint();
        } else if (u > 1f) {
            closestPoint = p2.getPoint();
        } else {
            closestPoint = new PointF((float) (p1.getX() + u * xDelta), (float) (p1.getY() + u * yDelta));
        }

        return closestPoint;
    }
}
