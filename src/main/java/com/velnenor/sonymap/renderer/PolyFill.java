package com.velnenor.sonymap.renderer;

import java.util.ArrayList;
import java.util.List;

public class PolyFill extends PolyBase {
    /**
     * Null until set. Holes are triangulated in list order, numbered after the outline's vertices.
     */
    private ColorRef mFillColor;
    private List<PolyBase> mHoles = new ArrayList<>();

    /** Set or change the fill color for the whole polygon. */
    public void setFillColor(ColorRef fillColor) {
        mFillColor = fillColor;
    }

    public ColorRef getFillColor() {
        return mFillColor;
    }

    /** Add a hole in the polygon. */
    public void addHole(PolyBase hole) {
        mHoles.add(hole);
    }

    public List<PolyBase> getHoles() {
        return mHoles;
    }
}
