/*
 * Gson target for a room, with its static details first and its live booking and occupancy state
 * after. When read with DomainGson's Gson, a missing or unknown availability or accessibility
 * reads as UNKNOWN.
 */
package com.velnenor.sonymap.domain.graphql;

import com.velnenor.sonymap.domain.Accessibility;
import com.velnenor.sonymap.domain.Availability;

import java.util.List;

public class RoomNode {
    public String id;
    public String groupName;
    public String domainId;
    public DomainNode domain;
    public String buildingId;
    public BuildingNode building;
    public String floorId;
    public FloorNode floor;
    public String name;
    public String calendarName;
    public String type;
    public int size;
    public boolean bookable;

    // live values
    public boolean booked;
    public boolean occupied;
    public Availability availability;
    public String bookedChangesAt;

    public Accessibility accessibility;
    public List<String> sensorIds;
}
