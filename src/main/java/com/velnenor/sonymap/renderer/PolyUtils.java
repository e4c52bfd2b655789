/*
 * Triangulates a fill polygon with holes through poly2tri and appends the triangle indices to an
 * index buffer. Each input point is wrapped with its vertex index: outline points take 0..n-1 and
 * each hole continues the count, so indices match a vertex layout with the outline first and holes
 * after it in getHoles order. viOffset shifts every index to where this polygon's vertices begin
 * in the shared buffer. If triangulation throws, or a triangle has an unwrapped corner, the method
 * logs and returns, and in the latter case triangles already appended stay in the buffer.
 */
package com.velnenor.sonymap.renderer;

import android.graphics.PointF;
import android.os.Trace;

import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

public class PolyUtils {

    private PolyUtils() {
        // static methods only
    }

    /** Add polygon triangle indexes to the index buffer. */
    public static void triangulate(PolyFill poly, SimpleShortBuffer indexBuffer, int viOffset) {

        if (Debug.DEBUGMODE) {
            Trace.beginSection("triangulate");
        }

        short vertexIndex = 0;
        List<PolygonPoint> points = convertPoints(poly, vertexIndex);
        // The running count sets where each hole's numbering begins: with a 5-point outline, the
        // first hole starts at 5.
        vertexIndex += points.size();
        final Polygon polygon = new Polygon(points);

        for (PolyBase hole : poly.getHoles()) {
            points = convertPoints(hole, vertexIndex);
            vertexIndex += points.size();
            polygon.addHole(new Polygon(points));
        }

        try {
            // Catching Throwable also covers errors, not just exceptions, so one bad polygon only
            // loses its own fill.
            Poly2Tri.triangulate(polygon);
        } catch (Throwable t) {
            // keep an exception guard around the triangulation and show what happened
            Debug.D.logW(MapRenderer.class, "runtime exception in triangulate: " + t);
            if (Debug.DEBUGMODE) {
                Trace.endSection();
            }
            return; // early exit
        }

        final List<DelaunayTriangle> triangles = polygon.getTriangles();
        for (DelaunayTriangle triangle : triangles) {
            // A corner that isn't one of the wrapped input points carries no vertex index, so no
            // valid triangle can be emitted for it.
            if ((false == (triangle.points[0] instanceof MyPoint)) ||
                    (false == (triangle.points[1] instanceof MyPoint)) ||
                    (false == (triangle.points[2] instanceof MyPoint))) {
                Debug.D.logW(MapRenderer.class, "invalid point type after triangulate: " + Arrays.toString(triangle.points));
                if (Debug.DEBUGMODE) {
                    Trace.endSection();
                }
                return; // early exit
            }

            final MyPoint a = (MyPoint) triangle.points[0];
            final MyPoint b = (MyPoint) triangle.points[1];
            final MyPoint c = (MyPoint) triangle.points[2];
            // Local indices become buffer indices here: with viOffset 100, a corner with index 2
            // becomes 102.
            indexBuffer.add3((short) (viOffset + a.getIndex()),
                    (short) (viOffset + b.getIndex()),
                    (short) (viOffset + c.getIndex()));
        }

        if (Debug.DEBUGMODE) {
            Trace.endSection();
        }
    }

    private static List<PolygonPoint> convertPoints(PolyBase poly, short vertexIndexOffset) {
        final List<PolygonPoint> points = new ArrayList<>();
        for (short i = 0; i < poly.getPointCount(); i++) {
            final PointF node = poly.getPoint(i);
            // Index is offset plus position: a hole starting at 5 gives its third point (i = 2)
            // index 7; every point sits at FLOOR_Z.
            points.add(new MyPoint(node.x, node.y, MapRenderer.FLOOR_Z, (short) (vertexIndexOffset + i)));
        }
        return points;
    }

    /**
     * Carries the vertex index through poly2tri so each triangle corner can be mapped back to a
     * vertex.
     */
    private static class MyPoint extends PolygonPoint {
        private final short mIndex;

        MyPoint(double x, double y, double z, short index) {
            super(x, y, z);
            mIndex = index;
        }

        short getIndex() {
            return mIndex;
        }
    }
}
