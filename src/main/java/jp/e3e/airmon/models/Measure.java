package jp.e3e.airmon.models;

import com.google.android.gms.maps.model.LatLng;

public class Measure {
    private static final double TO_RAD = (Math.PI / 180.0);
    private static final double TO_DEG = (180.0 / Math.PI);

    /**
     * Convert degree to radian.
     * @param a double
     * @return b double
     */
    public static double deg2rad(double a) {
        return a * TO_RAD;
    }

    /**
     *
     * @param coordinate1 座標１
     * @param coordinate2 座標２
     * @return [km]、どちらかが null なら -1
     */
    public static double distance(LatLng coordinate1,
                                  LatLng coordinate2) {
        // -1 is the marker for a missing coordinate; real distances are never negative.
        if ( coordinate1 == null || coordinate2 == null) {
            return -1;
        }
        double latitude1 = coordinate1.latitude;
        double latitude2 = coordinate2.latitude;
        double longitude1 = coordinate1.longitude;
        double longitude2 = coordinate2.longitude;

        double theta = longitude1 - longitude2;
        // Spherical law of cosines. The result is the central angle in radians. Rounding can put
        // the cosine of equal points just above 1, which acos would turn into NaN.
        double dist = Math.acos(Math.min(1.0, Math.sin(deg2rad(latitude1)) * Math.sin(deg2rad(latitude2)) +
                Math.cos(deg2rad(latitude1)) * Math.cos(deg2rad(latitude2)) * Math.cos(deg2rad(theta))));
        // Degrees of arc are converted to km at about 111.19 km per degree, which is 6371 km × π /
        // 180. So one degree of separation gives about 111.19 km.
        return toDeg(dist) * 111.189577;
    }

    /**
     * Convert radian to degree.
     *
     * @param a double
     * @return b double
     */
    private static double toDeg(double a) {
        return a * TO_DEG;
    }

}
