/*
 * Pairing screen that obtains a device identifier from a QR scan, or lets the user skip pairing.
 * If deviceUdid is already set when the views are ready, ConnectActivity starts at once and its
 * result code is passed back unchanged. Otherwise the QR button first secures camera permission,
 * retrying after a grant, and launches a QR-only scan. onActivityResult accepts only scanned text
 * starting with "airmon", saves it and finishes. Skipping stores DEVICE_SKIPPED only when no
 * identifier was saved before.
 */
package jp.e3e.airmon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.PreferenceUtils;

@SuppressLint("Registered")
public class TutorialActivity extends AirmonBaseActivity {
    Button buttonConnectQR;

    Button buttonConnectSkip;

    String deviceUdid;

    GifMovieView imageView;

    /**
     * Request code for ConnectActivity; its result code is forwarded through setResult.
     */
    private static final int REQUEST_CONNECT = 2000;


    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_QR_CODE_READ = 39241;

    public void afterViews() {
        if (deviceUdid != null) {
            Logger.d("deviceUdid = " + deviceUdid);
            ConnectActivity_
                    .intent(this)
                    .deviceUdid(deviceUdid)
                    .startForResult(REQUEST_CONNECT);
        }
        imageView.setMovieResource(R.drawable.img_pairing);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CONNECT:
                // Passes ConnectActivity's result code to whoever started this activity, then
                // closes.
                setResult(resultCode);
                finish();
                break;
            case IntentIntegrator.REQUEST_CODE:
                IntentResult result = IntentIntegrator.parseActivityResult(
                        requestCode, resultCode, intent);
                // Only scanned text starting with "airmon" is accepted; a null result, a cancelled
                // scan (null contents) or any other text falls through to the error toast.
                if (result != null) {
                    deviceUdid = result.getContents();
                    if (deviceUdid != null && deviceUdid.startsWith("airmon")) {
                        Logger.d("deviceUdid = " + deviceUdid);
                        PreferenceUtils.saveString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID, deviceUdid);

                        // The break sits inside the if, so a valid scan skips the toast below.
                        setResult(resultCode);
                        finish();
                        break;
                    }
                }
                Toast.makeText(this, R.string.ERROR_CANT_READ_QR_CODE, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    void onButtonConnectQRClicked() {
        // On API 23 and above without the camera permission, the scan is not started; permission
        // is requested instead, 1.5 s later when a rationale toast is shown first, and a grant
        // calls this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                long delay = 0L;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(getApplication(), R.string.request_camera_permission, Toast.LENGTH_SHORT).show();
                    delay = 1500L;
                } else {
                    Toast.makeText(getApplication(), R.string.request_cmera_permission_os, Toast.LENGTH_LONG).show();
                }
                (new Handler()).postDelayed(() -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_QR_CODE_READ), delay);
                return;
            }
        }

        PreferenceUtils.saveBoolean(this, PreferenceUtils.PREF_QR_BEEP, false);
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(true);
        // Limits the scanner to QR codes and uses this app's QRCodeReaderActivity as the capture
        // screen.
        integrator.setDesiredBarcodeFormats(new String[]{"QR_CODE"});
        integrator.setCaptureActivity(QRCodeReaderActivity.class);
        integrator.initiateScan();
    }

    void onButtonConnectSkip() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.AN_alertb_neverdisplay))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.AN_alertt_ok), (d, w) -> {
                    // An identifier saved earlier is kept; DEVICE_SKIPPED is written only when
                    // none exists, and the activity finishes either way.
                    if (PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID) == null) {
                        deviceUdid = PreferenceUtils.DEVICE_SKIPPED;
                        Logger.d("deviceUdid = " + deviceUdid);
                        PreferenceUtils.saveString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID, deviceUdid);
                    }
                    finish();
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only an explicit grant retries the scan; a denial, or an empty result from an
        // interrupted request, does nothing.
        if (requestCode == PERMISSION_QR_CODE_READ) {
            // 許可、拒否される。
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onButtonConnectQRClicked();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
