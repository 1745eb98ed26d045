/*
 * Tests reading uploads, the forecast panel, weather parsing and the animation and logo catalogue
 * against the server from TestSupport.server(). Uploads go through RestUtils.postAtmospheric. Each
 * upload is judged by whether the server's list of posted readings grew, and the privacy
 * preference decides which place modes pass. The forecast panel is hosted in a bare
 * FragmentActivity and polled until the forecast has replaced the reading's own humidity. The
 * catalogue test fills DbManager's tables from AmazonHttpClient, picks animations and logos by
 * udid, position, number and locale, and downloads a GIF to app storage.
 */
package jp.e3e.airmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.e3e.airmon.models.AnimationInformation;
import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.AtomLevel;
import jp.e3e.airmon.models.City;
import jp.e3e.airmon.models.DbManager;
import jp.e3e.airmon.models.Forecast;
import jp.e3e.airmon.models.GifFile;
import jp.e3e.airmon.models.LogoInformation;
import jp.e3e.airmon.rest.AirmonRestClient_;
import jp.e3e.airmon.rest.AmazonHttpClient;
import jp.e3e.airmon.rest.res.AtmospheresResponse;
import jp.e3e.airmon.rest.res.WeatherResponse;
import jp.e3e.airmon.utils.PreferenceUtils;
import jp.e3e.airmon.utils.RestUtils;
import stubs.server.StandInServer;

/** Upload, the forecast panel and the animation and logo catalogue, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fixed reading used by every upload test; wet 553 is expected upstream as humidity 55.3, so
     * humidity is kept in tenths.
     */
    private static Atmospheric reading(int placeMode) {
        Atmospheric a = new Atmospheric();
        a.hasData = true;
        a.lat = 43.0642;
        a.lng = 141.3469;
        a.pm25 = 23;
        a.pm10 = 60;
        a.temp = 253;
        a.wet = 553;
        a.placeMode = placeMode;
        a.timestamp = new Date(1717300000000L);
        return a;
    }

    /** Posts a reading under a privacy setting; true when the stand-in received it. */
    private boolean posted(String setting, int placeMode) {
        StandInServer server = TestSupport.server();
        // A null setting is also saved and tested, and it lets readings through like ALL.
        PreferenceUtils.saveString(context, "privacySetting", setting);
        int before = server.postedReadings().size();
        RestUtils.postAtmospheric(context, new AirmonRestClient_(context), reading(placeMode));
        return server.postedReadings().size() > before;
    }

    @Test
    public void postedReadingJoinsStationListUnlessForbidden() {
        assertTrue(posted(null, Atmospheric.PLACEMODE_INDOOR));
        // The station list is read back from the server, and the last entry must be the reading
        // just posted.
        List<AtmospheresResponse.Atmospheres> list = new AirmonRestClient_(context).getAtmospheres().getBody().atomosphers;
        AtmospheresResponse.Atmospheres last = list.get(list.size() - 1);
        // is_outdoor is false because the reading was posted in indoor mode.
        assertEquals("43.0642 141.3469 23.0 60.0 false", last.lat + " " + last.lng + " " + last.pm2p5 + " " + last.pm10 + " " + last.is_outdoor);
        List<com.google.gson.JsonObject> posted = TestSupport.server().postedReadings();
        // Worked value: wet 553 goes up as 553 / 10 = 55.3.
        assertEquals("55.3", posted.get(posted.size() - 1).get("humidity").getAsString());
        assertFalse(posted("NONE", Atmospheric.PLACEMODE_OUTDOOR));
    }

    @Test
    public void privacySettingDecidesWhichReadingsGoUp() {
        // NONE blocks every mode, and OUTDOOR_ONLY passes only PLACEMODE_OUTDOOR; indoor and none
        // are both held back.
        assertTrue(posted("ALL", Atmospheric.PLACEMODE_INDOOR));
        assertTrue(posted("OUTDOOR_ONLY", Atmospheric.PLACEMODE_OUTDOOR));
        assertFalse(posted("OUTDOOR_ONLY", Atmospheric.PLACEMODE_INDOOR));
        assertFalse(posted("OUTDOOR_ONLY", Atmospheric.PLACEMODE_NONE));
        assertFalse(posted("NONE", Atmospheric.PLACEMODE_INDOOR));
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static Fragment panel(Fragment f) {
        // commitNow attaches the fragment at once, so its view exists before the wait begins.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // 55.3% is reading()'s own humidity, so the wait lasts until a different value, the
        // forecast's, is shown; for a city panel any percent text ends it.
        TestSupport.waitFor(() -> text(f, R.id.textViewHumidity).endsWith("%") && !text(f, R.id.textViewHumidity).equals("55.3%"));
        return f;
    }

    @Test
    public void forecastPanelShowsReadingsAndForecastForLocationOrCity() {
        TestSupport.server();
        Location tokyo = new Location("gps");
        tokyo.setLatitude(35.69);
        tokyo.setLongitude(139.69);
        // Built with a location and a reading, so the panel shows the reading's PM values and
        // "Current location" as its address.
        Fragment here = panel(ForcastFragment_.builder().location(tokyo).atmospheric(reading(Atmospheric.PLACEMODE_OUTDOOR)).build());
        assertEquals("Current location", text(here, R.id.addressText));
        assertEquals("23 60", text(here, R.id.textViewPm25) + " " + text(here, R.id.textViewPm10));
        assertEquals(here.getString(R.string.AN_notice_warning), text(here, R.id.textViewComment));
        // Only the year and month prefix is checked, so the test does not depend on the time zone.
        assertTrue(text(here, R.id.textViewTime).startsWith("2024/06/"));
        // Tokyo in weather-places.json: 299.15 K (read as 299), 65 %, clear sky
        assertEquals("25.9℃ 65%", text(here, R.id.textViewTemperature) + " " + text(here, R.id.textViewHumidity));
        // getCreatedFromResId names the drawable resource the icon was loaded from.
        assertEquals(R.drawable.icon_weather01_clearsky, shadowOf(((android.widget.ImageView) here.getView()
                .findViewById(R.id.imageViewWeather)).getDrawable()).getCreatedFromResId());

        // The trailing space in the prefecture is needed: the expected address is the two names
        // joined with no separator added.
        City osaka = new City("Osaka-fu ", "Osaka-shi", "", 34.69, 135.50, "530-0001");
        Fragment city = panel(ForcastFragment_.builder().city(osaka).build());
        assertEquals("Osaka-fu Osaka-shi", text(city, R.id.addressText));
        // Osaka's entry in the server data gives different weather, so this also checks that the
        // city's coordinates choose the forecast.
        assertEquals("21.9℃ 88%", text(city, R.id.textViewTemperature) + " " + text(city, R.id.textViewHumidity));
        assertEquals(R.drawable.icon_weather06_rain, shadowOf(((android.widget.ImageView) city.getView()
                .findViewById(R.id.imageViewWeather)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void weatherResponseToForecast() {
        Gson gson = new Gson();
        // Gson's lenient parsing accepts unquoted names and single-quoted strings.
        Forecast f = gson.fromJson("{main:{temp:299.9,humidity:65},weather:[{id:500,main:'Rain',icon:'10d'}],cod:200}",
                WeatherResponse.class).toForecast();
        // 299.9 K becomes 299, so temp is cut to an int, and icon '10d' gives weatherKind 10.
        assertEquals("299 65 Rain 500 10", f.temp + " " + f.humidity + " " + f.weather + " " + f.weatherId + " " + f.weatherKind);
        assertTrue(f.timestamp != null);
        // An icon without a leading number leaves weatherKind null instead of failing.
        f = gson.fromJson("{main:{temp:280,humidity:50},weather:[{icon:'x'}]}", WeatherResponse.class).toForecast();
        assertEquals("280 50 null", f.temp + " " + f.humidity + " " + f.weatherKind);
        // An empty weather array leaves weather null without an exception.
        f = gson.fromJson("{main:{temp:280,humidity:50},weather:[]}", WeatherResponse.class).toForecast();
        assertEquals("280 null", f.temp + " " + f.weather);
        // An error reply with no main block gives temp 0 and no timestamp.
        f = gson.fromJson("{cod:404,message:'city not found'}", WeatherResponse.class).toForecast();
        assertEquals("0 null", f.temp + " " + f.timestamp);
    }

    @Test
    public void catalogueIsStoredAndPicksAnimationWithItsGif() throws Exception {
        TestSupport.server();
        DbManager db = new DbManager(context);
        // tables of another shape are made again when their file lists can't be read
        db.db.execSQL("DROP TABLE animation");
        db.db.execSQL("CREATE TABLE animation(id INTEGER PRIMARY KEY)");
        db.db.execSQL("DROP TABLE logo");
        db.db.execSQL("CREATE TABLE logo(id INTEGER PRIMARY KEY)");
        assertTrue(AnimationInformation.allFiles(db).isEmpty());
        assertTrue(LogoInformation.allFiles(db).isEmpty());
        // Both inserts run in one transaction, committed before close so the getters below can see
        // the rows.
        db.beginTransaction();
        AnimationInformation.insert(db, AmazonHttpClient.getAnimation(1717200000L).getResult());
        LogoInformation.insert(db, AmazonHttpClient.getLogo(1717200000L).getResult());
        db.commitTransaction();
        db.close();

        // Choice by udid gives 101, by position 103, by the number 3 104, and with none of them
        // 105.
        assertEquals("101", AnimationInformation.getAnimation(context, "airmon0001", null, 0).getServer_id());
        AnimationInformation area = AnimationInformation.getAnimation(context, null, new LatLng(35.68, 139.76), 0);
        assertEquals("103", area.getServer_id());
        assertEquals("104", AnimationInformation.getAnimation(context, null, null, 3).getServer_id());
        assertEquals("105", AnimationInformation.getAnimation(context, null, null, 0).getServer_id());
        // The locale is changed before the skipped-pairing pick and the title read, so both come
        // from the Japanese catalogue data.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("102", AnimationInformation.getAnimation(context, PreferenceUtils.DEVICE_SKIPPED, null, 0).getServer_id());
        assertEquals("東京駅", area.getTitle());

        LogoInformation logo = LogoInformation.getLogos(context, "airmon0002");
        assertTrue(logo.getUrlPath(AtomLevel.AtomLevelHigh).endsWith("/images/logo_high.gif"));
        // An unknown udid has no logo set and gives null.
        assertNull(LogoInformation.getLogos(context, "airmon9999"));

        GifFile gif = new GifFile(context, GifFile.Type.ANIMATION, area.getLocalFileName());
        String path = gif.download(area.getImage());
        byte[] served = StandInServer.class.getResourceAsStream("/stubs/server/images/anime_area.gif").readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(Paths.get(path)));
        // The file goes to app storage, named from the type and the server id, here ANIMATION +
        // 103.
        assertEquals(context.getFilesDir() + "/ANIMATION103.gif", path);
        // Scans this process's open descriptors; none may still point at the downloaded file, so
        // download closed it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals(path, Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException closedMeanwhile) {
                // an fd of the listing itself
            }
        }
        gif.getMovie(); // Movie.decodeFile gives null under Robolectric
    }
}
