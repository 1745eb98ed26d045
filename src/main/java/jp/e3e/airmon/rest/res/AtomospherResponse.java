/*
 * Carries one mesh reading, with a count, a since date and an error code and message, and converts
 * it into an Atmospheric for a given location. toString picks the success or error format by
 * whether error_msg is null.
 */
package jp.e3e.airmon.rest.res;

import java.util.Date;

import jp.e3e.airmon.models.Atmospheric;

public class AtomospherResponse {
    public Date since;
    public int s_mesh;
    public int count;
    public double pm2p5;
    public double pm10;
    public String error_msg;
    public int error_code;

    public Atmospheric toAtmospheric(double latitude, double longitude) {
        Atmospheric atmospheric = new Atmospheric();

        atmospheric.lat = latitude;
        atmospheric.lng = longitude;
        // hasData is true only when count is positive.
        atmospheric.hasData = count > 0;
        // Values are multiplied by 10 and truncated to int, so a pm2p5 of 12.37 becomes 123.
        atmospheric.pm25 = (int) (pm2p5 * 10);
        atmospheric.pm10 = (int) (pm10 * 10);
        atmospheric.placeMode = Atmospheric.PLACEMODE_NONE;
        // NONE_DATA fills temp and wet, which this response does not carry.
        atmospheric.temp = Atmospheric.NONE_DATA;
        atmospheric.wet = Atmospheric.NONE_DATA;
        // timestamp is the time of conversion, not the since value from the response.
        atmospheric.timestamp = new Date();

        return atmospheric;
    }

    @Override
    public String toString() {
        if(error_msg == null) {
            return String.format("AtomospherResponse(SUCCESS)： s_mesh=%d, count=%d, since=%s, pm2p5=%f, pm10=%f", s_mesh, count, since, pm2p5, pm10);
        } else {
            return String.format("AtomospherResponse(ERROR)： s_mesh=%d, count=%d, since=%s, error_code=%d, error_msg=%s", s_mesh, count, since, error_code, error_msg);
        }
    }
}
