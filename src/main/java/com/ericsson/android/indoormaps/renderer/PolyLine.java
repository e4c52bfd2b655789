package com.ericsson.android.indoormaps.renderer;

import android.graphics.Color;

/**
 * This class represents a poly line.
 * <p>
 * The polyline shape consists of a 2-dimensional outline that can be either open
 * or closed.
 * <p>
 * Polylines also have a line color and a line width property.
 *
 */
public class PolyLine extends PolyBase {
    /**
     * Unless set, lines are cyan and 3 wide. The setters store values as given, so a zero or
     * negative width is not rejected here.
     */
    private int mLineColor = Color.CYAN;
    private float mLineWidth = 3;

    /**
     * Sets the line color of this poly shape
     * 
     * @param color
     *            The color to paint the line with
     */
    public void setLineColor(int color) {
        mLineColor = color;
    }

    /**
     * Gets the line color of this shape
     */
    public int getLineColor() {
        return mLineColor;
    }

    /**
     * Sets the width of the line when painted
     * 
     * @param lineWidth
     *            The desired line width
     */
    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    /**
     * Gets the width of the line
     */
    public float getLineWidth() {
        return mLineWidth;
    }
}
