package com.velnenor.sonymap.floorplan;

import android.graphics.RectF;

import com.velnenor.sonymap.domain.DomainCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one parsed floor. The lists and the door map are kept as passed in and are not copied.
 */
public class FloorPlan {

    /**
     * Has no ways, POIs or reference points, and its bounds are an all-zero RectF.
     */
    public static final FloorPlan EMPTY = new Builder().build(DomainCache.EMPTY);

    private final RectF mBounds;
    private final List<Way> mRooms;
    private final List<Way> mAreas;
    private final List<Way> mBuildings;
    private final List<Way> mWalls;
    private final List<Poi> mPois;
    private final Map<Node, Set<Node>> mDoorMap;
    private final Style mStyle;
    private final List<RefPoint> mRefPoints;

    public FloorPlan(
            RectF bounds, List<Way> rooms, List<Way> areas, List<Way> buildings, List<Way> walls,
            List<Poi> pois, List<RefPoint> refPoints, Map<Node, Set<Node>> doorMap, DomainCache domainCache) {
        mBounds = bounds;
        mRooms = rooms;
        mAreas = areas;
        mBuildings = buildings;
        mWalls = walls;
        mPois = pois;
        mRefPoints = refPoints;
        mDoorMap = doorMap;
        // Assigned last because `this` is handed out here, so every other field must already be
        // set.
        mStyle = Style.ofFloor(this, domainCache);
    }

    /**
     * Return the smallest rectangle that contains all nodes of this FloorPlan.
     * @return the bounding rectangle
     */
    public RectF getBounds() {
        return mBounds;
    }

    /**
     * Return the list of rooms in this floor,
     * each being a list of nodes.
     * @return list of rooms
     */
    public List<Way> getRooms() {
        return mRooms;
    }

    /**
     * Return the list of areas in this floor,
     * each being a list of nodes.
     * @return list of areas
     */
    public List<Way> getAreas() {
        return mAreas;
    }

    /**
     * Return the list of buildings in this floor,
     * each being a list of nodes.
     * @return list of buildings
     */
    public List<Way> getBuildings() {
        return mBuildings;
    }

    /**
     * Return the list of walls in this floor.
     * @return list of walls
     */
    public List<Way> getWalls() {
        return mWalls;
    }

    /**
     * Return the list of POIs in this floor.
     * @return list of POIs
     */
    public List<Poi> getPois() {
        return mPois;
    }

    public Style getStyle() {
        return mStyle;
    }

    public List<RefPoint> getRefPoints() {
        return mRefPoints;
    }

    /**
     * Check if the connection between the two nodes is part of a door.
     *
     * @param a The first node
     * @param b The second node
     * @return true if there is a door between a and b, false otherwise.
     */
    public boolean isDoor(Node a, Node b) {
        // The builder records each door edge in both directions, so the order of a and b does not
        // matter. A node that is not on any door returns false.
        Set<Node> nodes = mDoorMap.get(a);
        return nodes != null && nodes.contains(b);
    }

    public static class Builder {
        private RectF mBounds;
        private List<Way> mRooms;
        private List<Way> mAreas;
        private List<Way> mBuildings;
        private List<Way> mWalls;
        private List<Poi> mPois;
        private Map<Node, Set<Node>> mDoorMap;
        private List<RefPoint> mRefPoints;

        public Builder() {
            mBounds = new RectF();
            mRooms = new ArrayList<>();
            mAreas = new ArrayList<>();
            mBuildings = new ArrayList<>();
            mWalls = new ArrayList<>();
            mPois = new ArrayList<>();
            mRefPoints = new ArrayList<>();
            mDoorMap = new HashMap<>();
        }

        public Builder setBounds(RectF bounds) {
            mBounds = bounds;
            return this;
        }

        public Builder addRoom(Way room) {
            mRooms.add(room);
            return this;
        }

        public Builder addArea(Way area) {
            mAreas.add(area);
            return this;
        }

        public Builder addBuilding(Way building) {
            mBuildings.add(building);
            return this;
        }

        public Builder addWall(Way wall) {
            mWalls.add(wall);
            return this;
        }

        public Builder addPoi(Poi poi) {
            mPois.add(poi);
            return this;
        }

        public Builder addRefPoint(RefPoint point) {
            mRefPoints.add(point);
            return this;
        }

        /**
         * Treats the door as a closed ring, so the last node also links back to the first. For
         * example, nodes A, B, C give the edges A-B, B-C and C-A, each stored both ways. A door
         * with one node links that node to itself, and an empty door adds nothing.
         */
        public Builder addDoor(Way door) {
            List<Node> nodes = door.getNodes();
            int size = nodes.size();
            for (int i = 0; i < size; ++i) {
                Node a = nodes.get(i);
                Node b = nodes.get((i + 1) % size);
                addDoor(a, b);
                addDoor(b, a);
            }

            return this;
        }

        /**
         * Records one direction only; the public overload adds both.
         */
        private void addDoor(Node a, Node b) {
            Set<Node> neighbors = mDoorMap.get(a);
            if (neighbors == null) {
                neighbors = new HashSet<>();
                mDoorMap.put(a, neighbors);
            }
            neighbors.add(b);
        }

        /**
         * Hands over the builder's own collections, so anything added to this builder afterwards
         * also shows up in the returned plan.
         */
        public FloorPlan build(DomainCache domainCache) {
            return new FloorPlan(mBounds, mRooms, mAreas, mBuildings, mWalls, mPois, mRefPoints,
                    mDoorMap, domainCache);
        }
    }
}
