package com.ericsson.android.indoormaps.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds information about the current map scene. A map scene may hold
 * polylines and polygons at the moment.
 */
public class MapScene {
    /**
     * Shapes are kept in the order added. The getters return these lists themselves, not copies,
     * so changes made through them change the scene.
     */
    private final List<PolyFill> mPolyFills = new ArrayList<PolyFill>();
    private final List<PolyLine> mPolyLines = new ArrayList<PolyLine>();
    private int mBackgroundColor;

    /**
     * Adds a filled polygon to this scene
     * 
     * @param polyFill
     *            The polygon to add
     */
    public void addPolyFill(PolyFill polyFill) {
        mPolyFills.add(polyFill);
    }

    /**
     * Gets the collection of polygons within this scene
     */
    public List<PolyFill> getPolyFills() {
        return mPolyFills;
    }

    /**
     * Adds a poly line to this scene
     * 
     * @param polyLine
     *            The line to add
     */
    public void addPolyLine(PolyLine polyLine) {
        mPolyLines.add(polyLine);
    }

    /**
     * Gets the collection of lines within this scene
     */
    public List<PolyLine> getPolyLines() {
        return mPolyLines;
    }

    /**
     * The color is stored as given and is 0 until set.
     */
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }
}
