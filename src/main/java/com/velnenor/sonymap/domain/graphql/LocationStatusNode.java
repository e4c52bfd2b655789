/*
 * A user's last reported position: floor, coordinates and a timestamp kept as raw text.
 */
package com.velnenor.sonymap.domain.graphql;

public class LocationStatusNode {
    public String timestamp;
    public FloorNode floor;
    public double longitude;
    public double latitude;
}
