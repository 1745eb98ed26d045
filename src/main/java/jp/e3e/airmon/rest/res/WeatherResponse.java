/*
 * Holds the decoded weather reply, with a map of numbers under main, a weather list, cod and
 * message, and converts it to a Forecast.
 */
package jp.e3e.airmon.rest.res;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.e3e.airmon.models.Forecast;

public class WeatherResponse {
    public Map<String,Number> main;
    public List<Weather> weather;
    public int cod;
    public String message;

    public Forecast toForecast() {
        Forecast forecast = new Forecast();
        // Without both main and weather, the Forecast comes back with none of these fields
        // assigned, not even timestamp.
        if(this.main != null && this.weather != null) {
            // intValue truncates, so a temp of 288.9 gives 288.
            forecast.temp = this.main.get("temp").intValue();
            forecast.humidity = this.main.get("humidity").intValue();
            if (this.weather.size() > 0) {
                Weather weather = this.weather.get(0);
                forecast.weather = weather.main;
                forecast.weatherId = weather.id;
                // Only the first two characters of icon are kept, so icon 10d yields 10; an icon
                // shorter than two characters leaves weatherKind unassigned.
                if (weather.icon != null && weather.icon.length() >= 2) {
                    forecast.weatherKind = weather.icon.substring(0, 2);
                }
            }
            forecast.timestamp = new Date();
        }
        return forecast;
    }
}
