package com.velnenor.sonymap.floorplan;

/**
 * Receives the styles that {@link Rule} instances resolve for individual ways and nodes.
 */
public interface StyleContext {
    /**
     * Icons are keyed by node id; the other three by way id.
     */
    void iconRes(int nodeId, int resId);
    void fillColor(int wayId, int color);
    void lineColor(int wayId, int color);
    void lineWidth(int wayId, LineWidth width);
}
