package com.velnenor.nlp.shared.utils;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The grid that the positioning providers measure beacon distances on. */
@RunWith(RobolectricTestRunner.class)
public class GaussKreugerTest {

    @Test
    public void gridPointsRoundTripToTheirLatLng() {
        GaussKreuger gauss = new GaussKreuger(13.19);
        double[][] points = { { 55.7047, 13.1910 }, { 55.7113, 13.2270 }, { -33.92, 13.05 } };
        for (double[] point : points) {
            GaussKreuger.Grid grid = gauss.latLngToNe(point[0], point[1]);
            GaussKreuger.LatLng back = gauss.nEToLatLng(grid.getN(), grid.getE());
            // 1e-8 degrees is about a millimetre.
            assertEquals(point[0], back.getLatitude(), 1e-8);
            assertEquals(point[1], back.getLongitude(), 1e-8);
        }
    }

    @Test
    public void gridDistancesAreGroundMetres() {
        GaussKreuger gauss = new GaussKreuger(13.19);
        double[][] pairs = {
                { 55.7047, 13.1910, 55.7047, 13.1911 },   // about 6 m east
                { 55.7047, 13.1910, 55.7056, 13.1925 },   // about 140 m north-east
                { 55.7047, 13.1910, 55.7250, 13.2400 } }; // about 3.7 km
        for (double[] p : pairs) {
            GaussKreuger.Grid a = gauss.latLngToNe(p[0], p[1]);
            GaussKreuger.Grid b = gauss.latLngToNe(p[2], p[3]);
            double grid = MathUtils.getDistance(a.getE(), a.getN(), b.getE(), b.getN());
            float[] ground = new float[1];
            Location.distanceBetween(p[0], p[1], p[2], p[3], ground);
            assertEquals(ground[0], grid, 0.01 + ground[0] * 1e-5);
        }
        // North is north: a point north of another has the larger northing, the same easting.
        GaussKreuger.Grid south = gauss.latLngToNe(55.70, 13.19);
        GaussKreuger.Grid north = gauss.latLngToNe(55.71, 13.19);
        assertEquals(1113.4, north.getN() - south.getN(), 0.5);
        assertEquals(0, north.getE() - south.getE(), 1e-6);
    }
}
