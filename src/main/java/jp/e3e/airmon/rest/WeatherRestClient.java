package jp.e3e.airmon.rest;

import c.a.b.a.a.a_2;

import jp.e3e.airmon.rest.res.WeatherResponse;

import org.springframework.http.ResponseEntity;

public interface WeatherRestClient extends a_2 {
    /**
     * Takes latitude and longitude in degrees; returns null on failure if an error handler is set.
     */
    ResponseEntity<WeatherResponse> weather(double lat, double lon);
}
