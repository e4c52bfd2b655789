package com.ericsson.android.indoormaps.renderer;

/**
 * This class represents a filled polygon.
 * <p>
 * The polygon shape consists of a 2-dimensional outline that can be either open
 * or closed.
 * <p>
 * Polygon shapes also have a fill color property which specifies the color that
 * should be painted on the inside of the shape.
 *
 */
public class PolyFill extends PolyBase {
    /**
     * This is 0 until setFillColor is called; any int is stored as given, with no check.
     */
    private int mFillColor;

    /**
     * Sets the fill color of this poly shape
     * 
     * @param color
     *            The color to fill this poly shape with
     */
    public void setFillColor(int color) {
        mFillColor = color;
    }

    /**
     * Gets the fill color of this shape
     */
    public int getFillColor() {
        return mFillColor;
    }
}
