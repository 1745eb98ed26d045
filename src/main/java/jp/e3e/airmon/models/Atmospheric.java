/*
 * Holds one sensor reading, stored as an ORMLite table, and builds it from a line of text sent by
 * the sensor. parseSensorData splits the line into hex tokens, reads the clock from tokens 2 to 7
 * unless the date tokens are unset, and joins byte pairs into temp, wet, pm25 and pm10. The static
 * helpers divide stored values by 10 for display.
 */
package jp.e3e.airmon.models;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import jp.e3e.airmon.utils.Logger;

@DatabaseTable
public class Atmospheric implements Serializable {
    public static final int NONE_DATA = -999999;

    public static final int PLACEMODE_NONE    = 0;
    public static final int PLACEMODE_INDOOR  = 1;
    public static final int PLACEMODE_OUTDOOR = 2;

    private static final String FF = "FF";

    /**
     * Returns false only when year, month and day are all "FF". If any one of them differs, the
     * clock counts as set.
     */
    private static boolean isAirmonClockSet(String year, String month, String day) {
        if(!FF.equals(year)) {
            // good data
        } else if(!FF.equals(month)) {
            // good data
        } else if(!FF.equals(day)) {
            // good data
        } else {
            return false;
        }
        return true;
    }

    public static String tenthsToString(int value) {
        // Divides by 10, e.g. 253 gives "25.3".
        return String.valueOf((double) value / 10);
    }

    /**
     * A null unit becomes empty. 253 with "%" gives "25.3%", and 250 gives "25%" because the
     * pattern drops trailing zeros.
     */
    public static String displayFormat(int value, String unit) {
        if (unit == null) {
            unit = "";
        }
        return (new DecimalFormat("###.##")).format((double) value / 10) + unit;
    }

    /**
     * data holds space-separated hex tokens and needs at least 16 of them. Too few tokens throws
     * ArrayIndexOutOfBoundsException, and a non-hex token throws NumberFormatException.
     */
    public static Atmospheric parseSensorData(String data, Location location, int placeMode) {
        String[] split = data.split(" ");
        String title = split[0];
        String group_name = split[1];

        // determine time
        Calendar cal = Calendar.getInstance();
        // When the clock is unset, cal keeps the current time from getInstance.
        if(isAirmonClockSet(split[2] , split[3] , split[4])) {
            int year  = Integer.parseInt(split[2], 16) + 2000;
            // Months are 0-based in Calendar, so token "0C" (12) becomes 11.
            int month = Integer.parseInt(split[3], 16) - 1; // month = 0 ~ 11
            int day   = Integer.parseInt(split[4], 16);
            int hour  = Integer.parseInt(split[5], 16);
            int min   = Integer.parseInt(split[6], 16);
            int sec   = Integer.parseInt(split[7], 16);
            cal.set(year, month, day, hour, min, sec);
        }
        // This text is used only in the log line.
        String timestamp = cal.toString();

        String temp_h = split[9];
        String temp_l = split[8];
        // Each token is two hex digits, high byte first. The short cast makes the value signed:
        // "FF" and "F6" give 0xFFF6, which is -10.
        short temp = (short) Integer.parseInt(temp_h + temp_l, 16);

        String wet_h = split[11];
        String wet_l = split[10];
        // Without a cast, wet, pm25 and pm10 stay in the range 0 to 65535.
        int wet = Integer.parseInt(wet_h + wet_l, 16);

        String pm25_h = split[13];
        String pm25_l = split[12];
        int pm25 = Integer.parseInt(pm25_h + pm25_l, 16);

        String pm10_h = split[15];
        String pm10_l = split[14];
        int pm10 = Integer.parseInt(pm10_h + pm10_l, 16);

        Logger.i("%s: %s, %s\n %d℃, %d％, %d, %d.", title, group_name, timestamp,
                                                     Integer.valueOf(temp), wet, pm25, pm10);

        Atmospheric atmospheric = new Atmospheric();

        atmospheric.hasData = true;
        atmospheric.pm25 = pm25;
        atmospheric.pm10 = pm10;
        atmospheric.temp = temp;
        atmospheric.wet = wet;
        atmospheric.placeMode = placeMode;
        atmospheric.timestamp = cal.getTime();
        // With no location, lat and lng keep 0.0.
        if (location != null) {
            atmospheric.lat = location.getLatitude();
            atmospheric.lng = location.getLongitude();
        }
        return atmospheric;
    }

    @DatabaseField(generatedId=true)
    public long id;

    @DatabaseField(index = true)
    public Date timestamp;

    @DatabaseField
    public boolean hasData;

    @DatabaseField
    public int placeMode;

    @DatabaseField
    public int temp;

    @DatabaseField
    public int wet;

    @DatabaseField
    public int pm25;

    @DatabaseField
    public int pm10;

    /**
     * parseSensorData never sets this, so it stays 0.
     */
    @DatabaseField
    public int forecast;

    @DatabaseField
    public double lat;

    @DatabaseField
    public double lng;

    /**
     * Only PLACEMODE_OUTDOOR counts as outdoor; both NONE and INDOOR return false.
     */
    public boolean isOutdoor() {
        return this.placeMode == PLACEMODE_OUTDOOR;
    }

    @Override
    public String toString() {
        return String.format("Atmospheric(timestamp=%s, temp=%d, wet=%d, pm25=%d, pm10=%d, lat=%f, lng=%f)",
                                  this.timestamp.toString(), this.temp, this.wet, this.pm25, this.pm10, this.lat, this.lng);
    }
}
