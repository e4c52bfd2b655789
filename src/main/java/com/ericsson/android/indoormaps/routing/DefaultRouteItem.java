/*
 * Builds the step that a route's current cursor position describes: the node's point, the distance
 * to the next node and an English instruction. The constructor reads the map index, node index and
 * current node from the route. initRouteStep then picks the instruction by where the cursor lies:
 * the very first node, an inner node with a turn, the first node on a later map, or the last node
 * of a map with another map after it.
 */
package com.ericsson.android.indoormaps.routing;

import android.content.Context;
import android.text.TextUtils;

import com.ericsson.android.indoormaps.database.DatabaseProxy;
import com.velnenor.sonymap.geo.GeoPoint;
import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.Point;
import com.ericsson.indoormaps.routing.Route;
import com.ericsson.indoormaps.routing.RouteItem;

/**
 * <p>
 * A <code>RouteItem</code> holds a distance to its successor, information about
 * what map on which it is and also a point which determines where the step is
 * taken. It also holds an instruction on walking the directions.
 * </p>
 */
public class DefaultRouteItem implements RouteItem {

    private double mDistance;
    private String mInstruction;
    private boolean mIsPassed;
    private int mMapIndex;
    private int mNodeIndex;
    private Point mPoint;
    private Context mContext;

    protected DefaultRouteItem(Context c, Route route) {
        initRouteStep(c, route, route.getMapIndex(), route.getNodeIndex(), route.getCurrentNode());
    }

    @Override
    public double getDistance() {
        return mDistance;
    }

    @Override
    public String getInstruction() {
        return mInstruction;
    }

    @Override
    public boolean getIsPassed() {
        return mIsPassed;
    }

    /**
     * <p>
     * Initialize a route step from the provided route info. This step contains
     * the distance to the next point and infos about the next point
     * </p>
     */
    private void initRouteStep(Context c, Route route, int routeFloorIndex,
            int routeWayPointIndex, Node node) {

        this.mContext = c;
        // These defaults stand unless a branch below replaces them, so the last node of the last
        // map reads as arrival with distance -1.
        mInstruction = "You have reached your destination"; // final inst.
        mDistance = -1; // final dist.
        mMapIndex = route.getMapIndex();
        mNodeIndex = route.getNodeIndex();
        mPoint = new Point(node.getX(), node.getY());
        String nextNodeName = route
                .getNodeName(route.getCurrentMap(),
                        route.getNextNode());

        String currentNodeName = route.getNodeName(route.getCurrentMap(),
                route.getCurrentNode());

        if (route.hasNextNode()) {
            Node current = route.getCurrentNode();

            // No node before and no map before means this is the start of the whole route, so the
            // user is told to find it rather than to turn.
            if (route.hasPreviousNode() == false
                    && route.hasPreviousMap() == false) {
                Node next = route.getNextNode();
                mDistance = GeoPoint.round(Node.distanceBetween(current, next), 1);

                mInstruction = "Locate the start point of the route";
                if (!TextUtils.isEmpty(nextNodeName))
                    mInstruction += ", aim against " + nextNodeName;

                appendDistanceToInstruction();

            } else {
                // Both neighbours exist, so the turn is derived from prev, current and next, then
                // extended with the names of this node and the next when they have any.
                if (route.hasNextNode() && route.hasPreviousNode()) {
                    Node prev = route.getPreviousNode();
                    Node next = route.getNextNode();
                    mDistance = GeoPoint.round(Node.distanceBetween(current, next), 1);
                    mInstruction = getTurnInstruction(prev, current, next);

                    if (!TextUtils.isEmpty(currentNodeName))
                        mInstruction += " at the " + currentNodeName;
                    if (!TextUtils.isEmpty(nextNodeName))
                        mInstruction += " towards the " + nextNodeName;

                    appendDistanceToInstruction();

                } else if (route.hasPreviousMap() && !route.hasPreviousNode()) {
                    mInstruction = "Please continue the route on the new floor";
                    Node next = route.getNextNode();
                    mDistance = GeoPoint.round(Node.distanceBetween(current, next), 1);
                }
            }
        } else if (route.hasNextMap()) {

            // Last node of a map with a further map ahead: the next map's name is looked up in the
            // database, and distance stays -1 because the step is a floor change.
            DatabaseProxy db = DatabaseProxy.getInstance(mContext);
            mInstruction = "Take the elevator or stairs to "
                    + db.getMapName(db.createCtx(), route.getNextMap());
            mDistance = -1;
        }

        mIsPassed = false;
        if ((mMapIndex < routeFloorIndex)
                || ((mMapIndex == routeFloorIndex) && (mNodeIndex < routeWayPointIndex))) {
            mIsPassed = true;
        }
    }

    /**
     * Distances of 2 m or more are cut to whole metres, so 7.8 gives "then walk 7 m"; shorter ones
     * keep their decimal form, so 1.5 gives "then walk 1.5 m".
     */
    private void appendDistanceToInstruction() {
        mInstruction += " then walk " +
                (getDistance() >= 2 ? String.valueOf((int) getDistance()) : getDistance()) + " m";
    }

    /**
     * <p>
     * Gives a textual turn instruction for the turn made at the middle node,
     * based on the turn computed by <code>Route</code>.
     * </p>
     */
    public String getTurnInstruction(Node prev, Node current, Node next) {
        String instruction;
        // Codes 1, 2 and 3 from Route.getTurn map to right, straight and left; any other value
        // gives "-".
        switch (Route.getTurn(prev, current, next)) {
            case 1:
                instruction = "Turn right";
                break;
            case 2:
                instruction = "Continue straight ahead";
                break;
            case 3:
                instruction = "Turn left";
                break;
            default:
                instruction = "-";
        }

        return instruction;
    }

    @Override
    public Point getPoint() {
        return mPoint;
    }

}
