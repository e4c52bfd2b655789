/*
 * Immutable Way holding an id, a tag map, an outline list of nodes and a list of hole outlines.
 * All reference fields are required, and all four fields take part in equality, hashing and the
 * text form.
 */
package com.velnenor.sonymap.floorplan;

import java.util.List;
import java.util.Map;

final class AutoValue_Way extends Way {

    private final int id;
    private final Map<String, String> tags;
    private final List<Node> nodes;
    private final List<List<Node>> holes;

    AutoValue_Way(
            int id,
            Map<String, String> tags,
            List<Node> nodes,
            List<List<Node>> holes) {
        this.id = id;
        if (tags == null) {
            throw new NullPointerException("Null tags");
        }
        this.tags = tags;
        if (nodes == null) {
            throw new NullPointerException("Null nodes");
        }
        this.nodes = nodes;
        // A way with no holes needs an empty list here, not null, or construction fails.
        if (holes == null) {
            throw new NullPointerException("Null holes");
        }
        this.holes = holes;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    protected Map<String, String> getTags() {
        return tags;
    }

    @Override
    public List<Node> getNodes() {
        return nodes;
    }

    @Override
    public List<List<Node>> getHoles() {
        return holes;
    }

    @Override
    public String toString() {
        return "Way{"
                + "id=" + id + ", "
                + "tags=" + tags + ", "
                + "nodes=" + nodes + ", "
                + "holes=" + holes
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Way) {
            Way that = (Way) o;
            // Lists compare element by element in order. The same nodes in a different order, or
            // the same holes in a different order, make two ways unequal.
            return (this.id == that.getId())
                    && (this.tags.equals(that.getTags()))
                    && (this.nodes.equals(that.getNodes()))
                    && (this.holes.equals(that.getHoles()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        // The fields are folded in declaration order, giving ((((1000003 ^ id) * 1000003 ^ tags) *
        // 1000003 ^ nodes) * 1000003 ^ holes), with int overflow wrapping silently.
        h *= 1000003;
        h ^= this.id;
        h *= 1000003;
        h ^= this.tags.hashCode();
        h *= 1000003;
        h ^= this.nodes.hashCode();
        h *= 1000003;
        h ^= this.holes.hashCode();
        return h;
    }

}
