/*
 * Streams SAX events from a map XML document into a MapData object as they arrive. startElement
 * opens a node, way, map, floor, building or relation and pushes its name on a stack, so that
 * nested tag and member elements know their parent. endElement then turns the gathered tags, node
 * references and members into POIs, reference points, ways, building descriptions and map links.
 * Per-element state lives in fields that end tags reset, so two elements of the same kind must not
 * nest. Ways are only kept when an enclosing floor element has set the floor id.
 */
package com.ericsson.android.indoormaps.parser;

import android.net.Uri;

import com.ericsson.android.indoormaps.data.MapData;
import com.ericsson.indoormaps.model.Bounds;
import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.ericsson.indoormaps.model.MapLink;
import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.POI;
import com.ericsson.indoormaps.model.RefPoint;
import com.ericsson.indoormaps.model.Way;
import com.velnenor.debug.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML handler for building map data.
 */
public class MapDataHandler extends DefaultHandler {
    /**
     * Marks map, floor, relation, building and node ids as unset; createWay compares the floor id
     * against it.
     */
    private static final int UNKNOWN_ID = -1;

    private final MapData mMapData;

    /**
     * Ref of the previous nd element, used to drop a reference repeated right after itself. It is
     * reset only when a way ends, so the first nd of each way compares against MIN_VALUE.
     */
    private int mPrevNodeId = Integer.MIN_VALUE;
    /**
     * Tags of the open node, way or relation; a fresh map is made at each such start and set to
     * null when a node or relation ends.
     */
    private HashMap<String, String> mCurrentTags;
    /**
     * Node built from the open node's x and y, or null when either attribute is missing.
     */
    private Node mCurrentNode;
    /**
     * Members of the open relation that carry a usable ref; createMapLink reads them.
     */
    private Collection<Member> mCurrentMembers;
    /**
     * Nodes of the open way in document order, each resolved through MapData when its nd element
     * arrives, so only nodes already added at that point can be found.
     */
    private ArrayList<Node> mCurrentNodes;
    private int mCurrentNodeId;
    private int mCurrentWayId;

    /**
     * Building fields are filled by tag elements inside a building element and combined into one
     * description when it ends.
     */
    private String mCurrentBuildingName;
    private String mCurrentBuildingDesc;
    private int mCurrentBuildingId;
    private String mCurrentBuildingLat;
    private String mCurrentBuildingLon;
    private String mCurrentBuildingPrefix;
    /**
     * Starts at 0 until a defaultFloor tag sets it.
     */
    private int mCurrentBuildingDefaultFloor;
    private String mCurrentErrorEmail;

    /**
     * Set while a floor element is open; createWay drops every way read outside one.
     */
    private int mCurrentFloorId = UNKNOWN_ID;
    private int mCurrentMapId = UNKNOWN_ID;
    private int mCurrentRelationId = UNKNOWN_ID;
    /**
     * Names of the open container elements; tag elements peek at it to decide where their key and
     * value go. nd, tag and member elements are never pushed.
     */
    private final Stack <String> mTagStack = new Stack <String>();

    /**
     * Creates a handler.
     *
     * @param aMapData
     *          the MapData that needs to be populated.
     */
    public MapDataHandler(final MapData aMapData) {
        mMapData = aMapData;
    }

    /**
     * Dispatches on localName, which is filled in because the parser is namespace aware. Ids are
     * read with Integer.parseInt, so a missing or non-numeric id ends the parse with a
     * NumberFormatException.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        if (localName.equals("eim")) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "MapDataHandler.startElement() - Map file parsing started.");
            }
        } else if (localName.equals("node")) {
            mTagStack.push(localName);
            mCurrentNodeId = Integer.parseInt(attributes.getValue("id"));
            final String xString = attributes.getValue("x");
            final String yString = attributes.getValue("y");

            // Fresh tag map for this node; endElement reads it when the node closes.
            mCurrentTags = new HashMap<String, String>();
            // A Node is created only when both x and y are present.
            if (xString != null && yString != null) {
                float x = Float.parseFloat(xString);
                float y = Float.parseFloat(yString);
                mCurrentNode = new Node(x, y);
                // Only the right and bottom edges grow: nodes at (12.5, 3) and (40, 8) leave right
                // at 40 and bottom at 8 if both edges started lower.
                Bounds bounds = mMapData.getBounds();
                if (x > bounds.getRight()) {
                    bounds.setRight(x);
                }
                if (y > bounds.getBottom()) {
                    bounds.setBottom(y);
                }
            }
            // Stored even when x or y is missing, in which case the stored node is null.
            mMapData.addNode(mCurrentNodeId, mCurrentNode);
        } else if (localName.equals("way")) {
            mTagStack.push(localName);
            final int id = Integer.parseInt(attributes.getValue("id"));
            mCurrentWayId = id;
            mCurrentNodes = new ArrayList<Node>();
            mCurrentTags = new HashMap<String, String>();
        } else if (localName.equals("nd")) {
            // The ref names a node id already passed to addNode.
            final int id = Integer.parseInt(attributes.getValue("ref"));

            // Skip a node reference that repeats the previous one.
            if (mPrevNodeId != id) {
                // For refs 5, 5, 7, 5 the way gets nodes 5, 7, 5, since only an immediate repeat
                // is dropped.
                mCurrentNodes.add(mMapData.getNode(id));
                mPrevNodeId = id;
            }
        } else if (localName.equals("tag")) {
            // Name of the innermost open container, which decides where this key and value go.
            final String currentTag = mTagStack.peek();
            final String encodedkey = attributes.getValue("k");
            final String encodedvalue = attributes.getValue("v");

            String key;
            String value;

            // Keys and values are percent-decoded, and URLDecoder also turns plus signs into
            // spaces; Uri.decode is the fallback if the charset is unavailable.
            try  {
                key = URLDecoder.decode(encodedkey, "ISO-8859-1");
                value = URLDecoder.decode(encodedvalue, "ISO-8859-1");
            }  catch (UnsupportedEncodingException e) {
                key = Uri.decode(encodedkey).toString();
                value = Uri.decode(encodedvalue).toString();
            }

            // Node, way and relation tags are kept whole; map, floor and building tags are only
            // read for the listed keys and any other key is ignored.
            if ("node".equals(currentTag) || "way".equals(currentTag)) {
                mCurrentTags.put(key, value);
            } else if ("map".equals(currentTag)) {
                if ("name".equals(key)) {
                    mMapData.setMapName(value);
                }
                if ("recommendedStyle".equals(key)) {
                    // A non-numeric recommendedStyle is logged in debug builds and leaves the
                    // style id untouched.
                    try {
                        mMapData.setRecommendedStyleId(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logE(getClass(), "Could not parse recommendedStyleId: " + value, e);
                        }
                    }
                }
            } else if ("floor".equals(currentTag)) {
                if ("name".equals(key)) {
                    mMapData.setFloorName(value);
                } else if ("prefix".equals(key)) {
                    mMapData.setFloorPrefix(value);
                }
            } else if ("building".equals(currentTag)) {
                if ("name".equals(key)) {
                    mCurrentBuildingName = value;
                } else if ("description".equals(key)) {
                    mCurrentBuildingDesc = value;
                } else if ("lat".equals(key)) {
                    mCurrentBuildingLat = value;
                } else if ("lon".equals(key)) {
                    mCurrentBuildingLon = value;
                } else if ("prefix".equals(key)) {
                    mCurrentBuildingPrefix = value;
                } else if ("defaultFloor".equals(key)) {
                    mCurrentBuildingDefaultFloor = Integer.parseInt(value);
                } else if ("errorEmail".equals(key)) {
                    mCurrentErrorEmail = value;
                }
            } else if ("relation".equals(currentTag)) {
                mCurrentTags.put(key, value);
            }
        } else if ("map".equals(localName)) {
            mTagStack.push(localName);
            // The map id is also kept for endElement, which files map links under it.
            final String value = attributes.getValue("id");
            mCurrentMapId = Integer.parseInt(value);
            mMapData.setMapId(mCurrentMapId);
        } else if ("floor".equals(localName)) {
            mTagStack.push(localName);
            final String value = attributes.getValue("id");
            mCurrentFloorId = Integer.parseInt(value);
            mMapData.setFloorId(mCurrentFloorId);
        } else if ("building".equals(localName)) {
            mTagStack.push(localName);
            final String value = attributes.getValue("id");
            mCurrentBuildingId = Integer.parseInt(value);
        } else if ("relation".equals(localName)) {
            mTagStack.push(localName);
            final String value = attributes.getValue("id");
            mCurrentRelationId = Integer.parseInt(value);
            mCurrentTags = new HashMap<String, String>();
            mCurrentMembers = new ArrayList<Member>();
        } else if ("member".equals(localName) && "relation".equals(mTagStack.peek())) {
            final String type = attributes.getValue("type");
            final String ref = attributes.getValue("ref");
            final String role = attributes.getValue("role");
            // A member missing its type, ref or role attribute is skipped.
            if (type != null && ref != null && role != null) {
                int refInteger = -1;
                try {
                    refInteger = Integer.parseInt(ref);
                } catch (NumberFormatException e) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logE(getClass(), "Could not parse ref in relation. ref: " + ref, e);
                    }
                }
                final Member member = new Member(type, refInteger, role);
                // An unparsable ref stays -1 and is dropped, as is a literal ref of -1: ref "abc"
                // adds no member, while ref "42" is kept.
                if (member.mRef != -1) {
                    mCurrentMembers.add(member);
                }
            }
        }
    }

    /**
     * Finishes the element opened by startElement. Node, way and eim names are compared ignoring
     * case here, the others exactly.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (localName.equalsIgnoreCase("node")) {
            // A node with no tags stays only as the bare node stored in startElement.
            if (mCurrentTags.isEmpty() == false) {
                mMapData.addNodeTags(mCurrentNodeId, mCurrentTags);
                final String poiString = mCurrentTags.get("poi");
                if (poiString != null && poiString.equals("yes")) {
                    // Get the category string, if present
                    String poiType = mCurrentTags.get("poi:type");
                    if (poiType == null) {
                        // Default poi type
                        poiType = "default";
                    }
                    // A POI is filed under its poi:type, so poi=yes with poi:type=toilet goes
                    // under toilet, and without poi:type under default.
                    final POI poi = new POI(mCurrentTags, mCurrentNode);
                    mMapData.addPoi(poiType, poi);
                }

                final String refString = mCurrentTags.get("referencePoint");
                // A node can be both a POI and a reference point; when the RefPoint constructor
                // rejects the tags with IllegalArgumentException, only the reference point is
                // skipped.
                if (refString != null && "yes".equals(refString)) {
                    try {
                        final RefPoint refPoint = new RefPoint(mCurrentTags, mCurrentNode);
                        mMapData.addReferencePoint(refPoint);
                    } catch (IllegalArgumentException e) {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logE(getClass(), "MapDataHandler.endElement() failed to create RefPoint.", e);
                        }
                    }
                }
            }

            // Reset so the next node starts clean; the pop matches the push in startElement.
            mCurrentTags = null;
            mCurrentNode = null;
            mCurrentNodeId = UNKNOWN_ID;
            mTagStack.pop();
        } else if (localName.equalsIgnoreCase("way")) {
            createWay();
            mCurrentWayId = Integer.MIN_VALUE;
            // Reset the node id in case one of the ways contain two identical
            // nodes
            mPrevNodeId = Integer.MIN_VALUE;
            mTagStack.pop();
        } else if (localName.equalsIgnoreCase("eim")) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "XMLHandler.endElement() - osm. Parsing finished.");
            }
        }  else if ("map".equals(localName)) {
            mTagStack.pop();
            mCurrentMapId = UNKNOWN_ID;
        } else if ("building".equals(localName)) {
            // Lat and lon start at 0.0. Double.parseDouble throws NullPointerException for a
            // missing tag and NumberFormatException for bad text; either leaves the rest at 0.0,
            // so a good lat with a missing lon gives (lat, 0.0).
            Double latitude = 0.0;
            Double longitude = 0.0;
            try {
                latitude = Double.parseDouble(mCurrentBuildingLat);
                longitude = Double.parseDouble(mCurrentBuildingLon);
            } catch (NumberFormatException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), "MapDataHandler.endElement() - TAG_BUILDING - Could not parse lat/lon", e);
                }
            } catch (NullPointerException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), "MapDataHandler.endElement() - TAG_BUILDING - Could not parse lat/lon", e);
                }
            }
            // The final constructor argument is passed as null.
            mMapData.mergeBuildingDescription(
                new BuildingDescriptionM(mCurrentBuildingName,
                    mCurrentBuildingDesc,
                    mCurrentBuildingId,
                    latitude,
                    longitude,
                    mCurrentBuildingPrefix,
                    mCurrentBuildingDefaultFloor,
                    mCurrentErrorEmail,
                    null));
            // Only name, id, description, lat and lon are cleared; prefix, default floor and error
            // email keep their values until a later tag sets them.
            mCurrentBuildingName = null;
            mCurrentBuildingId = UNKNOWN_ID;
            mCurrentBuildingDesc = null;
            mCurrentBuildingLat = null;
            mCurrentBuildingLon = null;
            mTagStack.pop();
        } else if ("floor".equals(localName)) {
            mTagStack.pop();
            mCurrentFloorId = UNKNOWN_ID;
        } else if ("building".equals(localName)) {
            mTagStack.pop();
        } else if ("relation".equals(localName)) {
            // The link is filed under the enclosing map id, which is -1 when the relation is
            // outside a map element.
            mTagStack.pop();
            final MapLink mapLink = createMapLink();
            if (mapLink != null) {
                mMapData.addMapLink(mCurrentMapId, mCurrentRelationId, mapLink);
            }
            mCurrentTags = null;
            mCurrentMembers = null;
            mCurrentRelationId = UNKNOWN_ID;
        }
    }

    /**
     * Scans the members for a source node, a target node and a target map; when a role repeats,
     * the last member wins. All three must be non-negative: source node 3, target node 9 and
     * target map 2 give MapLink(3, 2, 9), while a missing target map gives null.
     */
    private MapLink createMapLink() {
        MapLink result = null;
        int targetNodeId = UNKNOWN_ID;
        int targetMapId = UNKNOWN_ID;
        int sourceNodeId = UNKNOWN_ID;
        for (Member m : mCurrentMembers) {
            if ("node".equals(m.mType)) {
                if ("source".equals(m.mRole)) {
                    sourceNodeId = m.mRef;
                } else if ("target".equals(m.mRole)) {
                    targetNodeId = m.mRef;
                }
            } else if ("map".equals(m.mType)) {
                if ("target".equals(m.mRole)) {
                    targetMapId = m.mRef;
                }
            }
        }
        if (targetMapId >= 0 && targetNodeId >= 0 && sourceNodeId >= 0) {
            result = new MapLink(sourceNodeId, targetMapId, targetNodeId);
        }
        return result;
    }

    /**
     * Keeps a way only if it has at least two nodes, at least one tag and an open floor; otherwise
     * it is dropped without a log. The tests run in the order building=yes, room, highway, area,
     * so a way tagged both room and highway becomes only a room. Every kept way is also stored by
     * id, even one that matches none of the four.
     */
    private void createWay() {
        if (mCurrentNodes.size() > 1 && mCurrentTags != null && mCurrentTags.size() > 0 && mCurrentFloorId != UNKNOWN_ID) {

            final Way way = new Way(mCurrentWayId);
            way.addNodes(mCurrentNodes);
            way.setTags(mCurrentTags);

            // Sort the way into buildings, rooms, routes or areas by its tags.
            final String building = mCurrentTags.get("building");

            if (building != null && building.equalsIgnoreCase("yes")) {
                mMapData.addBuilding(way);
            } else if (mCurrentTags.get("room") != null) {
                // room:type picks the room group, and default is used when it is absent.
                String type = mCurrentTags.get("room:type");
                if (type == null) {
                    type = "default";
                }
                mMapData.addRoom(type, way);

            } else if (mCurrentTags.get("highway") != null) {
                mMapData.addRoute(way);
            } else if (mCurrentTags.get("area") != null) {
                String type = mCurrentTags.get("area:type");
                if (type == null) {
                    type = "default";
                }
                mMapData.addArea(type, way);
            }
            mMapData.addWay(mCurrentWayId, way);
        }
    }


    /**
     * One relation member, holding its type, ref and role attributes.
     */
    private static class Member {
        private final String mType;
        private final int mRef;
        private final String mRole;

        public Member(String type, int ref, String role) {
            mType = type;
            mRef = ref;
            mRole = role;
        }
    }
}
