/*
 * Gson target for a building; the nested domain and floors stay null unless the response includes
 * them.
 */
package com.velnenor.sonymap.domain.graphql;

import java.util.List;

public class BuildingNode {
    public String id;
    public String domainId;
    public DomainNode domain;
    public String name;
    public String description;
    public List<FloorNode> floors;
    public double longitude;
    public double latitude;
    public int defaultLevel;
}
