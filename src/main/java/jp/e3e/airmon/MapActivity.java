/*
 * Shows a map with one colored pin per air-quality station from the REST client, plus a PM2.5/PM10
 * readout for where the user is. afterViews configures the map, starts location updates, adds the
 * my-location overlay and starts getAtmospheres. getAtmospheres fetches on a background thread and
 * passes the body to onLoadAtmosphere on the UI thread, which builds the pins and stores the
 * response. The readout needs both the stored response and mUserLocation, so displayAverage does
 * nothing until both are set. It is also called on every location update. Location updates stop in
 * onStop and resume in onRestart.
 */
package jp.e3e.airmon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.e3e.airmon.maps.AtmosphereMapInfoWindow;
import jp.e3e.airmon.maps.AtmosphereOverlayItem;
import jp.e3e.airmon.rest.AirmonRestClient;
import jp.e3e.airmon.rest.res.AtmospheresResponse;
import jp.e3e.airmon.utils.AtomLevel;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;
import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.ResponseEntity;

@EActivity(R.layout.activity_map)
public class MapActivity extends AirmonBaseActivity {

    /**
     * Threshold compared against each station's getDistance result; stations closer than this are
     * averaged together for the readout.
     */
    private static final double MAX_AREA = 100.0;
    @RestService
    AirmonRestClient airmonRestClient;
    @ViewById(R.id.map)
    MapView mapView;
    LocationManager locationManager;
    OverlayManager mOverlayManager;
    AtmospheresResponse mAtmospheresResponse;
    @ViewById(R.id.progressBar10)
    ProgressBar progressBar10;
    @ViewById(R.id.progressBar25)
    ProgressBar progressBar25;
    @ViewById(R.id.resultTextViewPm25)
    TextView textPm25;
    @ViewById(R.id.resultTextViewPm10)
    TextView textPm10;
    @ViewById(R.id.gifCharacter)
    GifMovieView gifCharacter;
    @ViewById(R.id.imageViewLoading1)
    ImageView imageViewLoading1;
    @ViewById(R.id.imageViewLoading2)
    ImageView imageViewLoading2;
    /**
     * Guards the layout listener so the initial center and zoom are applied once; later layout
     * passes would otherwise reset the user's pan and zoom.
     */
    private boolean mIsFirst = true;
    /**
     * Starts as the last known GPS fix, which may be null, and is replaced by every listener
     * update.
     */
    private Location mUserLocation;
    /**
     * Best enabled provider chosen in afterViews, or null when none is enabled; onRestart reuses
     * it to re-register.
     */
    private String mProvider;
    private LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each new fix replaces the stored location and recomputes the readout against the
            // already loaded stations.
            mUserLocation = location;
            displayAverage();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public void finish() {
        // The slide animation must be set right after finish() to replace the default closing
        // transition.
        super.finish();

        overridePendingTransition(
                R.anim.slide_close_enter, R.anim.slide_close_exit
        );
    }

    @Click({R.id.imageBack})
    void onImageBackClicked() {
        finish();
    }

    @AfterViews
    public void afterViews() {

        // add map zoom buttons(+ -)
        mapView.setBuiltInZoomControls(true);
        // change the map
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);

        ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();
        mIsFirst = true;
        // draw map
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mIsFirst) {
                    IMapController mapController = mapView.getController();
                    double centerLat = 35.689487;
                    double centerLng = 139.691706;
                    GeoPoint center = new GeoPoint(centerLat, centerLng);
                    mapController.setZoom(6);
                    mapController.setCenter(center);
                    // 最初の一回だけズームしてから以降はゲッターで取得したズームレベルを使う
                    mIsFirst = false;
                }
            }
        });

        // Asks for medium power use and no bearing, speed or altitude; getBestProvider(criteria,
        // true) then picks only among enabled providers.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's cached fix is read here; if it is null, the readout stays hidden
        // until the first update arrives.
        mUserLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        mProvider = locationManager.getBestProvider(criteria, true);
        // Updates arrive at most every 1000 ms and only after 1000 m of movement. Each one
        // recomputes the readout. With every provider off there are none.
        if (mProvider != null) {
            locationManager.requestLocationUpdates(mProvider,
                    1000,
                    1000,
                    mListener);
        }

        // for constrain zoomMax/Min
        mapView.setMaxZoomLevel(16);
        // Zoom is limited to levels 3 through 16.
        mapView.setMinZoomLevel(3);

        // This overrides the earlier setBuiltInZoomControls(true), so the zoom buttons end up
        // hidden and zooming is by pinch through the multitouch controls.
        mapView.setBuiltInZoomControls(false);

        // for showing userlocation
        mapView.setScrollableAreaLimit(null);
        // Draws the user's position and accuracy circle without following it, so location changes
        // never move the map.
        MyLocationNewOverlay locationOverlay = new MyLocationNewOverlay(this, mapView);
        locationOverlay.disableFollowLocation();
        locationOverlay.enableMyLocation();
        locationOverlay.setDrawAccuracyEnabled(true);
        mOverlayManager = mapView.getOverlayManager();
        mOverlayManager.add(locationOverlay);

        // With a handler set, the generated client passes exceptions here and returns null instead
        // of throwing; getAtmospheres checks for that null. This handler takes no action.
        airmonRestClient.setRestErrorHandler(new RestErrorHandler() {
            @Override
            public void onRestClientExceptionThrown(NestedRuntimeException e) {

            }
        });
        // Annotated @Background, so this returns at once and the network call runs off the UI
        // thread.
        getAtmospheres();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops location callbacks once the screen is no longer visible; onRestart resumes them.
        locationManager.removeUpdates(mListener);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mProvider != null) {
            locationManager.requestLocationUpdates(mProvider, 1000, 1000, mListener);
        }
    }

    @Background
    protected void getAtmospheres() {
        // Runs on a background thread; the result is handed to a @UiThread method because views
        // and overlays may only be touched on the UI thread.
        ResponseEntity<AtmospheresResponse> response = airmonRestClient.getAtmospheres();
        // A null response means the error handler took the exception, and the map is left without
        // pins.
        if (response != null) {
            onLoadAtmosphere(response.getBody());
        }
    }

    @UiThread
    protected void onLoadAtmosphere(AtmospheresResponse atmosphereResponse) {
        if (atmosphereResponse != null) {
            displayAverage();
            List<AtmosphereOverlayItem> items = new ArrayList<>();
            // The three pin drawables are loaded once and shared by every marker of the same
            // level.
            Drawable lowDrawable = getResources().getDrawable(AtomLevel.LOW.pinDrawableId);
            Drawable midDrawable = getResources().getDrawable(AtomLevel.MID.pinDrawableId);
            Drawable highDrawable = getResources().getDrawable(AtomLevel.HIGH.pinDrawableId);
            // One info window instance is shared by all markers, so at most one station balloon
            // uses it at a time.
            AtmosphereMapInfoWindow infoWindow = new AtmosphereMapInfoWindow(mapView);
            for (AtmospheresResponse.Atmospheres atomospher : atmosphereResponse.atomosphers) {
                GeoPoint geoPoint = new GeoPoint(atomospher.lat, atomospher.lng);
                // The pin color is chosen from both readings of the station.
                AtomLevel atmLevel = AtomLevel.valueOf(atomospher.pm2p5, atomospher.pm10);
                AtmosphereOverlayItem item = new AtmosphereOverlayItem(mapView, atomospher);
                item.setPosition(geoPoint);
                // Anchors the pin's bottom-center on the station's coordinates, so the tip points
                // at the spot.
                item.setAnchor(0.5F, 1.0f);
                switch (atmLevel) {
                    case LOW:
                        item.setIcon(lowDrawable);
                        break;
                    case MID:
                        item.setIcon(midDrawable);
                        break;
                    case HIGH:
                        item.setIcon(highDrawable);
                        break;
                    // Any other level leaves the marker with its default icon.
                    default:
                }
                item.setInfoWindow(infoWindow);
                mapView.getOverlays().add(item);
            }
            // Stored last so that displayAverage can use the station list from now on.
            mAtmospheresResponse = atmosphereResponse;
        }
    }

    @UiThread
    void displayAverage() {
        // Returns silently until both the station list and a user location exist. The readout is
        // the mean of all stations closer than MAX_AREA. If there are none, it is the mean of the
        // nearest station or of stations tied for nearest. If no station has a distance, it is
        // zero. Example: stations at distances 50 and 80 with PM2.5 of 20 and 30, and one at 200,
        // give 25. Stations only at 150 and 150 with PM2.5 of 10 and 30 give 20.
        if (mAtmospheresResponse != null && mUserLocation != null) {
            // パターン1：平均を算出
            double pm25 = 0;
            double pm10 = 0;
            int averageCount = 0;
            // パターン2：一番近い観測点の粉塵濃度を検出
            double nearestPm25 = 0;
            double nearestPm10 = 0;
            double nearestDistance = Double.MAX_VALUE;
            int nearestCount = 0;

            Double userLat = mUserLocation.getLatitude();
            Double userLng = mUserLocation.getLongitude();
            // An empty station list produces a zero readout.
            if (mAtmospheresResponse.atomosphers == null || mAtmospheresResponse.atomosphers.size() == 0) {
                displayAverage(0, 0);
            }
            for (AtmospheresResponse.Atmospheres atmosphere : mAtmospheresResponse.atomosphers) {
                Double distance = atmosphere.getDistance(userLat, userLng);
                // Stations without a distance take part in neither the average nor the nearest
                // search.
                if (distance == null) {
                    continue;
                }
                if (distance < MAX_AREA) {
                    averageCount++;
                    pm10 += atmosphere.pm10;
                    pm25 += atmosphere.pm2p5;
                }

                // A strictly closer station restarts the nearest sums, and an exactly equal
                // distance adds to them, so tied stations are averaged.
                if (distance < nearestDistance) {
                    nearestCount = 1;
                    nearestPm10 = atmosphere.pm10;
                    nearestPm25 = atmosphere.pm2p5;
                    nearestDistance = distance;
                } else if (distance == nearestDistance) {
                    nearestCount++;
                    nearestPm10 += atmosphere.pm10;
                    nearestPm25 += atmosphere.pm2p5;
                }
            }
            if (averageCount > 0) {
                displayAverage(pm25 / averageCount, pm10 / averageCount);
            } else if (nearestCount > 0) {
                displayAverage(nearestPm25 / nearestCount, nearestPm10 / nearestCount);
            } else {
                displayAverage(0, 0);
            }
        }
    }

    @UiThread
    void displayAverage(double pm25, double pm10) {
        // Values are truncated, not rounded, so 12.9 shows as 12.
        int pmint25 = (int)pm25;
        int pmint10 = (int)pm10;
        // Bar progress is capped at each bar's maximum, while the text shows the full truncated
        // value.
        progressBar10.setProgress(pmint10 > progressBar10.getMax() ? progressBar10.getMax() : pmint10);
        progressBar25.setProgress(pmint25 > progressBar25.getMax() ? progressBar25.getMax() : pmint25);
        // The first readout replaces the loading images, and they are never shown again.
        imageViewLoading1.setVisibility(View.GONE);
        imageViewLoading2.setVisibility(View.GONE);
        textPm10.setText(String.valueOf(pmint10));
        textPm25.setText(String.valueOf(pmint25));
        // The character animation uses the level of the untruncated values.
        AtomLevel level = AtomLevel.valueOf(pm25, pm10);
        gifCharacter.setMovieResource(level.characterResourceId);
    }
}
