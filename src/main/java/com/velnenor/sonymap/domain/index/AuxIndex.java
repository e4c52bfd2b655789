/*
 * Turns parsed auxiliary floor data into lookup tables used beside the main floor data: room
 * points by aux id, reference points per floor, restaurants per building, searchable places with
 * per-floor lookups by way or node id, and an error email. create runs a fresh Builder, which
 * walks every aux floor and item in order, sends ways and nodes to their handlers, fills its own
 * collections and passes them to the private constructor. Builder reads DomainCache for room names
 * and for mapping a floor to its building. getRoomLocation joins a room's stored point with its
 * floor's reference points to get a geographic position.
 */
package com.velnenor.sonymap.domain.index;

import android.graphics.PointF;
import android.util.SparseArray;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.entity.AuxDomainEntity;
import com.velnenor.sonymap.domain.entity.AuxFloorEntity;
import com.velnenor.sonymap.domain.entity.AuxItemEntity;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.NodeRef;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.domain.frozen.WayRef;
import com.velnenor.sonymap.floorplan.RefPoint;
import com.velnenor.sonymap.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable pre processed index, used to provide various data from
 * secondary data source other than main floor XML
 *
 */
public class AuxIndex {

	/**
	 * Class of containing class, used for logging
	 */
    private static final Class<?> TAG = AuxIndex.class;

    /**
     * Every map and list here is empty, so the lookups return null, getSearchItems returns an
     * empty list, and the error email is the literal "empty".
     */
    public static final AuxIndex EMPTY = new AuxIndex(
            Collections.<String, PointF>emptyMap(),
            Collections.<String, List<RefPoint>>emptyMap(),
            Collections.<String, List<Place>>emptyMap(),
            Collections.<Place>emptyList(),
            Collections.<String, SparseArray<Place>>emptyMap(),
            Collections.<String, SparseArray<Place>>emptyMap(),
            "empty");

    /**
     * Keyed by the "id" tag of ways; the value is that way's stored x/y point in floor
     * coordinates.
     */
    private final Map<String, PointF> mRoomCoords;
    /**
     * Keyed by floor id; each list keeps reference points in the order their nodes were met during
     * the build.
     */
    private final Map<String, List<RefPoint>> mRefPointsByFloor;
    /**
     * Keyed by building id; each list holds restaurant places in build order, so index 0 is the
     * first one met.
     */
    private final Map<String, List<Place>> mRestaurants;
    private final List<Place> mSearchItems;
    /**
     * Keyed by floor id, then by way id within that floor; only ways without an "id" tag are added
     * here.
     */
    private final Map<String, SparseArray<Place>> mSearchItemByFloorAndWayId;
    /**
     * Keyed by floor id, then by node id; only nodes tagged "poi:searchable" = "true" with a name
     * are added here.
     */
    private final Map<String, SparseArray<Place>> mSearchItemByFloorAndNodeId;
    private final String mErrorEmail;

    /**
     * Stores the given collections as they are; no copy is made here.
     */
    private AuxIndex(
            Map<String, PointF> roomCoords,
            Map<String, List<RefPoint>> refPoints,
            Map<String, List<Place>> restaurants,
            List<Place> searchItems,
            Map<String, SparseArray<Place>> searchItemByFloorAndWayId,
            Map<String, SparseArray<Place>> searchItemByFloorAndNodeId,
            String errorEmail) {

        mRoomCoords = roomCoords;
        mRefPointsByFloor = refPoints;
        mRestaurants = restaurants;
        mSearchItems = searchItems;
        mSearchItemByFloorAndWayId = searchItemByFloorAndWayId;
        mSearchItemByFloorAndNodeId = searchItemByFloorAndNodeId;
        mErrorEmail = errorEmail;

    }

    public PointF getRoomPoint(Room room) {
        // Returns null when the room's id had no way with a matching "id" tag; a null room throws.
        return mRoomCoords.get(room.getRoomId());
    }

    /**
     * Location
     *
     * @param room
     * @return The location for a room, or null if unknown
     */
    public GeoPoint getRoomLocation(Room room) {

        // Both lookups must succeed: a room whose floor has no reference nodes, or that has no aux
        // point, gets no location.
        List<RefPoint> refPoints = mRefPointsByFloor.get(room.getFloor().getFloorId());
        PointF itemXY = mRoomCoords.get(room.getRoomId());
        GeoPoint ret = null;

        if (refPoints != null && itemXY != null) {
            // The room's x/y point is converted using the reference points of the same floor.
            ret = GeoPoint.getLatLngPosition(
                    itemXY,
                    refPoints);
        } else if (Debug.DEBUGMODE) {
            Debug.D.logD(TAG, "No location for room=" + room + ", refs=" + refPoints);
        }
        return ret;
    }

    /**
     * @return Email address to use when the current building is broken
     */
    public String getErrorEmail() {
        return mErrorEmail;
    }

    /**
     * Restaurant
     *
     * @param buildingId The building
     * @return The first restaurant of the building, or null if it has none
     */
    public Place getRestaurantByBuilding(String buildingId) {
        List<Place> restaurants = mRestaurants.get(buildingId);
        if (restaurants != null && restaurants.size() > 0) {
            // Returns the restaurant found first, following the floor order and then the item
            // order inside each floor.
            return restaurants.get(0);
        }
        return null;
    }

    public List<Place> getSearchItems() {
        return mSearchItems;
    }

    /**
     * Search item
     */
    public Place searchItemByFloorAndWayId(String floorId, int wayId) {
        SparseArray<Place> sparseArray = mSearchItemByFloorAndWayId.get(floorId);
        // Gives null when the floor is unknown or has no entry for this way id.
        return sparseArray == null ? null : sparseArray.get(wayId);
    }

    /**
     * Search item
     */
    public Place searchItemByFloorAndNodeId(String floorId, int nodeId) {
        SparseArray<Place> sparseArray = mSearchItemByFloorAndNodeId.get(floorId);
        return sparseArray == null ? null : sparseArray.get(nodeId);
    }

    /**
     * Creates this immutable object from given collection DTO.
     *
     * @param auxDomain Collected data
     * @param cache     Domain cache
     * @return An immutable instance
     */
    public static AuxIndex create(AuxDomainEntity auxDomain, DomainCache cache) {
        // A new Builder is used on each call, so no collected state carries over between indexes.
        return new Builder(cache).build(auxDomain);
    }

    /**
     * Collects into mutable collections and hands them to the index; a second build call on one
     * Builder would add to what the first call collected.
     */
    static class Builder {

        private final DomainCache mCache;
        private final Map<String, PointF> roomCoords = new HashMap<>();
        private final Map<String, List<RefPoint>> refPoints = new HashMap<>();
        private final Map<String, List<Place>> restaurants = new HashMap<>();
        private final List<Place> searchItems = new ArrayList<>();
        private final Map<String, SparseArray<Place>> searchItemByFloorAndWayId = new HashMap<>();
        private final Map<String, SparseArray<Place>> searchItemByFloorAndNodeId = new HashMap<>();
        private String errorEmail;

        Builder(DomainCache cache) {
            mCache = cache;
        }

        AuxIndex build(AuxDomainEntity auxDomain) {
            for (AuxFloorEntity auxFloor : auxDomain.getAuxFloors()) {

                // Add errorEmail, take first found
                if (errorEmail == null && auxFloor.getErrorEmail() != null) {
                    errorEmail = auxFloor.getErrorEmail();
                }

                for (AuxItemEntity auxItem : auxFloor.getItems()) {
                    // Item types other than WAY and NODE are skipped.
                    switch (auxItem.getType()) {
                        case WAY:
                            parseWay(auxFloor, auxItem);
                            break;
                        case NODE:
                            parseNode(auxFloor, auxItem);
                            break;
                        default:
                            break;
                    }
                }
            }
            return new AuxIndex(
                    roomCoords,
                    refPoints,
                    restaurants,
                    searchItems,
                    searchItemByFloorAndWayId,
                    searchItemByFloorAndNodeId,
                    errorEmail);
        }

        /**
         * A way with a non-empty "id" tag goes only into the room point map and never into search;
         * a named way goes into search only if it has no id. The restaurant check runs either way,
         * so a way with id "R1", name "Cafe" and room:type "restaurant" gives a room point and a
         * restaurant, but no search item.
         */
        void parseWay(AuxFloorEntity floor, AuxItemEntity item) {

            Map<String, String> tags = item.getTags();
            String id = tags.get("id");
            String name = tags.get("name");

            // Aux index, which allows to lookup room points using absolute IDs
            if (id != null && id.length() > 0) {
                onWayWithId(item, id);
            }

            // Search index, which allows to search for room name
            else if (name != null && name.length() > 0) {
                onSearchableWayWithoutId(floor, item, name);
            }

            // Restaurants
            if ("restaurant".equals(tags.get("room:type")) || "restaurant".equals(tags.get("area:type"))) {
                // Prefers the cached room name over the way's own "name" tag.
                String restaurantName = lookupName(tags);
                onRestaurant(floor, item, restaurantName);
            }
        }

        private void parseNode(AuxFloorEntity floor, AuxItemEntity item) {
            Map<String, String> tags = item.getTags();
            String name = tags.get("name");

            // Search index
            if (name != null && name.length() > 0 && "true".equals(tags.get("poi:searchable"))) {
                onSearchableNode(floor, item, name);
            }

            // Reference points
            if ("yes".equals(tags.get("referencePoint"))) {
                // A reference node with a missing or malformed refLat or refLon throws
                // NumberFormatException. No catch is shown here, so the exception leaves build and
                // create.
                double lat = parseDoubleOrThrow(tags.get("refLat"));
                double lon = parseDoubleOrThrow(tags.get("refLon"));
                onRefPoint(
                        floor,
                        item,
                        lat,
                        lon);
            }
        }

        /**
         * Returns the name of the room found in the cache by the "id" tag, falling back to the
         * "name" tag, and can return null if neither gives one.
         */
        private String lookupName(Map<String, String> tags) {
            String name = null;
            String roomId = tags.get("id");
            Room room;
            if (roomId != null
                    && (room = mCache.roomById(roomId)) != null) {
                name = room.getName();
            }
            if (name == null) {
                name = tags.get("name");
            }
            return name;
        }

        static double parseDoubleOrThrow(String s) {
            if (s == null) {
                // Turns a null value into the same exception that Double.parseDouble throws for
                // bad text, so callers deal with one exception type.
                throw new NumberFormatException("null value");
            }
            return Double.parseDouble(s);
        }

        /**
         * For way with aux ID set, make a simple index mapping the two
         */
        void onWayWithId(AuxItemEntity item, String id) {
            // If two ways share an id, the one processed later replaces the earlier point.
            roomCoords.put(
                    id,
                    point(item));
        }

        /**
         * For way without aux ID set, add it as a searchable item
         */
        void onSearchableWayWithoutId(AuxFloorEntity floor, AuxItemEntity item, String name) {
            WayRef wayRef = WayRef.create(
                    floor.getFloorId(),
                    item.getItemId(),
                    name);
            Place searchItem = Place.ofWayRef(wayRef);
            searchItems.add(searchItem);
            // The sparse map is keyed by the ids stored in the WayRef, the same floor id and way
            // id that later lookups pass in.
            insertSparseMap(searchItemByFloorAndWayId, wayRef.floorId(), wayRef.wayId(), searchItem);
        }

        /**
         * For searchable node, add it as a searchable item
         */
        void onSearchableNode(AuxFloorEntity floor, AuxItemEntity item, String name) {
            NodeRef nodeRef = NodeRef.create(
                    floor.getFloorId(),
                    item.getItemId(),
                    name);
            Place searchItem = Place.ofNodeRef(nodeRef);
            searchItems.add(searchItem);
            insertSparseMap(searchItemByFloorAndNodeId, nodeRef.floorId(), nodeRef.nodeId(), searchItem);
        }

        /**
         * Creates the floor's sparse array on first use, then files the place under the given id.
         */
        private void insertSparseMap(Map<String, SparseArray<Place>> map, String floorId, int key, Place searchItem) {
            SparseArray<Place> s = map.get(floorId);
            if (s == null) {
                s = new SparseArray<>();
                map.put(floorId, s);
            }
            // A repeated id on the same floor replaces the earlier place here, but both places
            // stay in searchItems.
            s.put(key, searchItem);
        }

        /**
         * For a reference node, add it to position data
         */
        void onRefPoint(AuxFloorEntity floor, AuxItemEntity item, double lat, double lon) {
            String floorId = floor.getFloorId();
            List<RefPoint> list = refPoints.get(floorId);
            if (list == null) {
                list = new ArrayList<>();
                // The per-floor list is created the first time a reference point appears on that
                // floor.
                refPoints.put(floorId, list);
            }
            GeoPoint gp = new GeoPoint(lat, lon);
            gp.setFloorId(floorId);
            // The building id is null when the cache has no such floor; the point is still kept.
            gp.setBuildingId(buildingId(floorId));
            // Links the geographic position to the node's floor x/y point, which getRoomLocation
            // later uses.
            RefPoint refPoint = RefPoint.create(gp, point(item));
            list.add(refPoint);
        }

        /**
         * For a way with restaurant tag, find the building id and file the restaurant under it
         */
        void onRestaurant(AuxFloorEntity floor, AuxItemEntity item, String name) {
            String floorId = floor.getFloorId();
            String buildingId = buildingId(floorId);
            // A restaurant on a floor the cache does not know is dropped without a log message.
            if (buildingId != null) {
                List<Place> restaurantList = restaurants.get(buildingId);
                if (restaurantList == null) {
                    restaurantList = new ArrayList<>();
                    restaurants.put(buildingId, restaurantList);
                }
                WayRef wayRef = WayRef.create(floorId, item.getItemId(), name);
                // The place uses the name found by lookupName, which may be null.
                restaurantList.add(Place.ofWayRef(wayRef));
            }
        }

        /**
         * Makes point data for one item
         */
        PointF point(AuxItemEntity item) {
            // For ways the stored x/y is the center of the bounding box of their nodes, set when
            // the floor was parsed; for nodes it is the node position itself.
            return new PointF(
                    item.getX(),
                    item.getY());
        }

        /**
         * @return Building id by floor, or null if the floor is unknown
         */
        String buildingId(String floorId) {
            Floor f;
            // Gives null when the cache has no such floor; the floor's building is used without a
            // null check.
            return (f = mCache.floorById(floorId)) == null
                    ? null
                    : f.getBuilding().getBuildingId();
        }
    }
}
