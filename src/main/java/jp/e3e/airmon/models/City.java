/*
 * Holds a place, given as prefecture, city, town, coordinates and postal code, stored as an
 * ORMLite table with a generated id.
 */
package jp.e3e.airmon.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class City implements Serializable {
    @DatabaseField(generatedId=true)
    public long id;

    @DatabaseField
    public boolean isCurrentLocation;

    @DatabaseField
    public String prefecture;

    @DatabaseField
    public String city;

    @DatabaseField
    public String town;

    @DatabaseField
    public double lat;

    @DatabaseField
    public double lng;

    @DatabaseField
    public String postal;

    /**
     * No-argument constructor, which ORMLite needs to build rows.
     */
    public City() {
    }

    /**
     * Leaves id at 0 until ORMLite assigns it, and leaves isCurrentLocation false.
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
