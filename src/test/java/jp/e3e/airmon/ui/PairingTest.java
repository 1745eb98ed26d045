/*
 * Covers each way a device id ends up stored under "deviceUdid": a QR scan from the tutorial, the
 * skip dialog, an id passed in the launching intent, and an id typed on the manual screen. The
 * scan helper presses the QR button, checks that the scanner was started with IntentIntegrator's
 * request code, then feeds back a reply carrying the scanned text as if the scanner had returned
 * it. Each test then inspects toasts, stored preferences and the next started activity.
 */
package jp.e3e.airmon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.e3e.airmon.ConnectActivity_;
import jp.e3e.airmon.ConnectManualActivity_;
import jp.e3e.airmon.QRCodeReaderActivity;
import jp.e3e.airmon.R;
import jp.e3e.airmon.ResultActivity_;
import jp.e3e.airmon.TutorialActivity_;
import jp.e3e.airmon.utils.PreferenceUtils;

/** Pairing by QR scan, skip, passed id, and by a typed id. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static void scan(TutorialActivity_ tutorial, String contents) {
        // Camera permission is granted before the click, so the scanner start is expected at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tutorial.findViewById(R.id.buttonConnectQR).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(QRCodeReaderActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        Intent reply = new Intent().putExtra(Intents.Scan.RESULT, contents)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        // Delivers the reply to the tutorial's result handling as a RESULT_OK from the scanner.
        shadowOf(tutorial).receiveResult(scan.intent, Activity.RESULT_OK, reply);
    }

    @Test
    public void newUserPairsByQrScan() throws Exception {
        // With no rows passed, the readings table is left empty.
        ResultScreenTest.store();
        ResultActivity_ result = Robolectric.buildActivity(ResultActivity_.class).setup().get();
        // No device id is saved in this test, so opening the result screen starts the tutorial for
        // a result, with request code 10001.
        ShadowActivity.IntentForResult pairing = shadowOf(result).getNextStartedActivityForResult();
        assertEquals(TutorialActivity_.class.getName(), pairing.intent.getComponent().getClassName());
        assertEquals(10001, pairing.requestCode);
        // The tutorial is built from that same intent, as the system would launch it.
        TutorialActivity_ tutorial = Robolectric.buildActivity(TutorialActivity_.class, pairing.intent).setup().get();
        // A code of the form "airmon12AB" is stored whole, and the tutorial finishes.
        scan(tutorial, "airmon12AB");
        assertEquals("airmon12AB", PreferenceUtils.loadString(app, "deviceUdid"));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void otherCodeSkipAndPassedId() {
        TutorialActivity_ tutorial = Robolectric.buildActivity(TutorialActivity_.class).setup().get();
        // Text not of the airmon form shows the unreadable-code toast and stores nothing.
        scan(tutorial, "http://example.com");
        assertEquals(app.getString(R.string.ERROR_CANT_READ_QR_CODE), ShadowToast.getTextOfLatestToast());
        assertEquals(null, PreferenceUtils.loadString(app, "deviceUdid"));

        // Skipping asks for confirmation. The positive button stores the skip marker and finishes
        // the tutorial.
        tutorial.findViewById(R.id.buttonConnectSkip).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("UDID_DEVICE_SKIPPED", PreferenceUtils.loadString(app, "deviceUdid"));
        assertTrue(tutorial.isFinishing());

        // When the launching intent already carries a deviceUdid, the tutorial forwards it
        // straight to the connect screen.
        Intent passed = new Intent(app, TutorialActivity_.class).putExtra("deviceUdid", "airmon77");
        tutorial = Robolectric.buildActivity(TutorialActivity_.class, passed).setup().get();
        Intent connect = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(ConnectActivity_.class.getName(), connect.getComponent().getClassName());
        assertEquals("airmon77", connect.getStringExtra("deviceUdid"));
    }

    @Test
    public void manualIdReconnects() {
        PreferenceUtils.saveString(app, "deviceUdid", "airmonABC123");
        ConnectManualActivity_ manual = Robolectric.buildActivity(ConnectManualActivity_.class).setup().get();
        EditText id = manual.findViewById(R.id.txtQrCode);
        // The field shows the stored id without its "airmon" prefix: "airmonABC123" appears as
        // "ABC123".
        assertEquals("ABC123", id.getText().toString());

        id.setText("");
        manual.findViewById(R.id.buttonReconnect).performClick();
        // An empty entry gets the same error toast as an unreadable QR code and starts nothing.
        assertEquals(app.getString(R.string.ERROR_CANT_READ_QR_CODE), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(manual).getNextStartedActivity());

        id.setText("XYZ9");
        manual.findViewById(R.id.buttonReconnect).performClick();
        // The prefix is added back, so "XYZ9" is both stored and passed on as "airmonXYZ9".
        assertEquals("airmonXYZ9", PreferenceUtils.loadString(app, "deviceUdid"));
        Intent connect = shadowOf(manual).getNextStartedActivity();
        assertEquals(ConnectActivity_.class.getName(), connect.getComponent().getClassName());
        assertEquals("airmonXYZ9", connect.getStringExtra("deviceUdid"));
    }
}
