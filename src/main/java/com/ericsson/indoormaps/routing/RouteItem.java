package com.ericsson.indoormaps.routing;

import com.ericsson.indoormaps.model.Point;

/**
 * One step of a {@link Route}: a point on the route and how to go on from it.
 */
public interface RouteItem {

    /**
     * @return the distance to the next point, or -1 where no walk follows
     */
    double getDistance();

    String getInstruction();

    /**
     * @return true when the route has already moved past this step
     */
    boolean getIsPassed();

    Point getPoint();
}
