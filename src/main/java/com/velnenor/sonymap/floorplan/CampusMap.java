package com.velnenor.sonymap.floorplan;

import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.geo.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of a campus ("School / Business Campus"). May span an entire campus, yet is not the full OpenStreetMaps dump.
 * It is the bits and pieces relevant for the user that has been extracted from OpenStreetMaps.
 */
public class CampusMap {

    /**
     * A shared instance with no center, so isEmpty() is true for it.
     */
    public static final CampusMap EMPTY = new Builder().build(DomainCache.EMPTY);

    private final List<Way> mAreas;
    private final List<Way> mBuildings;
    private final List<Way> mRoads;
    private final GeoPoint mCenter;
    private final Style mStyle;

    public CampusMap(GeoPoint center, List<Way> areas, List<Way> buildings, List<Way> roads, DomainCache domainCache) {
        this.mCenter = center;
        this.mAreas = areas;
        this.mBuildings = buildings;
        this.mRoads = roads;
        // Runs last because this is handed out of the constructor. Style must see all fields
        // already assigned.
        this.mStyle = Style.ofCampus(this, domainCache);
    }

    /**
     * @return whether the CampusMap has any data or not
     */
    public boolean isEmpty() {
        // Emptiness depends only on the center. A map that has ways but no center still reports
        // empty.
        return mCenter == null;
    }

    public GeoPoint getCenter() {
        return mCenter;
    }

    public List<Way> getAreas() {
        return mAreas;
    }

    public List<Way> getBuildings() {
        return mBuildings;
    }

    public List<Way> getRoads() {
        return mRoads;
    }

    public Style getStyle() {
        return mStyle;
    }

    public static class Builder {

        private List<Way> mAreas = new ArrayList<>();
        private List<Way> mBuildings = new ArrayList<>();
        private List<Way> mRoads = new ArrayList<>();
        /**
         * Stays null unless setCenter is called, and then the built map reports empty.
         */
        private GeoPoint mCenter = null;

        public Builder setCenter(GeoPoint center) {
            this.mCenter = center;
            return this;
        }

        public Builder addRoad(Way road) {
            mRoads.add(road);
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

        public CampusMap build(DomainCache domainCache) {
            // The built map shares these lists rather than copying them, so adding after build
            // also changes that map.
            return new CampusMap(mCenter, mAreas, mBuildings, mRoads, domainCache);
        }
    }

}
