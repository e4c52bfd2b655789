/*
 * Stores an outline as an ordered list of point references plus a closed flag and a draw order.
 * getPoint throws for an out-of-range index, as List.get does.
 */
package com.velnenor.sonymap.renderer;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class PolyBase {
    private final List<PointF> mOutline = new ArrayList<>();
    /**
     * Defaults to false, so a shape is open until setClosed(true) is called.
     */
    private boolean mClosed;
    private int mDrawOrder;

    public void addPoint(PointF point) {
        mOutline.add(point);
    }

    public int getPointCount() {
        return mOutline.size();
    }

    public PointF getPoint(int index) {
        return mOutline.get(index);
    }

    public void setClosed(boolean closed) {
        mClosed = closed;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void setDrawOrder(int drawOrder) {
        mDrawOrder = drawOrder;
    }

    public int getDrawOrder() {
        return mDrawOrder;
    }
}
