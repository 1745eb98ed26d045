package jp.e3e.airmon.models;

import b.c.a.d.e;
import b.c.a.i.a_2;

import java.io.Serializable;

@a_2
public class City implements Serializable {
    @e(generatedId=true)
    public long id;

    @e
    public boolean isCurrentLocation;

    @e
    public String prefecture;

    @e
    public String city;

    @e
    public String town;

    @e
    public double lat;

    @e
    public double lng;

    @e
    public String postal;

    public City() {
    }

    /**
     * id stays 0 and isCurrentLocation stays false, so the caller must set them.
     */
    public City(String prefecture, String city, String town, double lat, double lng, String postal) {
        this.prefecture = prefecture;
        this.city = city;
        this.town = town;
        this.lat = lat;
        this.lng = lng;
        this.postal = postal;
    }
}
