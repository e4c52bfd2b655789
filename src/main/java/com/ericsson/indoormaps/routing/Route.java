package com.ericsson.indoormaps.routing;

import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A route over one or more maps: for each map id in mMapIds, the nodes walked on that map, in
 * order. The route keeps a current position (a map index and a node index within that map) that
 * next() and prev() move.
 */
public class Route {

    /** Turn codes of {@link #getTurn}. */
    public static final int TURN_RIGHT = 1;
    public static final int TURN_STRAIGHT = 2;
    public static final int TURN_LEFT = 3;

    /** A turn of less than this many degrees counts as going straight on. */
    private static final double STRAIGHT_DEGREES = 30;

    /**
     * Told when the route moves on to another map.
     */
    public interface OnMapChangeListener {
        void onMapChange(int mapId);
    }

    protected List<Integer> mMapIds = new ArrayList<Integer>();
    protected List<LinkedList<Node>> mNodes = new ArrayList<LinkedList<Node>>();
    protected Map<Integer, HashMap<Node, String>> mNodeNames = new HashMap<Integer, HashMap<Node, String>>();

    private int mMapIndex;
    private int mNodeIndex;
    private OnMapChangeListener mOnMapChangeListener;

    protected Route() {
    }

    protected Route(List<Integer> mapIds, List<LinkedList<Node>> nodes) {
        mMapIds = mapIds;
        mNodes = nodes;
    }

    /**
     * Moves to the next node on this map, or at its last node to the first node of the next map.
     */
    public RouteItem next() {
        if (hasNextNode()) {
            moveToNextNode();
        } else if (hasNextMap()) {
            moveToNextMap();
            fireMapChangeCallback();
        }
        return currentStep();
    }

    /**
     * Moves to the previous node on this map, or at its first node to the last node of the
     * previous map.
     */
    public RouteItem prev() {
        if (hasPreviousNode()) {
            moveToPreviousNode();
        } else if (hasPreviousMap()) {
            moveToPreviousMap();
            fireMapChangeCallback();
        }
        return currentStep();
    }

    /**
     * @return the current node as a step, with the distance to the next node on this map
     */
    public RouteItem currentStep() {
        final Node current = getCurrentNode();
        final Node next = getNextNode();
        return new RouteItem() {
            @Override
            public double getDistance() {
                return next != null ? Node.distanceBetween(current, next) : -1;
            }

            @Override
            public String getInstruction() {
                return null;
            }

            @Override
            public boolean getIsPassed() {
                return false;
            }

            @Override
            public Point getPoint() {
                return new Point(current.getX(), current.getY());
            }
        };
    }

    public void setOnMapChangeListener(OnMapChangeListener listener) {
        mOnMapChangeListener = listener;
    }

    protected void fireMapChangeCallback() {
        if (mOnMapChangeListener != null) {
            mOnMapChangeListener.onMapChange(getCurrentMap());
        }
    }

    public boolean hasNextNode() {
        return mNodeIndex < mNodes.get(mMapIndex).size() - 1;
    }

    public boolean hasPreviousNode() {
        return mNodeIndex > 0;
    }

    public boolean hasNextMap() {
        return mMapIndex < mMapIds.size() - 1;
    }

    public boolean hasPreviousMap() {
        return mMapIndex > 0;
    }

    protected void moveToNextNode() {
        mNodeIndex++;
    }

    protected void moveToPreviousNode() {
        mNodeIndex--;
    }

    protected void moveToNextMap() {
        mMapIndex++;
        mNodeIndex = 0;
    }

    protected void moveToPreviousMap() {
        mMapIndex--;
        mNodeIndex = mNodes.get(mMapIndex).size() - 1;
    }

    public int getMapIndex() {
        return mMapIndex;
    }

    public int getNodeIndex() {
        return mNodeIndex;
    }

    public int getCurrentMap() {
        return mMapIds.get(mMapIndex);
    }

    /**
     * @return the id of the map after the current one; only valid while hasNextMap()
     */
    public int getNextMap() {
        return mMapIds.get(mMapIndex + 1);
    }

    public Node getCurrentNode() {
        return mNodes.get(mMapIndex).get(mNodeIndex);
    }

    /**
     * @return the next node on the current map, or null at its last node
     */
    public Node getNextNode() {
        return hasNextNode() ? mNodes.get(mMapIndex).get(mNodeIndex + 1) : null;
    }

    /**
     * @return the previous node on the current map, or null at its first node
     */
    public Node getPreviousNode() {
        return hasPreviousNode() ? mNodes.get(mMapIndex).get(mNodeIndex - 1) : null;
    }

    /**
     * @return the name of the node on the given map, or null when it has none
     */
    public String getNodeName(int mapId, Node node) {
        HashMap<Node, String> names = mNodeNames.get(mapId);
        return names != null && node != null ? names.get(node) : null;
    }

    public void setNodeNames(Map<Integer, HashMap<Node, String>> nodeNames) {
        mNodeNames = nodeNames;
    }

    public List<Integer> getMapIds() {
        return mMapIds;
    }

    public List<LinkedList<Node>> getNodes() {
        return mNodes;
    }

    /**
     * @return a route over the same maps that keeps, on each map, the first and last node and
     *         every node in between that is named or where the route turns; repeated nodes go
     */
    public Route trim() {
        List<LinkedList<Node>> trimmed = new ArrayList<LinkedList<Node>>();
        for (int m = 0; m < mNodes.size(); m++) {
            LinkedList<Node> kept = new LinkedList<Node>();
            List<Node> nodes = mNodes.get(m);
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                if (!kept.isEmpty() && kept.getLast().equals(node)) {
                    continue;
                }
                boolean inner = !kept.isEmpty() && i < nodes.size() - 1;
                if (inner && getNodeName(mMapIds.get(m), node) == null
                        && getTurn(kept.getLast(), node, nodes.get(i + 1)) == TURN_STRAIGHT) {
                    continue;
                }
                kept.add(node);
            }
            trimmed.add(kept);
        }
        Route route = new Route(new ArrayList<Integer>(mMapIds), trimmed);
        route.setNodeNames(mNodeNames);
        return route;
    }

    /**
     * The turn made at current when walking from prev over current to next, in map coordinates
     * whose y axis points down, as on screen.
     *
     * @return TURN_RIGHT, TURN_STRAIGHT or TURN_LEFT
     */
    public static int getTurn(Node prev, Node current, Node next) {
        double inX = current.getX() - prev.getX();
        double inY = current.getY() - prev.getY();
        double outX = next.getX() - current.getX();
        double outY = next.getY() - current.getY();
        double angle = Math.toDegrees(Math.atan2(inX * outY - inY * outX, inX * outX + inY * outY));
        if (Math.abs(angle) < STRAIGHT_DEGREES) {
            return TURN_STRAIGHT;
        }
        return angle > 0 ? TURN_RIGHT : TURN_LEFT;
    }
}
