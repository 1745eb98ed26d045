/*
 * Exercises the result screen: the reading pager, the weather panel fed by the server that
 * TestSupport.server starts, place selection, sharing, and the rank and heat-stroke dialog
 * fragments. store empties the Atmospheric table and writes fixed readings through ORMLite, and
 * open saves a device id before building the activity, so the screen shows the readings. locate
 * enables the network provider, clicks the forecast view, optionally answers a permission request,
 * simulates a position and waits until the weather reply is shown. res reports which drawable
 * resource a view displays, so the assertions compare resource ids.
 */
package jp.e3e.airmon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.GregorianCalendar;

import jp.e3e.airmon.AirmonDatabaseHelper;
import jp.e3e.airmon.MenuListActivity_;
import jp.e3e.airmon.R;
import jp.e3e.airmon.ResultActivity_;
import jp.e3e.airmon.TestSupport;
import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.utils.PreferenceUtils;

/** The result screen, reading page, rank and heat-stroke dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Stores readings {pm25, pm10, temp x10, wet x10, placeMode}, one minute apart, oldest first. */
    public static void store(int[]... rows) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AirmonDatabaseHelper helper = OpenHelperManager.getHelper(app, AirmonDatabaseHelper.class);
        Dao<Atmospheric, Long> dao = helper.getDao(Atmospheric.class);
        // Clearing first makes every call replace all readings, so a call with no rows leaves the
        // table empty.
        TableUtils.clearTable(helper.getConnectionSource(), Atmospheric.class);
        for (int i = 0; i < rows.length; i++) {
            Atmospheric a = new Atmospheric();
            a.pm25 = rows[i][0];
            a.pm10 = rows[i][1];
            a.temp = rows[i][2];
            a.wet = rows[i][3];
            a.placeMode = rows[i][4];
            a.hasData = true;
            a.lat = 35.69;
            a.lng = 139.69;
            // GregorianCalendar months count from 0, so 4 is May. Row i gets minute 8 + i, giving
            // 07:08, 07:09, and so on.
            a.timestamp = new GregorianCalendar(2024, 4, 6, 7, 8 + i).getTime();
            dao.create(a);
        }
        // Balances getHelper, so the helper count the activity uses later is not left raised.
        OpenHelperManager.releaseHelper();
    }

    private ResultActivity_ open(int[]... rows) throws Exception {
        // With a device id saved, the result screen does not start the tutorial for pairing.
        PreferenceUtils.saveString(app, "deviceUdid", "airmon0001");
        store(rows);
        return Robolectric.buildActivity(ResultActivity_.class).setup().get();
    }

    /**
     * Gives the screen a location; the stand-in reports Tokyo: 299 K (25.85 ℃), 65 %, clear. With
     * askFirst the screen asks for location and the user allows only the approximate one.
     */
    private void locate(ResultActivity_ result, boolean askFirst) {
        // Lookups go through the decor view so they reach views inside the pager and the weather
        // panel.
        View screen = result.getWindow().getDecorView();
        if (!askFirst) {
            // With fine location already granted, the click goes straight to locating. Otherwise
            // the screen asks and the branch below answers.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        screen.findViewById(R.id.viewForecast).performClick();
        if (askFirst) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.PermissionsRequest asked = shadowOf(result).getLastRequestedPermission();
            // The answer denies the first requested permission and grants the second, with coarse
            // access granted in the shadow to match, so the screen must proceed on approximate
            // location alone.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            result.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        }
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.69);
        here.setLongitude(139.69);
        shadowOf(lm).simulateLocation(here);
        // The weather reply arrives asynchronously, so this idles until the server's 65 % humidity
        // is shown.
        TestSupport.waitFor(() -> text(screen, R.id.textHumidity).equals("65%"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int res(View v) {
        // An ImageView reports its drawable and any other view its background. getCreatedFromResId
        // then gives the resource that drawable was loaded from.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    /**
     * Returns null if the click shows no fragment under that tag.
     */
    private static DialogFragment dialog(ResultActivity_ result, int button, String tag) {
        result.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) result.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void resultScreenShowsReadingsWeatherAndButtons() throws Exception {
        TestSupport.server();
        PreferenceUtils.saveInt(app, "batteryLast", 50);
        // Pages run newest first: page 1 shows the second row's pm25 of 999 on bg06, and page 2
        // shows the older row of 10 on bg01.
        ResultActivity_ result = open(new int[]{10, 20, 235, 400, 1}, new int[]{999, 30, 250, 500, 2});
        View screen = result.getWindow().getDecorView();
        assertEquals("1/2", text(screen, R.id.resultPagerText));
        assertEquals("999", text(screen, R.id.resultTextViewPm25));
        assertEquals(R.drawable.bg06_result, res(screen.findViewById(R.id.resultLayoutBase)));
        // The battery text comes from the saved "batteryLast" value of 50.
        assertEquals("50%", text(screen, R.id.textViewBattery));
        ((ViewPager) screen.findViewById(R.id.resultViewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2/2", text(screen, R.id.resultPagerText));
        assertEquals(R.drawable.bg01_result, res(screen.findViewById(R.id.resultLayoutBase)));

        locate(result, false);
        // 25.85 ℃ is shown to one decimal, as 25.9℃.
        assertEquals("25.9℃", text(screen, R.id.textTemperature));
        assertEquals(R.drawable.icon_weather01_clearsky, res(screen.findViewById(R.id.imageWeather)));
        assertEquals(R.drawable.heatstroke03, res(screen.findViewById(R.id.imageHeatstroke)));
        screen.findViewById(R.id.textTemperature).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping switches to Fahrenheit: 25.85 × 9 / 5 + 32 = 78.53, shown as 78.5℉.
        assertEquals("78.5℉", text(screen, R.id.textTemperature));

        screen.findViewById(R.id.imageButtonSelectOutdoor).performClick();
        // Choosing outdoor lights the outdoor button and turns the indoor one off.
        assertEquals(R.drawable.place_outdoor_l_on, res(screen.findViewById(R.id.imageButtonSelectOutdoor)));
        assertEquals(R.drawable.place_indoor_l_off, res(screen.findViewById(R.id.imageButtonSelectIndoor)));
        screen.findViewById(R.id.imageButtonSettings).performClick();
        assertEquals(MenuListActivity_.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(dialog(result, R.id.imageRankIcon, "imageRankIcon"));
    }

    @Test
    public void readingPageSharesOncePerDayAndSetsPlace() throws Exception {
        // One reading: temperature 250 shows as 25.0℃, humidity 505 as 50.5 %, placeMode 2 shows
        // the outdoor icon, and pm25 999 brings the alert comment.
        ResultActivity_ result = open(new int[]{999, 30, 250, 505, 2});
        View page = result.findViewById(R.id.resultViewpager);
        assertEquals("999", text(page, R.id.resultTextViewPm25));
        assertEquals("30", text(page, R.id.resultTextViewPm10));
        assertEquals("25.0℃", text(page, R.id.resultTextTemperature));
        assertEquals("50.5%", text(page, R.id.resultTextHumidity));
        // Shows the row's timestamp as year/month/day hour:minute.
        assertEquals("2024/05/06 07:08", text(page, R.id.resultTextTime));
        assertEquals(app.getString(R.string.AN_notice_alert), text(page, R.id.textViewComment));
        assertEquals(R.drawable.place_outdoor, res(page.findViewById(R.id.imageButtonPlace)));

        page.findViewById(R.id.imageButtonShare).performClick();
        Intent share = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shot = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is written as capture.png under the "airmon" external files folder and
        // shared through the FileProvider content URI.
        assertEquals("content://jp.e3e.airmon.fileprovider/airmon/capture.png", shot.toString());
        assertTrue(new File(app.getExternalFilesDir("airmon"), "capture.png").length() > 0);
        page.findViewById(R.id.imageButtonShare).performClick();
        // A second share on the same day adds no point, so shareNum stays at 1.
        assertEquals(1, PreferenceUtils.loadInt(app, "shareNum").intValue());

        page.findViewById(R.id.imageButtonPlace).performClick();
        // Item 0 is indoor. A freshly built screen over the same data also shows indoor, so the
        // choice is stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(R.drawable.place_indoor, res(page.findViewById(R.id.imageButtonPlace)));
        View again = Robolectric.buildActivity(ResultActivity_.class).setup().get().findViewById(R.id.resultViewpager);
        assertEquals(R.drawable.place_indoor, res(again.findViewById(R.id.imageButtonPlace)));
        page.findViewById(R.id.resultTextTemperature).performClick();
        ShadowLooper.idleMainLooper();
        // 25.0 ℃ is 25 × 9 / 5 + 32 = 77.0℉.
        assertEquals("77.0℉", text(page, R.id.resultTextTemperature));
    }

    @Test
    public void rankDialogShowsPointsFromShares() throws Exception {
        // 20 points falls in the Silver range (20 to 49), and the dialog also lists the 50-point
        // step.
        PreferenceUtils.saveInt(app, "shareNum", 20);
        // Opened with no readings, since only the dialog is under test.
        ResultActivity_ result = open();
        Dialog rank = dialog(result, R.id.imageRankIcon, "imageRankIcon").getDialog();
        assertEquals("Silver", text(rank.getWindow().getDecorView(), R.id.rankTitle));
        assertEquals("(20 pt)", text(rank.getWindow().getDecorView(), R.id.rankPoint));
        assertEquals("50 pt", text(rank.getWindow().getDecorView(), R.id.textViewRank50));
        rank.findViewById(R.id.imageClose).performClick();
        ShadowLooper.idleMainLooper();
        // The close button removes the dialog fragment.
        assertNull(result.getSupportFragmentManager().findFragmentByTag("imageRankIcon"));
    }

    @Test
    public void heatDialogShowsWbgtRank() throws Exception {
        TestSupport.server();
        ResultActivity_ result = open();
        // The screen is located with approximate permission only, so the heat rank must also work
        // in that case.
        locate(result, true);
        Dialog heat = dialog(result, R.id.imageHeatstroke, "imageHeatStroke").getDialog();
        // The popup uses the same level 03 as the heat-stroke icon for this weather.
        assertEquals(R.drawable.popup_heatstroke03, res(heat.findViewById(R.id.rankImage)));
        assertEquals(app.getString(R.string.AN_heatstroke_03_title), text(heat.getWindow().getDecorView(), R.id.textHeatstrokeTitle));
        assertEquals(app.getString(R.string.AN_heatstroke_03_description), text(heat.getWindow().getDecorView(), R.id.textHeatStrokeDescription));
        heat.findViewById(R.id.imageClose).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(result.getSupportFragmentManager().findFragmentByTag("imageHeatStroke"));
    }
}
