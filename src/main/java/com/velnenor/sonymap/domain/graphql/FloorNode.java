/*
 * Gson target for a floor. It carries its building, its rooms, its level and the floorplanUrl
 * address of the XML plan that DomainApi.getFloorPlan can fetch.
 */
package com.velnenor.sonymap.domain.graphql;

import java.util.List;

public class FloorNode {
    public String id;
    public String domainId;
    public DomainNode domain;
    public String buildingId;
    public BuildingNode building;
    public int level;
    public String name;
    public String shortName;
    public String floorplanUrl;
    public List<RoomNode> rooms;

    @Override
    public String toString() {
        return "DomainNode{" +
                "id=" + id +
                ", name=" + name +
                ", floorplanUrl=" + floorplanUrl +
                '}';
    }
}
