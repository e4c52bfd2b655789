/*
 * Converts a parsed XML floor into a FloorPlan in two passes. First, every XML node becomes a Node
 * indexed by its id, and nodes tagged as POIs or reference points are also added to the builder.
 * Then every way is classified by its tags and its node ids are resolved against that index, so
 * the node pass must finish before any way is read. Reference points combine the node's tagged
 * latitude and longitude with the building and floor ids of the given Floor. Both public entry
 * points return null when reading the XML throws an IOException.
 */
package com.velnenor.sonymap.floorplan;

import android.util.SparseArray;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.xml.FloorParser;
import com.velnenor.sonymap.domain.xml.XFloor;
import com.velnenor.sonymap.domain.xml.XNode;
import com.velnenor.sonymap.domain.xml.XWay;
import com.velnenor.sonymap.geo.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FloorPlanParser {

    private static final Class<?> TAG = FloorPlanParser.class;

    private FloorPlanParser() {
    }

    /**
     * Reads from a file. An IOException is logged in debug builds and becomes null, so callers
     * must handle a null plan. Runtime exceptions such as the IllegalStateException from subNodes
     * are not caught here and propagate.
     */
    public static FloorPlan parseFloor(File file,
                                       Floor floor,
                                       DomainCache domainCache) {
        try {
            XFloor xFloor = FloorParser.parseFloor(file);
            return transform(xFloor, floor, domainCache);
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, "Failed to parse FloorPlan floorId=" + floor.getFloorId(), e);
            }
            return null;
        }
    }

    /**
     * Same as the file overload, but reads the XML from a stream.
     */
    public static FloorPlan parseFloor(InputStream inputStream,
                                       Floor floor,
                                       DomainCache domainCache) {
        try {
            XFloor xFloor = FloorParser.parseFloor(inputStream);
            return transform(xFloor, floor, domainCache);
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, "Failed to parse FloorPlan floorId=" + floor.getFloorId(), e);
            }
            return null;
        }
    }

    private static FloorPlan transform(
            XFloor xFloor,
            Floor floor,
            DomainCache domainCache) {

        FloorPlan.Builder builder = new FloorPlan.Builder();
        // The bounds cover every node of the floor, including nodes that no way uses.
        builder.setBounds(XNode.calculateBounds(xFloor.nodes()));

        // Indexed by node id. A repeated id replaces the earlier entry, so ways resolve to the
        // last node read with that id.
        SparseArray<Node> nodeMap = new SparseArray<>();
        for (XNode xNode : xFloor.nodes()) {
            Node node = Node.create(xNode.id(), xNode.x(), xNode.y());
            nodeMap.put(xNode.id(), node);

            // Nodes that are neither POIs nor reference points match no case, but they stay in
            // nodeMap so that ways can refer to them.
            switch (Type.fromTags(ObjectType.NODE, xNode.tags())) {
                case POI:
                    builder.addPoi(Poi.create(xNode.tags(), node));
                    break;
                case REF_POINT:
                    try {
                        // A missing or malformed refLat or refLon throws NumberFormatException.
                        // Only this reference point is skipped, and the rest of the floor is still
                        // parsed.
                        double latitude = parseDoubleOrThrow(xNode.tags().get("refLat"));
                        double longitude = parseDoubleOrThrow(xNode.tags().get("refLon"));

                        GeoPoint geoPoint = new GeoPoint(latitude, longitude);
                        geoPoint.setBuildingId(floor.getBuilding().getBuildingId());
                        geoPoint.setFloorId(floor.getFloorId());
                        builder.addRefPoint(RefPoint.create(geoPoint, node.getPoint()));
                    } catch (NumberFormatException e) {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logE(TAG, "ignored malformed referencePoint coordinate", e);
                        }
                    }
                    break;
            }
        }

        for (XWay xWay : xFloor.ways()) {
            int wayId = xWay.id();
            Map<String, String> tags = xWay.tags();
            List<XNode> xNodes = xWay.nodes();

            // Ways that classify as UNKNOWN are dropped. Ways of the other types become Way
            // objects that keep the way id, its tags and the resolved nodes.
            switch (Type.fromTags(ObjectType.WAY, tags)) {
                case ROOM:
                    List<Node> nodes = subNodes(nodeMap, xNodes);
                    builder.addRoom(Way.create(wayId, tags, nodes));
                    break;
                case AREA:
                    List<Node> nodes2 = subNodes(nodeMap, xNodes);
                    builder.addArea(Way.create(wayId, tags, nodes2));
                    break;
                case BUILDING:
                    List<Node> nodes3 = subNodes(nodeMap, xNodes);
                    builder.addBuilding(Way.create(wayId, tags, nodes3));
                    break;
                case DOOR:
                    // Doors are not stored as ways. The builder records each consecutive node
                    // pair, including the last node back to the first, as a door edge in both
                    // directions.
                    List<Node> nodes4 = subNodes(nodeMap, xNodes);
                    builder.addDoor(Way.create(wayId, tags, nodes4));
                    break;
                case WALL:
                    List<Node> nodes5 = subNodes(nodeMap, xNodes);
                    builder.addWall(Way.create(wayId, tags, nodes5));
                    break;
            }
        }

        return builder.build(domainCache);
    }

    /**
     * Double.parseDouble would throw NullPointerException for a missing tag. Turning null into
     * NumberFormatException lets a missing tag and a malformed number share one catch.
     */
    private static double parseDoubleOrThrow(String s) {
        if (s == null)
            throw new NumberFormatException("null value");
        else
            return Double.parseDouble(s);
    }

    /**
     * Resolves a way's node references in their original order. A reference to an id not seen in
     * the node pass throws IllegalStateException, which aborts the whole parse.
     */
    private static List<Node> subNodes(SparseArray<Node> nodes, List<XNode> xSubNodes) {
        List<Node> subNodes = new ArrayList<>();
        for (XNode xSub : xSubNodes) {
            Node node = nodes.get(xSub.id());
            if (node == null)
                throw new IllegalStateException("no corresponding node for xNode=" + xSub);
            subNodes.add(node);
        }
        return subNodes;
    }

    private enum ObjectType {
        NODE,
        WAY,
        NONE,
    }

    /**
     * Each constant pairs an object kind with a tag key and the exact value that tag must hold,
     * e.g. a way tagged room=yes is a ROOM.
     */
    private enum Type {
        ROOM(ObjectType.WAY, "room", "yes"),
        AREA(ObjectType.WAY, "area","yes"),
        BUILDING(ObjectType.WAY, "building", "yes"),
        DOOR(ObjectType.WAY, "door", "yes"),
        WALL(ObjectType.WAY, "wall", "yes"),
        POI(ObjectType.NODE, "poi", "yes"),
        REF_POINT(ObjectType.NODE, "referencePoint", "yes"),
        UNKNOWN(ObjectType.NONE, null, null);

        private final ObjectType mObjectType;
        private final String mKey;
        private final String mValue;

        Type(ObjectType objectType, String key, String value) {
            mObjectType = objectType;
            mKey = key;
            mValue = value;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose kind matches
         * and whose tag value is exactly equal, case included, so "Yes" does not match. Example: a
         * way tagged both door=yes and wall=yes yields DOOR, because DOOR comes before WALL.
         */
        static Type fromTags(ObjectType objectType, Map<String, String> tags) {
            for (Type type : Type.values()) {
                if (type.mObjectType == objectType) {
                    String value = tags.get(type.mKey);
                    if (value != null && value.equals(type.mValue))
                        return type;
                }
            }

            return UNKNOWN;
        }
    }
}
