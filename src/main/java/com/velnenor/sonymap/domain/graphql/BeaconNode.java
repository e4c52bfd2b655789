/*
 * Gson target for one beacon; field names must match the JSON keys, and numbers missing from the
 * JSON stay zero.
 */
package com.velnenor.sonymap.domain.graphql;

public class BeaconNode {
    public String domainId;
    public String buildingId;
    public String floorId;
    public String proximityId;
    public String macAddress;
    public double mountHeight;
    public double longitude;
    public double latitude;
    public String typeName;
    public String typeUuid;
    public int major;
    public int minor;
    public int txPower;
}
