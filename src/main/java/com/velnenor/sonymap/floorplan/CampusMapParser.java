/*
 * Turns a campus file extracted from OpenStreetMap into a CampusMap of buildings and roads in
 * planar coordinates. CampusParser first produces XCampus objects. Nodes are then projected into a
 * SparseArray keyed by id, and ways and multipolygon relations look up their nodes there; a
 * reference to a node missing from the file aborts the transform. Ways and relations are
 * classified by their tags through the Type enum. Everything is collected in a CampusMap.Builder,
 * which is built with the given DomainCache.
 */
package com.velnenor.sonymap.floorplan;

import android.graphics.PointF;
import android.util.SparseArray;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.xml.CampusParser;
import com.velnenor.sonymap.domain.xml.XBounds;
import com.velnenor.sonymap.domain.xml.XCampus;
import com.velnenor.sonymap.domain.xml.XMember;
import com.velnenor.sonymap.domain.xml.XNode;
import com.velnenor.sonymap.domain.xml.XRelation;
import com.velnenor.sonymap.domain.xml.XWay;
import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.geo.GeoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CampusMapParser {

    private static final Class<?> TAG = FloorPlanParser.class;

    /**
     * There are only static entry points, so no instances are created.
     */
    private CampusMapParser() {
    }

    /**
     * Returns null rather than throwing when reading or parsing fails with IOException; the error
     * is logged only when Debug.DEBUGMODE is set. Unchecked exceptions from transform, such as a
     * missing node or an unsupported multipolygon, are not caught here.
     */
    public static CampusMap parseCampusMap(File file, DomainCache domainCache) {
        CampusMap campusMap = null;
        try {
            XCampus xCampus = CampusParser.parseCampus(file);
            campusMap = transform(xCampus, domainCache);
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, "Failed to parse Campus map file=" + file, e);
            }
        }

        return campusMap;
    }

    /**
     * Follows the same contract as the File overload: it returns null on IOException and lets
     * unchecked exceptions from transform propagate.
     */
    public static CampusMap parseCampusMap(InputStream is, DomainCache domainCache) {
        CampusMap campusMap = null;
        try {
            XCampus xCampus = CampusParser.parseCampus(is);
            campusMap = transform(xCampus, domainCache);
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, "Failed to parse CampusMap", e);
            }
        }

        return campusMap;
    }

    private static CampusMap transform(XCampus xCampus, DomainCache domainCache) {
        final CampusMap.Builder builder = new CampusMap.Builder();

        // The projection origin is taken from the bounds. Every node is projected relative to this
        // one origin, so all points share a single coordinate frame.
        final GeoPoint center = approximateCenter(xCampus.bounds());
        builder.setCenter(center);

        // nodes first
        final SparseArray<Node> nodes = new SparseArray<>();
        // Nodes must be processed before ways and relations, because subNodes resolves node ids
        // against this array and throws on any id that is not present.
        for (XNode xNode : xCampus.nodes()) {
            final GeoPoint gp = new GeoPoint(xNode.latitude(), xNode.longitude());
            final PointF projected = GeoUtils.projectCentered(gp, center.getLatitude(), center.getLongitude());
            final Node node = Node.create(xNode.id(), projected.x, projected.y);
            // SparseArray.put replaces an existing entry, so a later node with the same id
            // overwrites an earlier one.
            nodes.put(xNode.id(), node);

            final Type nodeType = Type.fromTags(ObjectType.NODE, xNode.tags());
            switch (nodeType) {
                case UNKNOWN:
                    // ignore
                    break;
            }
        }

        // ways
        for (XWay xWay : xCampus.ways()) {
            final int id = xWay.id();
            final Map<String, String> tags = xWay.tags();
            final List<XNode> xNodes = xWay.nodes();

            // Only ways classified as BUILDING or ROAD are kept, each with its resolved node list;
            // every other way is dropped. For example, highway=service gives ROAD and building=yes
            // gives BUILDING.
            final Type wayType = Type.fromTags(ObjectType.WAY, tags);
            switch (wayType) {
                case BUILDING:
                    builder.addBuilding(Way.create(id, tags, subNodes(nodes, xNodes)));
                    break;
                case ROAD:
                    builder.addRoad(Way.create(id, tags, subNodes(nodes, xNodes)));
                    break;
                case UNKNOWN:
                    // TODO some types of areas could be though interesting to interact with -- those should perhaps be added as areas, if the given
                    // domain suggests so
                    break;
            }
        }

        // relations
        for (XRelation xRelation : xCampus.relations()) {

            final Map<String, String> tags = xRelation.tags();

            // Relations are classified with the WAY object type, so a relation tagged like a
            // building way becomes a building multipolygon. Relations of any other type are
            // ignored.
            final Type relationType = Type.fromTags(ObjectType.WAY, tags);
            switch (relationType) {
                case BUILDING:

                    OnMultiPolygon wayCallback = new OnMultiPolygon() {
                        @Override
                        public void onWay(Way way) {
                            builder.addBuilding(way);
                        }
                    };

                    // The callback adds the assembled polygon to the buildings list. The polygon
                    // carries the relation's tags but the outer way's id.
                    parseMultiPolygon(xRelation, nodes, tags, wayCallback);
                    break;
                case ROAD:
                case UNKNOWN:
                    break;
            }
        }

        return builder.build(domainCache);
    }

    /**
     * Splits the members into outer and inner ways by role. Only a relation with exactly one outer
     * way is supported; zero or several outers throw IllegalStateException, which escapes
     * parseCampusMap because only IOException is caught there.
     */
    private static void parseMultiPolygon(XRelation xRelation, SparseArray<Node> allNodes, Map<String, String> tags, OnMultiPolygon callback) {

        final List<XMember> xMembers = xRelation.members();
        final List<XWay> outers = new ArrayList<>();
        final List<XWay> inners = new ArrayList<>();
        for (XMember xMember : xMembers) {
            switch (xMember.role()) {
                case INNER:
                    inners.add(xMember.way());
                    break;
                case OUTER:
                    outers.add(xMember.way());
                    break;
            }
        }

        if (outers.size() == 1) {
            final XWay outer = outers.get(0);
            final Way polygon = createWayWithHoles(outer, inners, tags, allNodes);
            callback.onWay(polygon);
        } else {
            throw new IllegalStateException("unsupported multipolygon"
                    + " outer=" + outers.size() + ", inner=" + inners.size() + ", relation id=" + xRelation.id());
        }
    }

    /**
     * Builds one Way whose outline is the outer way's nodes and whose holes are each inner way's
     * nodes, in member order. An empty inner list yields a Way with an empty holes list.
     */
    private static Way createWayWithHoles(
            XWay outerWay,
            List<XWay> innerWays,
            Map<String, String> tags,
            SparseArray<Node> allNodes) {

        final List<Node> outerNodes = subNodes(allNodes, outerWay.nodes());
        final List<List<Node>> holeNodes = new ArrayList<>();
        for (XWay hole : innerWays) {
            holeNodes.add(subNodes(allNodes, hole.nodes()));
        }

        return Way.create(
                outerWay.id(),
                tags,
                outerNodes,
                holeNodes
        );
    }

    /**
     * Uses the bounds' minimum latitude and minimum longitude, the south-west corner, as the
     * projection origin.
     */
    private static GeoPoint approximateCenter(XBounds bounds) {
        return new GeoPoint(bounds.minLat(), bounds.minLon());
    }

    /**
     * Maps each XNode to the Node already projected for its id and keeps the input order; repeated
     * ids give repeated entries. An id missing from allNodes throws IllegalStateException.
     */
    private static List<Node> subNodes(SparseArray<Node> allNodes, List<XNode> xNodes) {
        final List<Node> nodes = new ArrayList<>();
        for (XNode xNode : xNodes) {
            final Node node = allNodes.get(xNode.id());
            if (node == null) {
                throw new IllegalStateException("no corresponding node for xNode=" + xNode);
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * The kind of element a Type applies to. Only UNKNOWN uses NONE, so fromTags never reaches
     * UNKNOWN through a match when it is given NODE or WAY.
     */
    private enum ObjectType {
        NODE,
        WAY,
        NONE,
    }

    /**
     * Each constant names the tag key it reads and the tag values that select it.
     */
    private enum Type {
        ROAD(
                ObjectType.WAY,
                "highway",
                new String[]{
                        "motorway",
                        "motorway_link",
                        "trunk",
                        "primary",
                        "secondary",
                        "tertiary",
                        "service",
                        "cycleway",
                        "path",
                        "residential"
                }
        ),
        BUILDING(
                ObjectType.WAY,
                "building",
                new String[]{
                        "yes",
                        "office",
                        "roof",
                        "commercial",
                        "retail",
                        "hotel",
                        "industrial"
                }
        ),
        UNKNOWN(
                ObjectType.NONE,
                null,
                null
        );

        private final String mKey;
        private final List<String> mValues;
        private final ObjectType mObjectType;

        Type(ObjectType objectType, String key, String[] values) {
            mObjectType = objectType;
            mKey = key;
            mValues = values == null ? null : Arrays.asList(values);
        }

        /**
         * With WAY, this returns the first constant in declaration order whose listed values
         * contain the tag value under its key, and otherwise UNKNOWN. A way tagged with both
         * highway=path and building=yes therefore becomes ROAD. A NODE query always gives UNKNOWN,
         * because no constant has that object type.
         */
        static Type fromTags(ObjectType objectType, Map<String, String> tags) {
            for (Type t : Type.values()) {
                if (t.mObjectType == objectType) {
                    final String value = tags.get(t.mKey);
                    if (value != null && t.mValues == null || t.mValues.contains(value)) {
                        return t;
                    }
                }
            }
            return Type.UNKNOWN;
        }
    }

    /**
     * Receives each Way assembled from a multipolygon relation.
     */
    private interface OnMultiPolygon {
        void onWay(Way way);
    }

}
