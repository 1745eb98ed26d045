/*
 * Lets the user type the part of a device id that follows the "airmon" prefix, saves the full id
 * and starts ConnectActivity for a result. When that result arrives, it is returned to this
 * screen's caller and the screen closes. onAfterView fills the field from the saved id.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.PreferenceUtils;

@SuppressLint("Registered")
public class ConnectManualActivity extends AirmonBaseActivity {

    private final static int REQUEST_CONNECT = 2000;

    TextView mTxtQrCode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the connect request is forwarded. Results for other request codes
        // leave the screen open.
        if (requestCode == REQUEST_CONNECT) {
            setResult(resultCode);
            finish();
        }
    }

    void onAfterView() {
        final String deviceUdid = PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID);
        // The skipped-device marker clears the field rather than showing part of the marker.
        if (PreferenceUtils.DEVICE_SKIPPED.equals(deviceUdid)) {
            mTxtQrCode.setText("");
        } else if (deviceUdid != null && deviceUdid.length() > 6) {
            mTxtQrCode.setText(deviceUdid.substring(6));
        }
    }

    void onClickReconnect(){
        // Built before the emptiness check but used only when the field has text. An empty field
        // shows the QR error instead of saving an id that is just the prefix.
        String deviceUdid = "airmon" + mTxtQrCode.getText();
        if (mTxtQrCode.getText() != null && mTxtQrCode.getText().length() > 0) {
            Logger.d("deviceUdid = " + deviceUdid);
            PreferenceUtils.saveString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID, deviceUdid);
            ConnectActivity_.intent(this)
                .deviceUdid(deviceUdid)
                .calledActivity(ConnectManualActivity.class.getName())
                .startForResult(REQUEST_CONNECT);
        } else {
            Toast.makeText(
                this, R.string.ERROR_CANT_READ_QR_CODE, Toast.LENGTH_SHORT
            ).show();
        }
    }
}
