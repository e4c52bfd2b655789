/*
 * Converts between map Locations and GeoPoints through the reference points stored by
 * setRefPoints. getGeoPoint passes the stored points, possibly still null, straight to
 * GeoPoint.getLatLngPosition, while getLocation returns null until points are set or when no map
 * point results.
 */
package com.ericsson.android.indoormaps;

import com.ericsson.indoormaps.model.GeoPoint;
import com.ericsson.indoormaps.model.Location;
import com.ericsson.indoormaps.model.Point;
import com.ericsson.indoormaps.model.RefPoint;

import java.util.Collection;

public class Projection
{
  private Collection<RefPoint> mRefPoints;

  protected Projection()
  {
  }

  public GeoPoint getGeoPoint(Location loc)
  {
    Point point = loc.getPoint();
    GeoPoint geopoint = GeoPoint.getLatLngPosition(point, mRefPoints);
    return geopoint;
  }

  public Location getLocation(GeoPoint geoPoint)
  {
    if (geoPoint == null) 
      throw new IllegalArgumentException("GeoPoint cannot be null");
    Location location = null;
    if (mRefPoints != null)
    {
      Point point = geoPoint.getMapCoords(mRefPoints);
      if (point != null) {
        // Building and floor ids come from the GeoPoint itself.
        location = new Location(point, geoPoint.getBuildingId(), geoPoint.getFloorId());
      }
    }

    return location;
  }

  protected void setRefPoints(Collection<RefPoint> refPoints) {
    mRefPoints = refPoints;
  }
}
