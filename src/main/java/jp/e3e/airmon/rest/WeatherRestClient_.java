/*
 * Implements WeatherRestClient with a RestTemplate that sends a GET to the current-weather path of
 * the OpenWeatherMap API and maps the JSON reply into WeatherResponse through Gson. The
 * coordinates go in as URI template variables. Failures follow the same rule as the other
 * generated client: rethrow when no handler is set, otherwise report to the handler and return
 * null.
 */
package jp.e3e.airmon.rest;

import android.content.Context;

import org.androidannotations.rest.spring.api.RestErrorHandler;

import java.util.HashMap;
import java.util.Map;

import jp.e3e.airmon.rest.res.WeatherResponse;

import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class WeatherRestClient_ implements WeatherRestClient {

  private RestTemplate restTemplate;
  private String rootUrl;
  private RestErrorHandler restErrorHandler;

  public WeatherRestClient_(Context context) {
    rootUrl = ServerUrl.of("https://api.openweathermap.org");
    restTemplate = new RestTemplate();
    // Only form and Gson converters remain, so the reply is parsed by Gson; no interceptor is
    // installed here.
    restTemplate.getMessageConverters().clear();
    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
  }

  @Override
  public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
    this.restErrorHandler = restErrorHandler;
  }

  @Override
  public ResponseEntity<WeatherResponse> weather(double lat, double lon) {
    try {
      // Keys must match the {lat} and {lon} placeholders, which RestTemplate expands by name, so
      // lat 35.68 and lon 139.76 give lat=35.68&lon=139.76 in the query.
      Map<String, Object> uriVariables = new HashMap();
      uriVariables.put("lon", lon);
      uriVariables.put("lat", lat);
      return restTemplate.exchange(rootUrl + "/data/2.5/weather?lat={lat}&lon={lon}&appid=YOUR_OPENWEATHERMAP_APP_ID", HttpMethod.GET, null, WeatherResponse.class, uriVariables);
    } catch (NestedRuntimeException exception) {
      if(restErrorHandler == null) {
        throw exception;
      } else {
        restErrorHandler.onRestClientExceptionThrown(exception);
        return null;
      }
    }
  }

}
