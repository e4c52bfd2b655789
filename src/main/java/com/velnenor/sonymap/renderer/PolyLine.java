package com.velnenor.sonymap.renderer;

import com.velnenor.sonymap.floorplan.LineWidth;

public class PolyLine extends PolyBase {
    /**
     * These defaults apply until set: this color and a width of 1 dp.
     */
    private int mLineColor = 0xff00ffff;
    private LineWidth mLineWidth = LineWidth.Dp.create(1f);

    /** Set or change the line color for the whole polygon line. */
    public void setLineColor(int lineColor) {
        mLineColor = lineColor;
    }

    public int getLineColor() {
        return mLineColor;
    }

    /** Set or change the line width for the whole polygon line. */
    public void setLineWidth(LineWidth lineWidth) {
        mLineWidth = lineWidth;
    }

    public LineWidth getLineWidth() {
        return mLineWidth;
    }
}
