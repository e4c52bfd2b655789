/*
 * Centres the map on a search result and selects it. getFloorId picks the floor to load from the
 * result's type: the room's floor, the floor itself, the building's default floor from the cache,
 * or the floor carried in a way or node reference. Once that floor plan is loaded, onLoaded looks
 * the result up among the plan's rooms, areas or points of interest, snaps the map view to the
 * item's centre and marks it selected. Floor and building results have no item to look up, so for
 * them only the floor is loaded.
 */
package com.velnenor.sonymap.fragments;

import android.graphics.PointF;
import android.text.TextUtils;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.data.FloorPlanData;
import com.velnenor.sonymap.domain.DomainCache;
import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.NodeRef;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.WayRef;
import com.velnenor.sonymap.floorplan.FloorPlan;
import com.velnenor.sonymap.floorplan.MapItem;
import com.velnenor.sonymap.floorplan.Poi;
import com.velnenor.sonymap.floorplan.Way;

import java.util.Iterator;

public class SearchItemOp extends BaseLoadOp{
    private final Place mSearchItem;

    public SearchItemOp(Place searchItem) {
        mSearchItem = searchItem;
    }

    @Override
    protected void onLoaded(MapViewFragment fragment, FloorPlanData floorPlanData) {
        // A null item, for a FLOOR or BUILDING result or when no id matches, skips both the snap
        // and the selection.
        final MapItem mapItem = getMapItem(floorPlanData.getFloorPlan(), mSearchItem);
        if (mapItem != null) {
            PointF center = mapItem.getCenter();
            fragment.getMapView().snapTo(center.x, center.y);
            fragment.getMapView().setSelectedMapItem(mapItem);
        }
    }

    private MapItem getMapItem(FloorPlan floorPlan, Place item) {
        MapItem mapItem = null;
        // Types not listed here, such as FLOOR and BUILDING, fall through with mapItem still null.
        switch (mSearchItem.getType()) {
        case ROOM:
            mapItem = findRoomId(item.getRoom().getRoomId(), floorPlan);
            break;
        case WAY_REF:
            mapItem = findRoomOrArea(floorPlan, item.getWayRef());
            break;
        case NODE_REF:
            mapItem = findPoi(floorPlan, item.getNodeRef());
            break;
        }
        return mapItem;
    }

    /**
     * Compares the room id string with each item's UUID, rooms before areas, so a room wins if a
     * room and an area share one; TextUtils.equals also counts two nulls as equal.
     */
    public MapItem findRoomId(String roomId, FloorPlan floorPlan) {
        for (Way room : floorPlan.getRooms()) {
            if (TextUtils.equals(roomId, room.getUuid())) {
                return room;
            }
        }

        for (Way area : floorPlan.getAreas()) {
            if (TextUtils.equals(roomId, area.getUuid())) {
                return area;
            }
        }

        return null;
    }

    /**
     * Same search order as findRoomId, but matches the numeric way id against each room's and
     * area's integer id.
     */
    private MapItem findRoomOrArea(FloorPlan floorPlan, WayRef wayRef) {
        int wayId = wayRef.wayId();

        for (Way room : floorPlan.getRooms()) {
            if (wayId == room.getId()) {
                return room;
            }
        }

        for (Way area : floorPlan.getAreas()) {
            if (wayId == area.getId()) {
                return area;
            }
        }

        return null;
    }

    private MapItem findPoi(FloorPlan floorPlan, NodeRef nodeRef) {
        int nodeId = nodeRef.nodeId();

        for (Poi poi : floorPlan.getPois()) {
            if (poi.getNode().getId() == nodeId) {
                return poi;
            }
        }

        return null;
    }

    @Override
    public String getFloorId(ApplicationContext appContext, DomainCache cache) {
        String floorId = null;
        switch (mSearchItem.getType()) {
        case ROOM:
            floorId = mSearchItem.getRoom().getFloor().getFloorId();
            break;
        case FLOOR:
            floorId = mSearchItem.getFloor().getFloorId();
            break;
        case BUILDING:
            Building building = mSearchItem.getBuilding();
            // A building has no floor of its own, so the cache's default floor is used; without
            // one the id stays null.
            Floor defaultFloor = cache.getDefaultFloorByBuilding(building);

            if (defaultFloor != null) {
                floorId = defaultFloor.getFloorId();
            }

            break;
        case WAY_REF:
            floorId = mSearchItem.getWayRef().floorId();
            break;
        case NODE_REF:
            floorId = mSearchItem.getNodeRef().floorId();
            break;
        }
        
        // Null when the type is not handled or the building has no default floor.
        return floorId;
    }
}
