/*
 * Runs MapActivity_ under Robolectric with the location permission granted and a faked last GPS
 * fix, then checks the screen through the activity's own fields. shown folds the two readouts, the
 * two bar values and the loading marker into one string, so each case needs one assertion. One
 * test loads stations after TestSupport.server() and checks pins, icon colours and the balloon
 * after a tap. Another sets responses directly to check the averaging rule, and the last checks
 * Measure.distance in kilometres, including null input.
 */
package jp.e3e.airmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.e3e.airmon.maps.AtmosphereOverlayItem;
import jp.e3e.airmon.models.Measure;
import jp.e3e.airmon.rest.res.AtmospheresResponse;
import jp.e3e.airmon.utils.AtomLevel;

/** The station map, the map's average rule and Measure.distance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.RealZoomButtons.class)
public class MapTest {
    /** Robolectric's own shadow skips this constructor, so osmdroid's zoom buttons would be null. */
    @Implements(android.widget.ZoomButtonsController.class)
    public static class RealZoomButtons {
    }

    /**
     * The permission and last known location are set before the activity is built, so they are
     * already in place while setup drives it through its start-up callbacks.
     */
    private static MapActivity_ open(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return Robolectric.buildActivity(MapActivity_.class).setup().get();
    }

    /**
     * Example: readouts 44 and 68, bars 44 and 68 and the loader gone give "44/68 bars 44/68";
     * while imageViewLoading1 is visible, " loading" is appended.
     */
    private static String shown(MapActivity_ map) {
        return map.textPm25.getText() + "/" + map.textPm10.getText() + " bars " + map.progressBar25.getProgress()
                + "/" + map.progressBar10.getProgress() + (map.imageViewLoading1.getVisibility() == View.GONE ? "" : " loading");
    }

    @Test
    public void showsPinsByLevelBalloonAndAverageNearby() {
        TestSupport.server();
        MapActivity_ map = open(35.6812, 139.7671);
        // Polls because the station request runs on a background thread; both the stored response
        // and the loader being gone are needed before reading values.
        TestSupport.waitFor(() -> map.mAtmospheresResponse != null && !shown(map).contains("loading"));
        // the six stations of stations.json are within 100 km of Tokyo Station
        assertEquals("44/68 bars 44/68", shown(map));
        // Only AtmosphereOverlayItem overlays count as pins; any other overlay on the map is
        // skipped.
        List<AtmosphereOverlayItem> pins = new ArrayList<>();
        Set<Object> colours = new HashSet<>();
        map.mapView.getOverlays().forEach(o -> {
            if (o instanceof AtmosphereOverlayItem) {
                pins.add((AtmosphereOverlayItem) o);
            }
        });
        // Each pin's icon must be the drawable for its own level, compared by constant state
        // because separately loaded drawables are different objects.
        for (AtmosphereOverlayItem pin : pins) {
            int pinDrawableId = AtomLevel.valueOf(pin.getAtmospheres()).pinDrawableId;
            assertEquals(map.getDrawable(pinDrawableId).getConstantState(), pin.getIcon().getConstantState());
            colours.add(pin.getIcon().getConstantState());
        }
        // Exactly three distinct icons, so the stations fall into three levels.
        assertEquals(3, colours.size());

        // tap the Yokohama pin (130/150, outdoor), the topmost of stations.json
        Rect r = pins.get(5).getScreenRect(map.mapView);
        // A tap is a down and an up 50 ms apart at the pin's centre; idling the main looper for a
        // second lets the map handle it and fill the balloon.
        long t = SystemClock.uptimeMillis();
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("130.0", ((TextView) map.mapView.findViewById(R.id.textViewPm25)).getText().toString());
        assertEquals("150.0", ((TextView) map.mapView.findViewById(R.id.textViewPm10)).getText().toString());
        ImageView balloon = map.mapView.findViewById(R.id.background);
        // getCreatedFromResId tells which resource the ImageView's drawable was loaded from.
        assertEquals(R.drawable.map_balloon03, shadowOf(balloon.getDrawable()).getCreatedFromResId());
        ImageView place = map.mapView.findViewById(R.id.image_in_out);
        assertEquals(R.drawable.map_place_outdoor, shadowOf(place.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void averageWithinAreaElseNearestOrTiedNearest() {
        TestSupport.noNetwork();
        // the screen also opens with every location provider turned off
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        // The activity is opened with every provider disabled, yet the averaging below still uses
        // the point (0, 0).
        MapActivity_ map = open(0, 0);
        Gson gson = new Gson();
        // 30 and 80 km away are averaged, 150 km is left out
        map.mAtmospheresResponse = gson.fromJson("{atomosphers:[{lat:0,lng:0.27,pm2p5:10,pm10:20},"
                + "{lat:0,lng:1.35,pm2p5:140,pm10:140},{lat:0,lng:0.72,pm2p5:30,pm10:40}]}", AtmospheresResponse.class);
        // At the equator 0.27°, 0.72° and 1.35° of longitude are about 30, 80 and 150 km. The two
        // inside 100 km average to (10+30)/2 = 20 and (20+40)/2 = 30.
        map.displayAverage();
        // displayAverage posts its work to the UI thread, so the looper is idled before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20/30 bars 20/30", shown(map));
        // none within 100 km: 200 km, then two tied at 150 km; a station without a place is skipped
        map.mAtmospheresResponse = gson.fromJson("{atomosphers:[{lat:0,lng:1.8,pm2p5:5,pm10:5},{lng:0,pm2p5:1,pm10:1},"
                + "{lat:0,lng:1.35,pm2p5:100,pm10:200},{lat:0,lng:-1.35,pm2p5:120,pm10:180}]}", AtmospheresResponse.class);
        // Nothing is inside 100 km and 1.8° is about 200 km, so the two stations at ±1.35° tie as
        // nearest and are averaged: (100+120)/2 = 110 and (200+180)/2 = 190. The PM10 bar stops at
        // 150 here while its text shows 190.
        map.displayAverage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("110/190 bars 110/150", shown(map));
    }

    @Test
    public void distanceInKilometres() {
        // One degree of latitude is about 111.19 km, which matches a sphere of mean radius about
        // 6371 km.
        assertEquals(111.19, Measure.distance(new LatLng(35, 139), new LatLng(36, 139)), 0.01);
        // A pair of points about 400 km apart, checked to within 0.1 km.
        assertEquals(402.8, Measure.distance(new LatLng(35.6812, 139.7671), new LatLng(34.6937, 135.5023)), 0.1);
        // Identical points must give zero at more than one latitude.
        assertEquals(0, Measure.distance(new LatLng(35.6812, 139.7671), new LatLng(35.6812, 139.7671)), 1e-6);
        assertEquals(0, Measure.distance(new LatLng(12, 139), new LatLng(12, 139)), 1e-6);
        // A null point yields -1 instead of throwing.
        assertEquals(-1, Measure.distance(null, new LatLng(0, 0)), 0);
        // A station without a latitude gives a null distance instead of a number.
        assertNull(new Gson().fromJson("{lng:1}", AtmospheresResponse.Atmospheres.class).getDistance(0.0, 0.0));
    }
}
