/*
 * A map item whose center is the fixed point given at construction.
 */
package com.ericsson.indoormaps.model;

public class DroppedPin extends MapItem {

    private final Point mPoint;

    public DroppedPin(Point point) {
	mPoint = point;
    }

    @Override
    public Point getCenter() {
	return mPoint;
    }

}
