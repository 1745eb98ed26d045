/*
 * Holds one weather observation for a location, stored through ORMLite with a generated id, plus
 * static helpers converting between Kelvin and Celsius.
 */
package jp.e3e.airmon.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * 天気の情報を管理
 */
@DatabaseTable
public class Forecast implements Serializable {
    private static final float ABSOLUTE_ZERO = 273.15f;


    /**
     * Subtracts the offset, so 300 K gives 26.85 °C; getKelvin adds it back.
     */
    public static float getCelsius(float kelvin) {
        return kelvin - ABSOLUTE_ZERO;
    }

    public static float getKelvin(float celsius) {
        return celsius + ABSOLUTE_ZERO;
    }

    @DatabaseField(generatedId = true)
    public long id;
    @DatabaseField
    public double lat;
    @DatabaseField
    public double lng;
    @DatabaseField
    public Date timestamp;
    @DatabaseField
    public String weatherKind;
    @DatabaseField
    public String weather;
    @DatabaseField
    public int weatherId;
    @DatabaseField
    public int temp;
    @DatabaseField
    public int humidity;

}
