package com.ericsson.indoormaps.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A polygon or line of nodes, such as a building, room, wall or route.
 */
public class Way extends MapItem {

    private final int mId;
    private final ArrayList<Node> mNodes = new ArrayList<Node>();

    public Way(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void addNode(Node node) {
        mNodes.add(node);
    }

    public void addNodes(List<Node> nodes) {
        mNodes.addAll(nodes);
    }

    public ArrayList<Node> getNodes() {
        return mNodes;
    }

    public void setTags(HashMap<String, String> tags) {
        mTags = tags;
    }

    /**
     * The centre of the axis-aligned bounding box of the nodes.
     */
    @Override
    public Point getCenter() {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (Node n : mNodes) {
            left = Math.min(left, n.getX());
            right = Math.max(right, n.getX());
            top = Math.min(top, n.getY());
            bottom = Math.max(bottom, n.getY());
        }
        return new Point((left + right) / 2, (top + bottom) / 2);
    }

    /**
     * Even-odd ray test of whether the node lies inside the polygon of this way.
     */
    public boolean withinPolygon(Node pt) {
        boolean oddNodes = false;
        int j = mNodes.size() - 1;
        for (int i = 0; i < mNodes.size(); i++) {
            Node ni = mNodes.get(i), nj = mNodes.get(j);
            if ((ni.getX() < pt.getX() && nj.getX() >= pt.getX()
                    || nj.getX() < pt.getX() && ni.getX() >= pt.getX())
                    && ni.getY() + (pt.getX() - ni.getX()) / (nj.getX() - ni.getX())
                            * (nj.getY() - ni.getY()) < pt.getY()) {
                oddNodes = !oddNodes;
            }
            j = i;
        }
        return oddNodes;
    }

    /**
     * @return a way with the same id, style, a copy of the tags and a new list of the same nodes
     */
    public Way copy() {
        Way way = new Way(mId);
        way.addNodes(mNodes);
        way.setTags(new HashMap<String, String>(mTags));
        way.setStyle(getStyle());
        return way;
    }
}
