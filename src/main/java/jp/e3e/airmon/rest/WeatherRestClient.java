/*
 * Declares one weather lookup by latitude and longitude, with a settable RestErrorHandler
 * inherited from RestClientErrorHandling.
 */
package jp.e3e.airmon.rest;

import org.androidannotations.rest.spring.api.RestClientErrorHandling;

import jp.e3e.airmon.rest.res.WeatherResponse;

import org.springframework.http.ResponseEntity;

public interface WeatherRestClient extends RestClientErrorHandling {
    ResponseEntity<WeatherResponse> weather(double lat, double lon);
}
