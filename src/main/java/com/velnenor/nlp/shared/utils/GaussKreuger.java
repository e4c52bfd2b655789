package com.velnenor.nlp.shared.utils;

/**
 * Gauss-Krueger (transverse Mercator) projection on the WGS84 ellipsoid about a given central
 * meridian, with scale 1 on that meridian and no false easting or northing: northing is metres
 * from the equator, easting metres from the meridian. Uses Krueger's series to the fourth order
 * in n, which keeps a round trip within a millimetre near the meridian.
 */
public class GaussKreuger {

    /**
     * A point in grid coordinates (metres).
     */
    public static class Grid {
        private final double mN;
        private final double mE;

        public Grid(double n, double e) {
            mN = n;
            mE = e;
        }

        public double getN() {
            return mN;
        }

        public double getE() {
            return mE;
        }
    }

    /**
     * A point in geographic coordinates (degrees).
     */
    public static class LatLng {
        private final double mLatitude;
        private final double mLongitude;

        public LatLng(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }
    }

    private static final double AXIS = 6378137.0;
    private static final double FLATTENING = 1.0 / 298.257223563;

    private static final double E2 = FLATTENING * (2 - FLATTENING);
    private static final double N = FLATTENING / (2 - FLATTENING);
    /**
     * Rectifying radius: metres per radian of the projection's northing.
     */
    private static final double A_ROOF = AXIS / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);

    private static final double[] BETA = {
            N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16 + 41 * N * N * N * N / 180,
            13 * N * N / 48 - 3 * N * N * N / 5 + 557 * N * N * N * N / 1440,
            61 * N * N * N / 240 - 103 * N * N * N * N / 140,
            49561 * N * N * N * N / 161280 };
    private static final double[] DELTA = {
            N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96 - N * N * N * N / 360,
            N * N / 48 + N * N * N / 15 - 437 * N * N * N * N / 1440,
            17 * N * N * N / 480 - 37 * N * N * N * N / 840,
            4397 * N * N * N * N / 161280 };

    /**
     * Central meridian in radians.
     */
    private final double mLambda0;

    /**
     * @param centralMeridian Longitude of the central meridian in degrees.
     */
    public GaussKreuger(double centralMeridian) {
        mLambda0 = Math.toRadians(centralMeridian);
    }

    /**
     * Projects a point to grid coordinates.
     * @param latitude Latitude in degrees.
     * @param longitude Longitude in degrees.
     * @return Northing and easting in metres.
     */
    public Grid latLngToNe(double latitude, double longitude) {
        double phi = Math.toRadians(latitude);
        double dLambda = Math.toRadians(longitude) - mLambda0;
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        double e8 = e6 * E2;
        double a = E2;
        double b = (5 * e4 - e6) / 6;
        double c = (104 * e6 - 45 * e8) / 120;
        double d = 1237 * e8 / 1260;
        double sin2 = Math.sin(phi) * Math.sin(phi);
        // Conformal latitude.
        double phiStar = phi - Math.sin(phi) * Math.cos(phi)
                * (a + sin2 * (b + sin2 * (c + sin2 * d)));
        double xiPrim = Math.atan2(Math.tan(phiStar), Math.cos(dLambda));
        double etaPrim = atanh(Math.cos(phiStar) * Math.sin(dLambda));
        double xi = xiPrim;
        double eta = etaPrim;
        for (int j = 1; j <= 4; j++) {
            xi += BETA[j - 1] * Math.sin(2 * j * xiPrim) * Math.cosh(2 * j * etaPrim);
            eta += BETA[j - 1] * Math.cos(2 * j * xiPrim) * Math.sinh(2 * j * etaPrim);
        }
        return new Grid(A_ROOF * xi, A_ROOF * eta);
    }

    /**
     * Inverse of {@link #latLngToNe(double, double)}.
     * @param northing Northing in metres.
     * @param easting Easting in metres.
     * @return Latitude and longitude in degrees.
     */
    public LatLng nEToLatLng(double northing, double easting) {
        double xi = northing / A_ROOF;
        double eta = easting / A_ROOF;
        double xiPrim = xi;
        double etaPrim = eta;
        for (int j = 1; j <= 4; j++) {
            xiPrim -= DELTA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaPrim -= DELTA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double phiStar = Math.asin(Math.sin(xiPrim) / Math.cosh(etaPrim));
        double dLambda = Math.atan2(Math.sinh(etaPrim), Math.cos(xiPrim));
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        double e8 = e6 * E2;
        double a = E2 + e4 + e6 + e8;
        double b = -(7 * e4 + 17 * e6 + 30 * e8) / 6;
        double c = (224 * e6 + 889 * e8) / 120;
        double d = -4279 * e8 / 1260;
        double sin2 = Math.sin(phiStar) * Math.sin(phiStar);
        double phi = phiStar + Math.sin(phiStar) * Math.cos(phiStar)
                * (a + sin2 * (b + sin2 * (c + sin2 * d)));
        return new LatLng(Math.toDegrees(phi), Math.toDegrees(mLambda0 + dLambda));
    }

    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
