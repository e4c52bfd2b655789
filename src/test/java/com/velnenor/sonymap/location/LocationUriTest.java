/*
 * Parses a show link with LocationUri.fromUri and checks its type, decoded name and point fields.
 * The link that toUri() writes is fed back through fromUri to check that the floor and longitude
 * survive the round trip. An unknown path and a non-numeric latitude must each give null instead
 * of throwing.
 */
package com.velnenor.sonymap.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velnenor.sonymap.geo.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The show link that the map screen receives and the share link it writes. */
@RunWith(RobolectricTestRunner.class)
public class LocationUriTest {

    @Test
    public void showLinkCarriesTheBuildingFloorAndPoint() {
        LocationUri uri = LocationUri.fromUri(
                "sonymap://sonymap.velnenor.com/show/?b=b1&f=f2&lat=55.5&lon=13.25&loc=Room%201");

        assertEquals(LocationUri.Type.SHOW, uri.type());
        // "Room%201" is percent-decoded, so %20 becomes a space.
        assertEquals("Room 1", uri.locationName());
        GeoPoint point = uri.geoPoint();
        assertEquals("b1", point.getBuildingId());
        assertEquals("f2", point.getFloorId());
        // A delta of 0 works because 55.5 and 13.25 are exact in binary floating point.
        assertEquals(55.5, point.getLatitude(), 0);
        assertEquals(13.25, point.getLongitude(), 0);

        LocationUri back = LocationUri.fromUri(uri.toUri());
        assertEquals("f2", back.geoPoint().getFloorId());
        assertEquals(13.25, back.geoPoint().getLongitude(), 0);
    }

    @Test
    public void unknownPathOrBadNumberGivesNoLink() {
        assertNull(LocationUri.fromUri("sonymap://sonymap.velnenor.com/elsewhere/?b=b1"));
        // Here the path is valid, but lat=x cannot be parsed as a number, so no link is produced.
        assertNull(LocationUri.fromUri("sonymap://sonymap.velnenor.com/show/?b=b1&f=f2&lat=x&lon=1"));
    }
}
