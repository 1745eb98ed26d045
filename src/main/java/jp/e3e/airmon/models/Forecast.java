package jp.e3e.airmon.models;

import b.c.a.d.e;
import b.c.a.i.a_2;

import java.io.Serializable;
import java.util.Date;

/**
 * 天気の情報を管理
 */
@a_2
public class Forecast implements Serializable {
    /**
     * This is the Kelvin offset, so 300 K gives 26.85 ℃ and 0 ℃ gives 273.15 K.
     */
    private static final float ABSOLUTE_ZERO = 273.15f;


    public static float getCelsius(float kelvin) {
        return kelvin - ABSOLUTE_ZERO;
    }

    public static float getKelvin(float celsius) {
        return celsius + ABSOLUTE_ZERO;
    }

    @e(generatedId = true)
    public long id;
    @e
    public double lat;
    @e
    public double lng;
    @e
    public Date timestamp;
    @e
    public String weatherKind;
    @e
    public String weather;
    @e
    public int weatherId;
    @e
    public int temp;
    @e
    public int humidity;

}
