/*
 * Collects fill polygons and polylines in insertion order; the getters hand back the live lists,
 * so later additions show up and callers can change them.
 */
package com.velnenor.sonymap.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple data holder for a scene consisting of polygons and lines.
 */
public class MapScene {

    private final List<PolyFill> mPolyFills = new ArrayList<>();
    private final List<PolyLine> mPolyLines = new ArrayList<>();

    public void addPolyFill(PolyFill polyFill) {
        mPolyFills.add(polyFill);
    }

    public List<PolyFill> getPolyFills() {
        return mPolyFills;
    }

    public void addPolyLine(PolyLine polyLine) {
        mPolyLines.add(polyLine);
    }

    public List<PolyLine> getPolyLines() {
        return mPolyLines;
    }
}
