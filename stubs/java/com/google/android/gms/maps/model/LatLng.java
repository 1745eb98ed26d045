package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' LatLng, which no open registry serves: a latitude and
 * longitude pair in degrees, with only the members the app uses.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
