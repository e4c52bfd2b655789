package com.ericsson.indoormaps.model;

/**
 * A link from a node of one map to a node of another map, such as stairs or a lift.
 */
public class MapLink {

    private int mSourceNode;
    private int mTargetMap;
    private int mTargetNode;

    public MapLink() {
    }

    public MapLink(int sourceNode, int targetMap, int targetNode) {
        mSourceNode = sourceNode;
        mTargetMap = targetMap;
        mTargetNode = targetNode;
    }

    public int getSourceNode() {
        return mSourceNode;
    }

    public void setSourceNode(int sourceNode) {
        mSourceNode = sourceNode;
    }

    public int getTargetMap() {
        return mTargetMap;
    }

    public void setTargetMap(int targetMap) {
        mTargetMap = targetMap;
    }

    public int getTargetNode() {
        return mTargetNode;
    }

    public void setTargetNode(int targetNode) {
        mTargetNode = targetNode;
    }
}
