package com.ericsson.android.indoormaps.renderer;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all polygon objects.
 * <p>
 * The poly shapes consists of a 2-dimensional outline that can be either open
 * or closed. Additionally, the polyline and polygon shapes can hold
 * type-specific attributes such as color, line thickness, fill color etc.
 *
 */
public class PolyBase {
    /**
     * Points are kept in the order added and stored by reference, so later changes to a passed
     * PointF show up in the outline.
     */
    private final List<PointF> mOutline = new ArrayList<PointF>();
    /**
     * This is only a flag: setting it never adds a closing point to the outline.
     */
    private boolean mClosed;

    /**
     * Adds a point to the outline of this polygon
     * 
     * @param point
     *            The point to add
     */
    public void addPoint(PointF point) {
        mOutline.add(point);
    }

    /**
     * Gets the number of points in this polygon
     * 
     * @return An integer containing the number of points
     */
    public int getPointCount() {
        return mOutline.size();
    }

    /**
     * Gets a point from the outline of the polygon. This method will throw an
     * runtime exception if the provided index is out of range. It is up to the
     * caller to ensure that this doesn't happen
     * 
     * @param index
     *            The index from which to return a point
     * 
     * @return The point at the specified index
     */
    public PointF getPoint(int index) {
        // Valid indexes run from 0 to getPointCount() - 1; an empty outline has no valid index.
        return mOutline.get(index);
    }

    /**
     * Sets whether the polygon is closed or not. The default is false
     * 
     * @param isClosed
     *            Specifies whether this polygon is closed or not
     */
    public void setClosed(boolean isClosed) {
        mClosed = isClosed;
    }

    /**
     * Gets a value specifying whether this polygon is open or closed.
     * 
     * @return boolean representing the open state of this polygon
     */
    public boolean isClosed() {
        return mClosed;
    }
}
