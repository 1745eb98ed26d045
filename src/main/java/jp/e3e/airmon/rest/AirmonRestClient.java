/*
 * Declares the calls to the monitoring API, which the AndroidAnnotations Rest support turns into a
 * generated client. Form data is written by FormHttpMessageConverter and JSON bodies are read with
 * Gson. Extending RestClientErrorHandling lets callers attach an error handler to the generated
 * client.
 */
package jp.e3e.airmon.rest;

import jp.e3e.airmon.rest.res.AtmospheresResponse;
import jp.e3e.airmon.rest.res.AtomospherResponse;

import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientErrorHandling;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;

@Rest(
        rootUrl = "https://api.monitor.example",
        converters = {FormHttpMessageConverter.class, GsonHttpMessageConverter.class})
public interface AirmonRestClient extends RestClientErrorHandling {
    /**
     * 周辺平均のスコアと温度・湿度を取得
     *
     * @param lat 緯度 -90〜90
     * @param lng 経度 -180〜180
     */
    @Get("/api/atomospher/ave?lat={lat}&lng={lng}")
    public ResponseEntity<AtomospherResponse> atomospherAverage(double lat, double lng);

    /**
     * PM2.5/PM10値の計測結果を送信
     *
     * @param formData latはfloat, lngはfloat, pm2p5はint, pm10はint, humidityはfloat, timestampはlong, is_outdoorとis_realtimeはboolean
     */
    @Post("/api/atomospher")
    public void addAtomospher(LinkedMultiValueMap<String, String> formData);

    /**
     * 実機での色域を取得
     */
    @Get("/api/atomospher/gamut")
    public ResponseEntity<AtmospheresResponse> getAtmospheres();
}
