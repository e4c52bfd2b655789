package org.poly2tri.triangulation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.poly2tri.geometry.primitives.Point;
import org.poly2tri.triangulation.delaunay.sweep.DTSweepConstraint;

/**
 * Custom point class for poly2tri.
 */
public abstract class TriangulationPoint extends Point
{

    /// the edges this point constitutes an upper ending point
    private ArrayList<DTSweepConstraint> edges;

    @Override
    public abstract double getX();

    @Override
    public abstract float getXf();

    @Override
    public abstract double getY();

    @Override
    public abstract float getYf();

    @Override
    public abstract double getZ();

    @Override
    public abstract float getZf();

    @Override
    public abstract void set(double x, double y, double z);

    @Override
    public String toString()
    {
        return "[" + getX() + "," + getY() + "]";
    }

    public ArrayList<DTSweepConstraint> getEdges()
    {
        return edges;
    }

    public void addEdge(DTSweepConstraint e)
    {
        // The list is created on the first edge, so a null list means no edges have been added.
        if (edges == null)
        {
            edges = new ArrayList<DTSweepConstraint>();
        }
        edges.add(e);
    }

    public boolean hasEdges()
    {
        return edges != null;
    }

    /**
     * Get the edge that shares this vertex and is cast from this vertex to p
     */
    public DTSweepConstraint getEdge(TriangulationPoint p)
    {
        // Call only when hasEdges() is true, because edges is null before the first addEdge. The
        // end point is matched by identity, not by equals.
        for (DTSweepConstraint ec : edges)
        {
            if (ec.p == p)
            {
                return ec;
            }
        }
        return null;
    }

    /**
     * Equals <br>
     * <b>Do not ever overwrite this method!</b>
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof TriangulationPoint)
        {
            TriangulationPoint p = (TriangulationPoint) obj;
            // Only x and y are compared and z is ignored, so points differing only in z are equal
            // and merge in mergeInstances.
            return (getX() == p.getX() && (getY() == p.getY()));
        }
        return super.equals(obj);
    }

    /**
     * Redefining equals requires redefining hashcode.
     */
    @Override
    public int hashCode()
    {
        // Hashes only x and y so that it agrees with equals.
        long bits = java.lang.Double.doubleToLongBits(getX());
        bits ^= java.lang.Double.doubleToLongBits(getY()) * 31;
        return (((int) bits) ^ ((int) (bits >> 32)));
    }

    /**
     * Replaces the vertices in newVertices with the equal vertices already in uniqueVertices,
     * and adds the vertices not yet present to uniqueVertices.
     *
     * @param uniqueVertices A map representing the uniqueness reference set
     * @param newVertices A list of vertices to be merged
     */
    public static void mergeInstances(Map<TriangulationPoint, TriangulationPoint> uniqueVertices,
		                               List<TriangulationPoint> newVertices)
    {
        for (int idPoint = 0; idPoint < newVertices.size(); idPoint++) {
            TriangulationPoint pt = newVertices.get(idPoint);

            // The first instance seen for an x, y stays canonical. Later equal points are replaced
            // in the list in place.
            TriangulationPoint uniquePt = uniqueVertices.get(pt);
            if (uniquePt == null)
                uniqueVertices.put(pt, pt);
            else
                newVertices.set(idPoint, uniquePt);
        }
    }
}
