/*
 * Shows air readings and a weather forecast for one place: either the device's current location or
 * a chosen city, both passed as fragment arguments. After views are injected,
 * calledAfterViewInjection picks the coordinates and the address and hands them to fillData.
 * fillData starts loadForecast on a background thread and then fills the measured values through
 * fillAtmospheric. When the forecast request succeeds, fillForecast sets the weather icon and
 * writes the temperature and humidity views again, so those two views end with whichever writer
 * runs last. The notice text comes from the worse of the PM2.5 and PM10 levels.
 */
package jp.e3e.airmon;

import android.location.Location;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.AtomLevel;
import jp.e3e.airmon.models.City;
import jp.e3e.airmon.models.Forecast;
import jp.e3e.airmon.rest.WeatherRestClient;
import jp.e3e.airmon.rest.res.WeatherResponse;
import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.OneTimeLocationListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@EFragment(R.layout.fragment_forcast)
public class ForcastFragment extends Fragment {

    @ViewById
    TextView textViewPm25;
    @ViewById
    TextView textViewPm10;
    @ViewById
    TextView textViewTemperature;
    @ViewById
    TextView textViewHumidity;

    @ViewById
    TextView textViewComment;

    @ViewById
    TextView addressText;

    @ViewById
    TextView textViewTime;

    @ViewById
    ImageView imageViewWeather;

    @RestService
    WeatherRestClient mWeatherRestClient;

    @FragmentArg
    OneTimeLocationListener mLocationListener;

    @FragmentArg
    Location location;

    @FragmentArg
    Atmospheric atmospheric;

    @FragmentArg
    City city;

    @StringRes
    String messageNoticeNone;
    @StringRes
    String messageNoticeClean;
    @StringRes
    String messageNoticeWarning;
    @StringRes
    String messageNoticeAlert;

    /**
     * Copied from the atmospheric argument in the no-city branch of calledAfterViewInjection.
     * While it is null, fillAtmospheric writes nothing and getAtomLevel returns AtomLevelNone.
     */
    private Atmospheric mAtmospheric;
    /**
     * Written by loadForecast on the background thread once a response is turned into a Forecast;
     * null means there is no forecast to show.
     */
    private Forecast mForecast;

    public ForcastFragment() {
        super();
    }

    private void fillData(double latitude, double longitude, String address) {
        // The request runs in the background, so this returns at once without waiting for the
        // forecast.
        loadForecast(latitude, longitude);    // 未来予報の取得

        addressText.setText(address);
        fillAtmospheric();
    }

    /**
     * Maps the level to its notice string; AtomLevelNone and any level without its own case fall
     * through to the none message.
     */
    private String noticeMessage(AtomLevel level) {
        String res;
        switch(level) {
            case AtomLevelLow: res = messageNoticeClean;    break;
            case AtomLevelMid: res = messageNoticeWarning;  break;
            case AtomLevelHigh: res = messageNoticeAlert;   break;
            case AtomLevelNone:
            default: res = messageNoticeNone;      break;
        }
        return res;
    }

    /**
     * Picks the weather icon from the two-digit kind code (the weather server's icon code: "01" to
     * "04", "09", "10", "11", "13", "50"). A null forecast or any other code shows the clear-sky
     * icon.
     */
    private int weatherResource(Forecast forecast) {
        int resouceId;
        if (forecast == null) {
            return R.drawable.icon_weather01_clearsky;
        }
        // A null weatherKind would throw from the string switch, and loadForecast's catch would
        // then log it.
        switch (forecast.weatherKind) {
            case "01":
                resouceId = R.drawable.icon_weather01_clearsky;
                break;
            case "02":
                resouceId = R.drawable.icon_weather02_fewclouds;
                break;
            case "03":
                resouceId = R.drawable.icon_weather03_scatteredclouds;
                break;
            case "04":
                resouceId = R.drawable.icon_weather04_brokenclouds;
                break;
            case "09":
                resouceId = R.drawable.icon_weather05_showerrain;
                break;
            case "10":
                resouceId = R.drawable.icon_weather06_rain;
                break;
            case "11":
                resouceId = R.drawable.icon_weather07_thunderstorm;
                break;
            case "13":
                resouceId = R.drawable.icon_weather08_snow;
                break;
            case "50":
                resouceId = R.drawable.icon_weather09_mist;
                break;
            default:
                resouceId = R.drawable.icon_weather01_clearsky;
        }
        return resouceId;
    }

    @AfterViews
    void calledAfterViewInjection() {

        // These stay 0.0, 0.0 when neither a city nor a location was passed, and the forecast is
        // then requested for those coordinates.
        double latitude = 0.0;
        double longitude = 0.0;
        String address = "";

        // A city argument takes precedence over location. Only the no-city branch copies the
        // atmospheric readings, so with a city mAtmospheric keeps whatever value it had.
        if (city == null) {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            address = getResources().getString(R.string.AN_current_address);
            mAtmospheric = atmospheric;
        } else {
            latitude = city.lat;
            longitude = city.lng;
            // Prefecture and city are joined with no separator.
            address = city.prefecture + city.city;
        }

        fillData(latitude, longitude, address);
    }

    protected void fillAtmospheric() {

        // With no reading, or with hasData false, nothing is written and the views stay as they
        // are.
        if (   mAtmospheric == null
            || !mAtmospheric.hasData ) {
            return;
        }

        // Each field is checked against NONE_DATA on its own, so a reading that lacks one value
        // still shows the others. Temperature and humidity are passed as stored, which is in
        // tenths: the CSV export scales these same fields by 0.1.
        if (mAtmospheric.temp != Atmospheric.NONE_DATA) {
            textViewTemperature.setText(Atmospheric.displayFormat(mAtmospheric.temp, "℃"));
        }

        if (mAtmospheric.wet != Atmospheric.NONE_DATA) {
            textViewHumidity.setText(Atmospheric.displayFormat(mAtmospheric.wet, "%"));
        }

        if (mAtmospheric.pm25 != Atmospheric.NONE_DATA) {
            textViewPm25.setText(String.valueOf(mAtmospheric.pm25));
        }

        if (mAtmospheric.pm10 != Atmospheric.NONE_DATA) {
            textViewPm10.setText(String.valueOf(mAtmospheric.pm10));
        }

        AtomLevel level = getAtomLevel();
        textViewComment.setText(noticeMessage(level));

        if (mAtmospheric.timestamp != null) {
            // Formatted with the default locale and time zone.
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            textViewTime.setText(df.format(mAtmospheric.timestamp));
        }
    }

    protected void fillForecast() {

        // Returns when no forecast has been stored yet.
        if (mForecast == null) {
            return;
        }

        imageViewWeather.setImageResource(weatherResource(mForecast));

        // Both values are scaled to tenths to match the Atmospheric units. For example, a
        // getCelsius result of 21.37 becomes round(213.7) = 214, and humidity 65 becomes 650.
        textViewTemperature.setText(Atmospheric.displayFormat(Math.round(Forecast.getCelsius(mForecast.temp) * 10), "℃"));
        textViewHumidity.setText(Atmospheric.displayFormat(mForecast.humidity * 10, "%"));
    }

    public AtomLevel getAtomLevel() {
        AtomLevel res = AtomLevel.AtomLevelNone;

        if (mAtmospheric != null) {
            AtomLevel level25 = AtomLevel.measureLevel25(mAtmospheric);
            AtomLevel level10 = AtomLevel.measureLevel10(mAtmospheric);
            // The higher code wins, and a tie keeps level10: codes 2 and 2 return level10.
            res = (level25.code > level10.code) ? level25 : level10 ;
        }

        return res;
    }

    @Background
    protected void loadForecast(double lat, double lng) {

        try {
            ResponseEntity<WeatherResponse> responseEntity = mWeatherRestClient.weather(lat, lng);
            Logger.i("[Weather]Request: success.");

            // A non-200 status or a missing body ends the request after the status code is logged.
            if (!HttpStatus.OK.equals(responseEntity.getStatusCode()) || !responseEntity.hasBody()) {
                Logger.e("[Weather]HttpStatus = %d", responseEntity.getStatusCode().value());
                return;
            }
            WeatherResponse data = responseEntity.getBody();
            Logger.i("[Weather]Responce Code: %d", data.cod);
            // A cod of 404 in the body is treated as an error even when HTTP returned 200; the
            // message is logged and nothing is shown.
            if (data.cod == 404) {
                Logger.i("[Weather]Error Message: %s", data.message);
                return;
            }
            mForecast = data.toForecast();
            Logger.i(mForecast.toString());
            fillForecast();
        }
        catch(Exception e) {
            // Any exception, including one thrown while fillForecast fills views, is only logged,
            // so the screen keeps what fillAtmospheric wrote.
            Logger.e("[loadForecast]" + e.getMessage());
        }
    }
}
