/*
 * The GraphQL data object has one field per top-level query, and a response fills only the fields
 * its query selected, leaving the rest null.
 */
package com.velnenor.sonymap.domain.graphql;

import java.util.List;

public class DataNode {
    public UserNode me;
    public UserNode user;
    public DomainNode domain;
    public List<RoomNode> rooms;
    public FloorNode floor;
    public List<FloorNode> floors;
    public BuildingNode building;
    public List<BuildingNode> buildings;
    public FloorPlanAppConfigNode floorPlanAppConfig;
    public SearchResultsNode autocomplete;
    public List<VersionNode> versions;
}
