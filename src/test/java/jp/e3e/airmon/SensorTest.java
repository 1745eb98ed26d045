/*
 * Robolectric tests that run the connect, result and firmware-update screens against a
 * StandInSensor, which each test pairs and configures before it starts a screen. Every screen is
 * started through start(), which records its controller in started so that closeScreens() tears it
 * down after the test. idle() drains the main looper after each click or lifecycle step. Timeouts
 * only fire when a test moves the clock forward with idleFor. The class-level system property lets
 * bindService run the app's own service. Results are read back from views, toasts, the DAO,
 * preferences and the sensor's counters.
 */
package jp.e3e.airmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.ui.ResultScreenTest;
import jp.e3e.airmon.utils.PreferenceUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.sensor.StandInSensor;

/** Connect, measure and firmware update with the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    /**
     * Udid the sensor is paired under in each test; connect() passes it as the deviceUdid extra
     * and the tests expect it back in the preference of the same name.
     */
    private static final String ID = "airmon0042";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order; connectGivesUp... reads index 0 as its first screen, so it
     * relies on this order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** bindService creates and binds the app's own service, as Android does. */
    @BeforeClass
    public static void bindRealServices() {
        // Set once for the whole class so that every test's service binding goes through the app's
        // real service; done() clears it so other test classes keep Robolectric's default.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void done() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : started) {
            // Lifecycle steps must run in this order for a resumed controller; a test that has
            // already closed its screens clears the list so nothing is destroyed twice.
            c.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs only tasks that are due now; delayed tasks such as the 10 s connect timeout stay
        // queued until a test calls idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume; the controller is recorded before idling so it is
        // torn down even if a later assertion fails.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    private ConnectActivity_ connect() {
        return start(ConnectActivity_.class, new Intent(app, ConnectActivity_.class).putExtra("deviceUdid", ID));
    }

    @Test
    public void connectStoresIdAndEndsOnFirstReply() {
        StandInSensor sensor = StandInSensor.pair(ID);
        // The first reply from the sensor finishes the screen during setup and idle, without any
        // clock advance.
        assertTrue(connect().isFinishing());
        assertEquals(1, sensor.connections());
        assertEquals(ID, PreferenceUtils.loadString(app, "deviceUdid"));
    }

    @Test
    public void connectGivesUpAfterTenSecondsOrWhenBluetoothRefused() {
        // silent() keeps the sensor from replying, so only the timeout can end the screen.
        StandInSensor.pair(ID).silent();
        ConnectActivity_ a = connect();
        assertFalse(a.isFinishing());
        // left and opened again twice: the service is unbound once, as Android refuses a second unbind
        for (int i = 0; i < 2; i++) {
            // Index 0 is the controller of the connect() screen above; each pass sends it through
            // a full background and foreground cycle.
            started.get(0).pause().stop().restart().start().resume();
        }
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Moving the clock 10 s fires the connect timeout; a shorter advance would leave the
        // screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.AN_rzl_id_w5n_text), ShadowToast.getTextOfLatestToast());

        // With the adapter off, the screen asks to enable Bluetooth before it connects, which the
        // next intent checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        a = connect();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Declining the request must finish the screen and show the disconnect message.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.AN_error_disconnect), ShadowToast.getTextOfLatestToast());
    }

    /** The result screen with no readings stored yet. */
    private ResultActivity_ resultScreen(String udid) throws Exception {
        // Order matters: the stored data, the udid preference, the network state and the
        // permissions must be in place before the screen is created, and the location is sent only
        // after it is up.
        ResultScreenTest.store();
        PreferenceUtils.saveString(app, "deviceUdid", udid);
        TestSupport.noNetwork();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ResultActivity_ a = start(ResultActivity_.class, null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // Delivers the simulated fix, so a later measurement stores latitude 35.5 and longitude
        // 139.25.
        idle();
        return a;
    }

    @Test
    public void measureStoresReadingAsNewestPageWithBattery() throws Exception {
        // The first tap stores 99/99/200/500. The sensor is then changed to 12/30/-25/456 before
        // the second tap, so the rows differ and index 1 must be the second reading.
        StandInSensor sensor = StandInSensor.pair(ID).battery(55).reading(99, 99, 200, 500);
        ResultActivity_ a = resultScreen(ID);
        a.findViewById(R.id.buttonKeisoku).performClick();
        idle();
        sensor.reading(12, 30, -25, 456);
        a.findViewById(R.id.buttonKeisoku).performClick();
        idle();

        // Expected placeMode 1 and the position of the fix simulated in resultScreen show that
        // each new reading takes the current location.
        Atmospheric m = a.mAtmosphericDao.queryForAll().get(1);
        assertEquals("12 30 -25 456 1 35.5 139.25", m.pm25 + " " + m.pm10 + " " + m.temp + " " + m.wet
                + " " + m.placeMode + " " + m.lat + " " + m.lng);
        // Two readings are stored, and the pager shows the newest as page 1 of 2.
        assertEquals("1/2", text(a, R.id.resultPagerText));
        ViewPager pager = a.findViewById(R.id.resultViewpager);
        // instantiateItem returns the fragment already held for the current page, so its view
        // holds the shown PM2.5.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals("12", ((TextView) page.getView().findViewById(R.id.resultTextViewPm25)).getText().toString());
        assertEquals("55%", text(a, R.id.textViewBattery));
    }

    @Test
    public void measureRefusesSkippedPairingAndReportsDisconnect() throws Exception {
        StandInSensor sensor = StandInSensor.pair(ID);
        // With the skipped-pairing value as udid, the tap is refused before any connection, so the
        // connection count stays 0.
        ResultActivity_ a = resultScreen(PreferenceUtils.DEVICE_SKIPPED);
        a.findViewById(R.id.buttonKeisoku).performClick();
        idle();
        assertEquals(app.getString(R.string.AN_alertt_nomeasure), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sensor.connections());

        // A second ResultActivity in the same test; the first stays in started and is closed after
        // the test.
        a = resultScreen(ID);
        a.findViewById(R.id.buttonKeisoku).performClick();
        idle();
        // The 15 s countdown has started (showing the wait dialog may pass a few fake milliseconds).
        assertTrue(text(a, R.id.textViewSecCount).matches("1[45]"));
        // Losing the link mid-countdown must report a disconnect and enable the button again for
        // another try.
        sensor.disconnect();
        idle();
        assertEquals(app.getString(R.string.AN_error_disconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.buttonKeisoku).isEnabled());
    }

    @Test
    public void measureEndsWhenReadRequestIsRefused() throws Exception {
        // The first tap must succeed, so that only the refused write in the second tap explains
        // the failure.
        StandInSensor sensor = StandInSensor.pair(ID).reading(12, 30, 200, 500);
        ResultActivity_ a = resultScreen(ID);
        a.findViewById(R.id.buttonKeisoku).performClick();
        idle();
        sensor.refuseWrites();
        a.findViewById(R.id.buttonKeisoku).performClick();
        idle();
        assertEquals(app.getString(R.string.failed_read_sensor_data), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.buttonKeisoku).isEnabled());
        // no measurement is running, so losing the link later reports nothing
        sensor.disconnect();
        idle();
        // The toast is still the read failure, so the later disconnect produced no message.
        assertEquals(app.getString(R.string.failed_read_sensor_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void measureFindsUnpairedSensorByScanAndScanTimeoutIsCancelled() throws Exception {
        StandInSensor.pair(ID).reading(12, 30, 200, 500);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No bonded devices, so the tap has to find the sensor by an LE scan.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        ResultActivity_ a = resultScreen(ID);
        a.findViewById(R.id.buttonKeisoku).performClick();
        idle();
        // Hands the captured single scan callback the sensor's address with RSSI -60, as if the
        // scan had found it.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(StandInSensor.ADDRESS), -60, new byte[0]);
        idle();
        // One stored row shows that the scanned device was connected and measured.
        assertEquals(1, a.mAtmosphericDao.countOf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 s more, no scan-failed toast appears, so finding the device cancelled the scan
        // timeout.
        assertNotEquals(app.getString(R.string.AN_status_scanfailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void measureWithoutFixWaitsForOneWhileTheSensorAnswers() throws Exception {
        StandInSensor.pair(ID).reading(12, 30, 200, 500);
        ResultScreenTest.store();
        PreferenceUtils.saveString(app, "deviceUdid", ID);
        TestSupport.noNetwork();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ResultActivity_ a = start(ResultActivity_.class, null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        // the fix comes a second after the tap, while the app waits for it
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // If interrupted, no fix is sent and the assertion below fails.
                return;
            }
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        }).start();
        a.findViewById(R.id.buttonKeisoku).performClick();
        idle();
        // Row 0 holds the latitude of the late fix, so the measurement waited for it instead of
        // storing no position.
        assertEquals(35.5, a.mAtmosphericDao.queryForAll().get(0).lat, 0);
    }

    @Test
    public void parseSensorDataReadsLowByteFirstSignedAndUnsetClock() {
        // The expected values cover byte order, a negative temperature, a large unsigned PM10, the
        // clock fields, and that the third argument becomes placeMode.
        Atmospheric m = Atmospheric.parseSensorData("01 02 1A 0C 11 09 25 26 38 FF C8 01 0C 00 1E 80 ", null, 2);
        assertEquals("-200 456 12 32798 2", m.temp + " " + m.wet + " " + m.pm25 + " " + m.pm10 + " " + m.placeMode);
        // %< reuses the previous argument, so both date and time come from the same timestamp.
        assertEquals("2026-12-17 09:37:38", String.format("%tF %<tT", m.timestamp));
        long before = System.currentTimeMillis();
        // When the clock fields can't be read, the timestamp is the current time; the 1 s margin
        // allows for clock granularity between the two reads.
        m = Atmospheric.parseSensorData("01 02 FF FF FF XX XX XX 00 00 00 00 00 00 00 00", null, 1);
        assertTrue(m.timestamp.getTime() >= before - 1000);
        // Input too short for every field raises ArrayIndexOutOfBoundsException from the parser.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Atmospheric.parseSensorData("01 02 1A 0C 11", null, 1));
    }

    @Test
    public void firmwareUpdateSendsBinaryToOlderSensorAndReconnects() throws Exception {
        PreferenceUtils.saveString(app, "deviceUdid", ID);
        // versions takes the hardware version and then the current firmware; with firmware 5
        // already, which is the newest shown, the update button stays disabled.
        StandInSensor.pair(ID).versions(1, 5);
        assertFalse(start(FirmwareUpdateActivity_.class, null).findViewById(R.id.buttonFirmwareUpdate).isEnabled());
        // Closes the first screen early and clears the list, so the next screen is the only one in
        // started.
        closeScreens();
        started.clear();

        StandInSensor sensor = StandInSensor.pair(ID).versions(1, 4);
        FirmwareUpdateActivity_ a = start(FirmwareUpdateActivity_.class, null);
        assertEquals("4 5 1", text(a, R.id.textViewFirmVerCurrent) + " " + text(a, R.id.textViewFirmVerNewest)
                + " " + text(a, R.id.textViewHardVer));
        assertTrue(a.findViewById(R.id.buttonFirmwareUpdate).isEnabled());
        sensor.timerStopNext();
        a.findViewById(R.id.buttonFirmwareUpdate).performClick();
        // the reboot notice gives way to the wait for the new connection
        while (sensor.connections() < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(ProgressDialogFragment.getInstance().getDialog().isShowing());
        assertEquals(app.getString(R.string.AN_status_scanning),
                ((TextView) ProgressDialogFragment.getInstance().getDialog().findViewById(R.id.status)).getText().toString());
        idle();
        byte[] binary = firmwareBinary();
        // The sensor must have received exactly the bytes of the bundled asset.
        assertArrayEquals(binary, sensor.firmware());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        // The progress dialog ends at the full byte count.
        assertEquals(binary.length, progress.getProgress());
        assertEquals(app.getString(R.string.AN_firmware_reconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(2, sensor.connections());
        // After the reconnect, the screen reads the new firmware version from the sensor.
        assertEquals("5", text(a, R.id.textViewFirmVerCurrent));
    }

    @Test
    public void firmwareLinkLostAfterTransferReportsDisconnect() throws Exception {
        PreferenceUtils.saveString(app, "deviceUdid", ID);
        StandInSensor sensor = StandInSensor.pair(ID).versions(1, 4);
        FirmwareUpdateActivity_ a = start(FirmwareUpdateActivity_.class, null);
        sensor.timerStopNext();
        a.findViewById(R.id.buttonFirmwareUpdate).performClick();
        int length = firmwareBinary().length;
        // Steps until the whole binary has arrived, then drops the link before the reconnect
        // completes.
        while (sensor.firmware().length < length) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        sensor.disconnect();
        idle();
        assertEquals(app.getString(R.string.AN_error_disconnect), ShadowToast.getTextOfLatestToast());
    }

    private byte[] firmwareBinary() throws Exception {
        // Asset path from which the expected bytes are read; the sensor's received firmware is
        // compared to it.
        try (InputStream in = app.getAssets().open("farmware/airmon_firmware_v5.bin")) {
            return in.readAllBytes();
        }
    }
}
