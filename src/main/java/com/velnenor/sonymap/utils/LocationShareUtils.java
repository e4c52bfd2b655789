package com.velnenor.sonymap.utils;

import android.app.Activity;
import android.content.Intent;

import com.velnenor.sonymap.geo.GeoPoint;
import com.velnenor.sonymap.location.LocationUri;

import io.incubation.smartoffice.R;

import java.math.BigDecimal;

/**
 * Sharing of locations with other apps.
 */
public class LocationShareUtils {

    private LocationShareUtils() {
    }

    /**
     * Rounds half up to the given number of decimals; for example 55.7046714 with 6 decimals
     * gives 55.704671.
     */
    public static double round(double value, int decimals) {
        return new BigDecimal(Double.toString(value))
                .setScale(decimals, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    /**
     * Lets the user pick an app through the system's share sheet and sends it the place as a
     * location link.
     */
    public static void shareLocationPicker(Activity activity, String name, String buildingId,
            String floorId, double latitude, double longitude) {
        LocationUri uri = LocationUri.builder()
                .setType(LocationUri.Type.SHOW)
                .setLocationName(name)
                .setGeoPoint(new GeoPoint(latitude, longitude, buildingId, floorId))
                .build();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, uri.toUri().toString());
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.share_location_chooser_title)));
    }
}
