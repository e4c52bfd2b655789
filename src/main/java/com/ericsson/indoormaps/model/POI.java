/*
 * A point of interest copies the entries of the given tags into the inherited map, keeps one node,
 * and reports that node's coordinates as its centre.
 */
package com.ericsson.indoormaps.model;

import java.util.Map;

/**
 * A point of interest: one tagged node.
 */
public class POI extends MapItem {

    private final Node mNode;

    public POI(Map<String, String> tags, Node node) {
        mTags.putAll(tags);
        mNode = node;
    }

    public Node getNode() {
        return mNode;
    }

    @Override
    public Point getCenter() {
        return new Point(mNode.getX(), mNode.getY());
    }
}
