/*
 * Gson target for a domain with its buildings and beacons. toString prints only id, name, features
 * and versionId, leaving the nested lists out.
 */
package com.velnenor.sonymap.domain.graphql;

import java.util.List;

public class DomainNode {
    public String id;
    public String name;
    public List<String> features;
    public String versionId;
    public List<BeaconNode> beacons;
    public List<BuildingNode> buildings;

    @Override
    public String toString() {
        return "DomainNode{" +
                "id=" + id +
                ", name=" + name +
                ", features=" + features +
                ", versionId=" + versionId +
                '}';
    }
}
