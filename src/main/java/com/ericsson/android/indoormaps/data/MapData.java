/*
 * Holds one floor map's parsed content in memory: nodes and their tags, ways keyed by id, rooms
 * and areas grouped by a type tag and also kept in flat lists, POIs grouped by type, reference
 * points, routes, walls, buildings, door segments and map links, plus floor and map identifiers
 * and an extra overlay slot per overlay level. Loaders fill it through the add and set methods.
 * updateStyles then attaches a Style from StyleData to each POI and way and reads the general
 * colours. Readers such as MapDatabasePopulator pull the data back out through getters that return
 * the live collections, so a caller that changes a returned collection changes this object. reset
 * replaces the collections and identifiers but leaves floor name, prefix, map name, the style
 * flag, colours and overlays as they were.
 */
package com.ericsson.android.indoormaps.data;

import com.velnenor.sonymap.mapview.MapView;
import com.velnenor.sonymap.mapview.Overlay;
import com.velnenor.sonymap.mapview.ViewOverlay;
import com.ericsson.indoormaps.model.Bounds;
import com.ericsson.indoormaps.model.BuildingDescriptionM;
import com.velnenor.sonymap.geo.Location;
import com.ericsson.indoormaps.model.MapLink;
import com.ericsson.indoormaps.model.Node;
import com.ericsson.indoormaps.model.POI;
import com.ericsson.indoormaps.model.RefPoint;
import com.ericsson.indoormaps.model.Way;
import com.ericsson.indoormaps.style.Style;
import com.velnenor.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for bounds, nodes, ways, POIs etc for a map.
 * 
 */
public class MapData {

    private Bounds mBounds;
    private int mMapId;
    private Map<String, List<POI>> mPOIs;
    private Collection<RefPoint> mRefPoints;
    private int mFloorId;
    private String mFloorName;
    private String mFloorPrefix;
    private BuildingDescriptionM mBuilding;
    private ArrayList<Way> mBuildings;
    private HashMap<String, List<Way>> mRooms; // Key = room:type, Value = array list of rooms.
    private HashMap<String, List<Way>> mAreas; // Key = area:type, Value = array list of areas.
    private List<Way> mAllRooms = new ArrayList<Way>(); // Same ways as in mRooms but as a list
    private List<Way> mAllAreas = new ArrayList<Way>(); // Same ways as in mAreas but as a list
    private boolean mIsStyleDataSet;
    private Collection<Way> mRoutes;
    private Location mMyLocation;
    /**
     * Keyed by node id. getNodeId does the reverse lookup by scanning every entry.
     */
    private Map<Integer, Node> mNodes;
    private Map<Integer, HashMap<String, String>> mNodeTags;
    private Map<Integer, MapLink> mMapLinks;
    private HashMap<Integer, Way> mWays;
    /**
     * Adjacency of door segments: each node maps to the set of nodes it shares a door edge with.
     * setDoors fills it in both directions, so isDoor(a, b) and isDoor(b, a) agree.
     */
    private Map<Node, Set<Node>> mDoorMap;
    private List<Way> mWalls;
    
    /**
     * One slot per MapView.OverlayLevel, indexed by level(). Because the array is sized from
     * values().length, level() has to stay below that count or the accessors throw
     * ArrayIndexOutOfBoundsException.
     */
    private final Overlay[] mExtraOverlays;
    private final ViewOverlay[] mExtraViewOverlays;

    private String mMapName;

    // Settings
    private int mBackgroundColor;
    private int mRouteActiveColor;
    private int mRouteInactiveColor;
    private int mMyLocationFillColor;
    private int mMyLocationLineColor;

    /**
     * -1 means no recommended style has been set. reset restores it.
     */
    private int mRecommendedStyleId;

    /**
     * reset runs before the final overlay arrays are created because it does not touch them. The
     * style flag stays false until updateStyles or forceStyleDataSet sets it.
     */
    public MapData() {
        this.reset();
        mIsStyleDataSet = false;
        this.mExtraOverlays = new Overlay[MapView.OverlayLevel.values().length];
        this.mExtraViewOverlays = new ViewOverlay[MapView.OverlayLevel.values().length];
    }

    /**
     * Clears all arrays.
     */
    public void reset() {
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "MapData.reset()");

        // Each collection is replaced by a new instance rather than cleared, so a collection a
        // caller obtained earlier from a getter keeps its old contents.
        mBuildings = new ArrayList<Way>();
        mNodes = new HashMap<Integer, Node>();
        mNodeTags = new HashMap<Integer, HashMap<String, String>>();
        mRooms = new HashMap<String, List<Way>>();
        mAreas = new HashMap<String, List<Way>>();
        mAllRooms = new ArrayList<Way>();
        mAllAreas = new ArrayList<Way>();
        mRoutes = new ArrayList<Way>();
        mBounds = new Bounds(0, 0, 0, 0);
        mWays = new HashMap<Integer, Way>();
        mDoorMap = new HashMap<Node, Set<Node>>();
        mWalls = new ArrayList<Way>();
        mPOIs = new HashMap<String, List<POI>>();
        mMyLocation = null;
        mRefPoints = new ArrayList<RefPoint>();
        mMapLinks = new HashMap<Integer, MapLink>();
        mBuilding = null;
        // -1 marks floor and map ids as unset until setFloorId or setMapId is called.
        mFloorId = -1;
        mMapId = -1;
        mRecommendedStyleId = -1;
    }

    /**
     * @param styleId the style id to set
     */
    public void setRecommendedStyleId(final int styleId) {
        this.mRecommendedStyleId = styleId;
    }

    /**
     * @return the styleId
     */
    public int getRecommendedStyleId() {
        return mRecommendedStyleId;
    }

    /**
     * True only after updateStyles ran with a StyleData whose style id is not -1, or after
     * forceStyleDataSet.
     */
    public boolean isStyleDataSet() {
        return mIsStyleDataSet;
    }

    /**
     * Add a Way to the list of areas.
     * 
     * @param area
     */
    public void addArea(final String areaType, final Way area) {
        // Creates the per-type list on first use. The same Way can be added under several type
        // keys, but it is added to the flat list only once.
        List<Way> areaList = mAreas.get(areaType);
        if (areaList == null) {
            areaList = new ArrayList<Way>();
            mAreas.put(areaType, areaList);
        }
        areaList.add(area);
        // The per-type list accepts duplicates, while the flat list is deduplicated with an
        // equals-based linear scan, so adding n areas costs about n²/2 comparisons.
        if (!mAllAreas.contains(area)) {
            mAllAreas.add(area);
        }
    }

    /**
     * Add a Way to the list of buildings.
     * 
     * @param building
     */
    public void addBuilding(final Way building) {
        // Duplicates are rejected by equals. setBuildings does not make this check.
        if (!mBuildings.contains(building)) {
            mBuildings.add(building);
        }
    }

    /**
     * Add a Node to the list of nodes.
     * 
     * @param node
     */
    public void addNode(final int nodeId, final Node node) {
        // A node with an id that is already present replaces the earlier node.
        mNodes.put(nodeId, node);
    }

    /**
     * Add the tags of a node.
     * 
     * @param tags
     */
    public void addNodeTags(final int nodeId, final HashMap<String, String> tags) {
        mNodeTags.put(nodeId, tags);
    }

    /**
     * Add a POI to the list of points of interest.
     * 
     * @param poi
     */
    public void addPoi(final String poiType, final POI poi) {
        // Unlike rooms and areas, POIs have no flat list and no duplicate check, so the same POI
        // added twice appears twice.
        List<POI> poiList = mPOIs.get(poiType);
        if (poiList == null) {
            poiList = new ArrayList<POI>();
            mPOIs.put(poiType, poiList);
        }
        poiList.add(poi);
    }

    /**
     * Add a RefPoint to the list of refpoints.
     * 
     * @param refPoint
     */
    public void addReferencePoint(final RefPoint refPoint) {
        // Appended without any duplicate check.
        mRefPoints.add(refPoint);
    }

    /**
     * Add a Way to the list of rooms.
     * 
     * @param room
     */
    public void addRoom(final String roomType, final Way room) {
        List<Way> roomList = mRooms.get(roomType);
        if (roomList == null) {
            roomList = new ArrayList<Way>();
            mRooms.put(roomType, roomList);
        }
        roomList.add(room);
        if (!mAllRooms.contains(room)) {
            mAllRooms.add(room);
        }
    }

    /**
     * Add a Way to the list of routes.
     * 
     * @param route
     */
    public void addRoute(final Way route) {
        mRoutes.add(route);
    }

    /**
     * Add a Way to map of other ways.
     * 
     * @param way
     */
    public void addWay(final int wayId, final Way way) {
        mWays.put(wayId, way);
    }

    /**
     * The way-id keys are discarded and each way is filed under its "room:type" tag. An untagged
     * way goes under "default", whereas setRooms uses "room" for the same case.
     */
    public void addRooms(final Map<Integer, Way> ways) {
        Collection<Way> rooms = ways.values();
        for (Way w : rooms) {
            String type = w.getTags().get("room:type");
            if (type == null) {
                type = "default";
            }
            addRoom(type, w);
        }
    }

    /**
     * Same scheme as addRooms, using the "area:type" tag with "default" as the fallback.
     */
    public void addAreas(final Map<Integer, Way> areas) {
        Collection<Way> areaList = areas.values();
        for (Way w : areaList) {
            String type = w.getTags().get("area:type");
            if (type == null) {
                type = "default";
            }
            addArea(type, w);
        }
    }

    /**
     * @return the areas
     */
    public HashMap<String, List<Way>> getAllAreas() {
        return mAreas;
    }

    public List<Way> getAllAreasList() {
        return mAllAreas;
    }

    /**
     * @return the Rooms
     */
    public HashMap<String, List<Way>> getAllRooms() {
        return mRooms;
    }

    public List<Way> getAllRoomsList() {
        return mAllRooms;
    }

    /**
     * Get room name for current location, from map data
     * @param x
     * @param y
     * @return empty string if current location not inside any room
     */
    public String getRoomNameAtLocation(final float x, final float y) {
        // Stays empty when no room contains the point. If the matching room has no "name" tag, the
        // result is null instead.
        String roomName = "";
        Node node = new Node(x, y);
        // The labelled break ends both loops at the first room whose polygon contains the point.
        // Because HashMap key order is unspecified, overlapping rooms of different types give no
        // fixed winner.
        search:
        for (String key : this.getAllRooms().keySet()) {
            // Rooms typed "blocked" are never reported as the current room.
            if ("blocked".equals(key)) {
                continue;
            }
            List<Way> rooms = this.getAllRooms().get(key);
            for (Way room : rooms) {
                if (room.withinPolygon(node)) {
                    roomName = room.getTags().get("name");
                    break search;
                }
            }
        }
        return roomName;
    }

    /**
     * @return the bounds
     */
    public Bounds getBounds() {
        return mBounds;
    }

    public List<Way> getBuildings() {
        return mBuildings;
    }

    /**
     * @return the floorId
     */
    public int getFloorId() {
        return mFloorId;
    }

    /**
     * @return the floorName
     */
    public String getFloorName() {
        return mFloorName;
    }

    /**
     * @return the floorPrefix
     */
    public String getFloorPrefix() {
        return mFloorPrefix;
    }

    /**
     * @return the name of this map
     */
    public String getMapName() {
        return mMapName;
    }

    public Location getMyLocation() {
        return mMyLocation;
    }

    public Node getNode(final int nodeId) {
        return mNodes.get(nodeId);
    }

    /**
     * Linear scan comparing with equals, returning the first matching id or -1. Each call costs
     * one pass over all nodes, and if two ids hold equal nodes, which one is returned depends on
     * HashMap order.
     */
    public int getNodeId(final Node node) {
        for (Integer id : mNodes.keySet()) {
            Node searchNode = mNodes.get(id);
            if (searchNode.equals(node)) {
                return id;
            }
        }
        return -1;
    }

    public Map<Integer, Node> getNodes() {
        return mNodes;
    }

    /**
     * Re-keys every POI by the id of its node. POIs whose node is not in mNodes are dropped, and a
     * later POI on the same node overwrites an earlier one. The cost is POIs × nodes because of
     * getNodeId.
     */
    public HashMap<Integer, POI> getPOIMap() {
        HashMap<Integer, POI> poiMap = new HashMap<Integer, POI>();

        for (List<POI> pois : mPOIs.values()) {
            for (POI poi : pois) {
                int id = getNodeId(poi.getNode());
                if (id >= 0) {
                    poiMap.put(id, poi);
                }
            }
        }
        return poiMap;
    }

    /**
     * @return all POIs sorted into lists with their type as key.
     */
    public Map<String, List<POI>> getPOIs() {
        return mPOIs;
    }

    public List<POI> getPOIs(final String poiType) {
        return mPOIs.get(poiType);
    }

    /**
     * Flattens all per-type lists into a new list, in HashMap key order.
     */
    public ArrayList<POI> getAllPOIs() {
        Set<String> types = mPOIs.keySet();
        ArrayList<POI> allPOIs = new ArrayList<POI>();
        for (String type : types) {
            allPOIs.addAll(getPOIs(type));
        }

        return allPOIs;
    }

    /**
     * Built the same way as getPOIMap: reference points whose node is not registered are skipped,
     * and equal nodes collapse to one entry.
     */
    public Map<Integer, RefPoint> getRefPoints() {
        Map<Integer, RefPoint> refPoints = new HashMap<Integer, RefPoint>();
        if (mRefPoints != null) {
            for (RefPoint rp : mRefPoints) {
                int id = getNodeId(rp.getNode());
                if (id >= 0) {
                    refPoints.put(id, rp);
                }
            }
        }
        return refPoints;
    }

    public Collection<RefPoint> getReferencePoints() {
        return mRefPoints;
    }

    /**
     * @return the routes
     */
    public Collection<Way> getRoutes() {
        return mRoutes;
    }

    /**
     * @return a list of copies of routes
     */
    public List<Way> getRoutesCopy() {
        // Each route is passed through Way.copy(), and only the outer list is new.
        List<Way> routes = new ArrayList<Way>();
        for (Way route : mRoutes) {
            routes.add(route.copy());
        }
        return routes;
    }

    /**
     * @param id
     * @return a way with specified id
     */
    public Way getWay(final int id) {
        return mWays.get(id);
    }

    /**
     * @return the others
     */
    public Map<Integer, Way> getWays() {
        return mWays;
    }

    /**
     * Set bounds.
     * 
     * @param bounds
     */
    public void setBounds(final Bounds bounds) {
        mBounds = bounds;
        // bounds.toString() runs only when DEBUGMODE is on, so a null bounds throws
        // NullPointerException only in that mode.
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "MapData.setBounds() " + bounds.toString());
    }

    /**
     * The first description is stored as given. Later ones are combined with the stored one
     * through BuildingDescriptionM.merge, so the call order decides which is the first argument.
     */
    public void mergeBuildingDescription(final BuildingDescriptionM data) {
        if (mBuilding == null) {
            mBuilding = data;
        } else {
            mBuilding = BuildingDescriptionM.merge(mBuilding, data);
        }
    }

    /**
     * Set buildings.
     * 
     * @param buildings
     */
    public void setBuildings(final Collection<Way> buildings) {
        // Appends the buildings without the duplicate check that addBuilding applies.
        mBuildings.addAll(buildings);
    }

    /**
     * @param floorId
     *            the floorId to set
     */
    public void setFloorId(int floorId) {
        mFloorId = floorId;
    }

    public void setMapId(int mapId) {
        mMapId = mapId;
    }

    /**
     * @param floorName
     *            the floorName to set
     */
    public void setFloorName(final String floorName) {
        mFloorName = floorName;
    }

    /**
     * @param floorPrefix
     *            the floorPrefix to set
     */
    public void setFloorPrefix(final String floorPrefix) {
        mFloorPrefix = floorPrefix;
    }

    /**
     * Set location.
     * 
     * @param location
     */
    public void setMyLocation(final Location location) {
        mMyLocation = location;
    }

    /**
     * Set list of POIs
     * 
     * @param pois
     *            POIs
     */
    public void setPOIs(final Collection<POI> pois) {
        // Appends to the existing POI groups instead of replacing them. A POI without "poi:type"
        // is filed under "poi"; for example, two untagged POIs and one tagged "toilet" give the
        // groups poi:2 and toilet:1.
        for (POI poi : pois) {
            String type = poi.getTags().get("poi:type");
            if (type == null) {
                type = "poi";
            }

            List<POI> poiList = mPOIs.get(type);
            if (poiList == null) {
                poiList = new ArrayList<POI>();
                mPOIs.put(type, poiList);
            }
            poiList.add(poi);
        }

        // Logs one "type:count" pair per group, covering everything stored so far and not only
        // this batch.
        if (Debug.DEBUGMODE) {
            StringBuilder sb = new StringBuilder();
            sb.append("MapData.setPOIs() ");
            for (String key : mPOIs.keySet()) {
                sb.append(key).append(":").append(mPOIs.get(key).size()).append(" ");
            }
            Debug.D.logD(getClass(), sb.toString());
        }
    }

    /**
     * Set Reference Points
     * 
     * @param referencePoints
     */
    public void setReferencePoints(final Collection<RefPoint> referencePoints) {
        mRefPoints.addAll(referencePoints);
    }

    /**
     * Set rooms.
     * 
     * @param rooms
     */
    public void setRooms(final int floorId, final Map<Integer, Way> rooms) {
        for (Way w : rooms.values()) {
            String type = w.getTags().get("room:type");
            if (type == null) {
                // The fallback key here is "room", not the "default" used by addRooms().
                type = "room";
            }
            // Same grouping as addRoom, done inline. Rooms already present are still appended
            // again to their type list, but not to the flat list.
            List<Way> roomList = mRooms.get(type);
            if (roomList == null) {
                roomList = new ArrayList<Way>();
                mRooms.put(type, roomList);
            }
            roomList.add(w);
            if (!mAllRooms.contains(w)) {
                mAllRooms.add(w);
            }
        }
        if (Debug.DEBUGMODE) {
            StringBuilder sb = new StringBuilder();
            sb.append("MapData.setRooms() ");
            for (String key : mRooms.keySet()) {
                sb.append(key).append(":").append(mRooms.get(key).size()).append(" ");
            }
            Debug.D.logD(getClass(), sb.toString());
        }
    }

    /**
     * Set routes.
     * 
     * @param routes
     */
    public void setRoutes(final Collection<Way> routes) {
        // Appends to the routes already held. The log shows only the size of this batch.
        mRoutes.addAll(routes);
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "MapData.setRoutes() " + routes.size());
    }

    /**
     * Set style to POIs, rooms, areas, buildings, walls and others.
     * 
     * @param styleData
     */
    public void updateStyles(final StyleData styleData) {
        // Walks POIs, rooms, areas, buildings, walls and the ways map in turn, and gives each
        // element the Style that styleData picks for its tags. A Way held in more than one of
        // these collections is styled once per collection. It then caches the five general colours
        // and records whether a real style id was applied.
        if (Debug.DEBUGMODE) Debug.D.logD(getClass(), "MapData.updateStyles()");

        long startTime = System.currentTimeMillis();

        // Style POIs
        for (String type : mPOIs.keySet()) {
            List<POI> poiList = mPOIs.get(type);
            if (poiList != null) {
                for (POI poi : poiList) {
                    final Style style = styleData.getStyle(poi.getTags());
                    poi.setStyle(style);
                }
            }
        }

        // Style Rooms
        for (String type : mRooms.keySet()) {
            List<Way> roomList = mRooms.get(type);
            if (roomList != null) {
                for (Way room : roomList) {
                    Style style = styleData.getStyle(room.getTags());
                    room.setStyle(style);
                }
            }
        }

        // Style Areas
        for (String type : mAreas.keySet()) {
            List<Way> areaList = mAreas.get(type);
            if (areaList != null) {
                for (Way area : areaList) {
                    area.setStyle(styleData.getStyle(area.getTags()));
                }
            }
        }

        // Style Buildings
        for (Way w : mBuildings) {
            w.setStyle(styleData.getStyle(w.getTags()));
        }

        // Style Walls
        for (Way w : mWalls) {
            w.setStyle(styleData.getStyle(w.getTags()));
        }

        // Style others
        for (Way w : mWays.values()) {
            w.setStyle(styleData.getStyle(w.getTags()));
        }
        
        // These colours hold the int default 0 until this method runs, and the getters return them
        // as cached here.
        mBackgroundColor = styleData.getGeneralColor("backgroundcolor");
        mRouteActiveColor = styleData.getGeneralColor("routecolor");
        mRouteInactiveColor = styleData.getGeneralColor("routecolor_inactive");
        mMyLocationFillColor = styleData.getGeneralColor("mylocation_fill");
        mMyLocationLineColor = styleData.getGeneralColor("mylocation_line");

        // For example, a StyleData whose getStyleId() returns -1 still styles every element, but
        // it leaves isStyleDataSet() false.
        mIsStyleDataSet = styleData.getStyleId() != -1;

        if (Debug.DEBUGMODE) {
            // Converts elapsed milliseconds to seconds, so 1500 ms logs as 1.5.
            double time = (System.currentTimeMillis() - startTime) / 1000f;
            Debug.D.logW(getClass(), "MapData.updateStyles() took: " + time);
        }
    }

    public void forceStyleDataSet() {
        mIsStyleDataSet = true;
    }

    /**
     * Keyed by linkId alone. A link with the same linkId replaces the earlier one.
     */
    public void addMapLink(int mapId, int linkId, MapLink mapLink) {
        mMapLinks.put(linkId, mapLink);
    }

    public Map<Integer, MapLink> getMapLinks() {
        return mMapLinks;
    }

    /**
     * Replaces the map object itself, so later addMapLink calls write into the caller's map.
     */
    public void setMapLinks(final Map<Integer, MapLink> mapLinks) {
        this.mMapLinks = mapLinks;
    }

    public void addNodes(final Map<Integer, Node> nodes) {
        mNodes.putAll(nodes);
    }

    /**
     * Reverse lookup with the same linear scan and -1 result as getNodeId.
     */
    public int getWayId(final Way way) {
        for (Iterator<Integer> i = mWays.keySet().iterator(); i.hasNext();) {
            int id = i.next();
            Way searchWay = mWays.get(id);
            if (searchWay.equals(way)) {
                return id;
            }
        }
        return -1;
    }

    /**
     * @return the mapId
     */
    public int getMapId() {
        return mMapId;
    }

    /**
     * Replaces the ways map with the caller's map instead of merging, so later addWay calls and
     * updateStyles act on that map.
     */
    public void setOtherways(final HashMap<Integer, Way> others) {
        mWays = others;
    }

    /**
     * For each door way, every consecutive node pair, including the wrap from the last node back
     * to the first, becomes a door segment in both directions. For example, nodes A, B, C give
     * A–B, B–C and C–A. A two-node way yields the single segment A–B, and a one-node way pairs the
     * node with itself.
     */
    public void setDoors(final Map<Integer, Way> doors) {
        for (Way w : doors.values()) {
            // set in door map
            List<Node> nodes = w.getNodes();
            int size = nodes.size();
            for (int i = 0; i < size; ++i) {
                Node n1 = nodes.get(i);
                Node n2 = nodes.get((i + 1) % size);
                addDoor(n1, n2);
                addDoor(n2, n1);
            }
        }
    }

    /**
     * Records one direction only; the set ignores repeats of the same pair.
     */
    private void addDoor(final Node n1, final Node n2) {
        Set<Node> set = mDoorMap.get(n1);
        if (set == null) {
            set = new HashSet<Node>();
            mDoorMap.put(n1, set);
        }
        set.add(n2);
    }

    /**
     * Find out if two nodes make up a door segment.
     * 
     * @param n1
     *            the start node.
     * @param n2
     *            the end node.
     * @return true if n1,n2 is a door segment.
     */
    public boolean isDoor(final Node n1, final Node n2) {
        // An unknown start node has no set, and the method returns false.
        Set<Node> set = mDoorMap.get(n1);
        return (set != null && set.contains(n2));
    }

    /**
     * Appends the wall ways to those already held; the id keys are discarded.
     */
    public void setWalls(final Map<Integer, Way> walls) {
        mWalls.addAll(walls.values());
    }

    public List<Way> getWalls() {
        return mWalls;
    }

    public Overlay getExtraOverlay(final MapView.OverlayLevel overlayLevel) {
        // Returns null when no overlay has been set for the level.
        return mExtraOverlays[overlayLevel.level()];
    }

    public void setExtraOverlay(final Overlay overlay, final MapView.OverlayLevel overlayLevel) {
        if (this.mExtraOverlays[overlayLevel.level()] != overlay) {
            this.mExtraOverlays[overlayLevel.level()] = overlay;
        }
    }
    
    public ViewOverlay getExtraViewOverlay(final MapView.OverlayLevel overlayLevel) {
        return mExtraViewOverlays[overlayLevel.level()];
    }

    public void setExtraViewOverlay(final ViewOverlay overlay, final MapView.OverlayLevel overlayLevel) {
        if (this.mExtraViewOverlays[overlayLevel.level()] != overlay) {
            this.mExtraViewOverlays[overlayLevel.level()] = overlay;
        }
    }

    public void setMapName(final String roomName) {
        mMapName = roomName;
    }

    public Map<Integer, HashMap<String, String>> getNodeTags() {
        return mNodeTags;
    }

    /**
     * Goes through getNodeId, so each call scans all nodes. A node that is not registered yields
     * id -1, and the method returns null unless tags were stored under -1.
     */
    public String getNodeTag(final Node node, final String key) {
        HashMap<String, String> tags = mNodeTags.get(getNodeId(node));
        return tags != null ? tags.get(key) : null;
    }

    /**
     * Merges into the existing tags map, overwriting entries with the same node id. setMapLinks,
     * by contrast, replaces its map.
     */
    public void setNodeTags(final Map<Integer, HashMap<String, String>> nodeTags) {
        mNodeTags.putAll(nodeTags);
    }

    /**
     * @return the building description
     */
    public BuildingDescriptionM getBuilding() {
        return this.mBuilding;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getRouteColor() {
        return mRouteActiveColor;
    }
    
    public int getInactiveRouteColor() {
        return mRouteInactiveColor;
    }
    
    public int getMyLocationFillColor() {
        return mMyLocationFillColor;
    }
    
    public int getMyLocationLineColor() {
        return mMyLocationLineColor;
    }
    
}
