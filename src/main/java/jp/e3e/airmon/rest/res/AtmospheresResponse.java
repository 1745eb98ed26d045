/*
 * Holds a list of measurement points for the span between from and to, each with optional
 * coordinates, pm2p5 and pm10 values and an outdoor flag.
 */
package jp.e3e.airmon.rest.res;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import jp.e3e.airmon.models.Measure;

public class AtmospheresResponse {
    public List<Atmospheres> atomosphers;
    public String from;
    public String to;
    public class Atmospheres {
        public Double lat;
        public Double lng;
        public double pm2p5;
        public double pm10;
        public boolean is_outdoor;

        /**
         * Returns null if either point lacks a coordinate; otherwise it builds two LatLng values
         * and hands them to Measure.distance.
         */
        public Double getDistance(Double lat2, Double lng2) {
            if(lat == null ||  lng == null|| lat2 == null || lng2 == null) {
                return null;
            }
            LatLng latlng1 = new LatLng(lat, lng);
            LatLng latlng2 = new LatLng(lat2, lng2);
            return Measure.distance(latlng1, latlng2);
        }
    }
}
