/*
 * Immutable Poi that holds a tag map and the Node it sits on. Both are required, and both take
 * part in equality, hashing and the text form.
 */
package com.velnenor.sonymap.floorplan;

import java.util.Map;

final class AutoValue_Poi extends Poi {

    private final Map<String, String> tags;
    private final Node node;

    AutoValue_Poi(
            Map<String, String> tags,
            Node node) {
        if (tags == null) {
            throw new NullPointerException("Null tags");
        }
        // The map passed in is the one kept and returned by getTags.
        this.tags = tags;
        if (node == null) {
            throw new NullPointerException("Null node");
        }
        this.node = node;
    }

    @Override
    protected Map<String, String> getTags() {
        return tags;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public String toString() {
        return "Poi{"
                + "tags=" + tags + ", "
                + "node=" + node
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Poi) {
            Poi that = (Poi) o;
            // Map.equals compares key-value pairs, so two POIs with the same tags match regardless
            // of the map class or insertion order.
            return (this.tags.equals(that.getTags()))
                    && (this.node.equals(that.getNode()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // Map.hashCode sums the hashes of its entries, so it does not depend on order, which
        // matches the equality rule above.
        h ^= this.tags.hashCode();
        h *= 1000003;
        h ^= this.node.hashCode();
        return h;
    }

}
