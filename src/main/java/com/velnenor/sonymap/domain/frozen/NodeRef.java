package com.velnenor.sonymap.domain.frozen;

import com.google.auto.value.AutoValue;

/**
 * A node is identified by floor id plus numeric node id. The name becomes its search key in
 * Place.ofNodeRef.
 */
@AutoValue
public abstract class NodeRef {
    public abstract String floorId();

    public abstract int nodeId();

    public abstract String name();

    public static NodeRef create(String floorId, int nodeId, String name) {
        return new AutoValue_NodeRef(floorId, nodeId, name);
    }
}
