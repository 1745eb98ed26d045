/*
 * Connects the BLE service to the device named by deviceUdid. afterViews stores the id and, if
 * Bluetooth is on, binds BluetoothLeService. Once bound, the service either starts a connection or
 * the screen finishes at once because the device is already connected. Binding also posts a
 * 10-second timeout that closes the screen with a toast unless a non-null reply on the request
 * characteristic arrives first. Handler methods respond to the Bluetooth-enable and QR-capture
 * results and to service events delivered as intents.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.e3e.airmon.bluetooth.BluetoothLeService;
import jp.e3e.airmon.bluetooth.GattInfo;
import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.PreferenceUtils;

@SuppressLint("Registered")
public class ConnectActivity extends AirmonBaseActivity {

    private static final int REQUEST_CAPTURE_QRCODE = 3001;
    private static final int REQUEST_ENABLE_BLUETOOTH = 3002;
    private static final int RESULT_GATT_FAILURE = 3500;

    /**
     * May be null, in which case afterViews saves nothing and the QR capture result can supply the
     * id later.
     */
    String deviceUdid;

    /**
     * Class name of the launching screen. When it matches ConnectManualActivity, the QR-reading
     * hint is hidden.
     */
    String calledActivity;

    TextView readingTheQrCode;

    private final Handler mHandler = new Handler();
    /**
     * Fires 10 s after startBleService. The success paths and a refused Bluetooth request remove
     * it before finishing, so it only runs when no reply came in time.
     */
    private final Runnable rTimeOut = () -> {
        Toast.makeText(this, R.string.AN_rzl_id_w5n_text, Toast.LENGTH_SHORT).show();
        finish();
    };

    private ProgressDialog mWaitDialog;
    /**
     * True from bindService until onStop unbinds. It stops unbindService from being called on a
     * connection that was never bound, which Android rejects with an exception, and it prevents a
     * second unbind.
     */
    private boolean isStartedBleService = false;
    private BluetoothLeService mBluetoothLeService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because BluetoothLeService returns its LocalBinder, so the service
            // runs in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialization fails, the tutorial opens with the Bluetooth request code, and the
            // pending timeout is left running.
            if (!mBluetoothLeService.initialize()) {
                Logger.i("Unable to initialize Bluetooth at ConnectActivity");
                // 初期化に失敗した場合はチュートリアル画面を表示する
                TutorialActivity_.intent(getApplicationContext())
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .deviceUdid(deviceUdid)
                    .startForResult(REQUEST_ENABLE_BLUETOOTH);
            } else {
                // checkBLEReady returning true means this device id is already connected, so no
                // new connection is needed.
                if (!mBluetoothLeService.checkBLEReady(deviceUdid)) {
                    Logger.i("Connect to the BLE device.");
                    mBluetoothLeService.connect(deviceUdid);
                } else {
                    // 既にBleが接続済みの場合は、ここで終了する
                    mHandler.removeCallbacks(rTimeOut);
                    finish();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
            Logger.i("Disconnect from mBluetoothLeService.");
        }
    };

    /**
     * Returns true only when an adapter exists and is switched on. When it is off, this method
     * starts the system enable request and returns false, so callers wait for that result before
     * binding the service.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter;
        if ((bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null) {
            Logger.i("Bluetoothがサポートされていません。");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) { // Bluetoothがoffの時
            Intent btOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btOnIntent, REQUEST_ENABLE_BLUETOOTH);
            return false;
        }
        return true;
    }

    private void setTimeout() {
        mHandler.postDelayed(rTimeOut, 10000);
    }

    /**
     * Stores the spinner in mWaitDialog, where later GATT events change its text and then dismiss
     * it.
     */
    private void showWaitDialog(String message) {
        mWaitDialog = new ProgressDialog(this);
        mWaitDialog.setMessage(message);
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitDialog.show();
    }

    /**
     * The timeout is posted before binding, so a service that never connects still ends the screen
     * after 10 s.
     */
    private void startBleService() {
        setTimeout();
        isStartedBleService = true;
        bindService(new Intent(this, BluetoothLeService.class),
            mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Order matters: the id is saved to preferences before the Bluetooth check, so it is kept even
     * when the enable prompt interrupts this flow.
     */
    void afterViews() {
        if (ConnectManualActivity.class.getName().equals(calledActivity)){
            readingTheQrCode.setVisibility(View.GONE);
        }

        if (deviceUdid != null) {
            PreferenceUtils.saveString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID, deviceUdid);
        }
        if (isBluetoothEnabled()) {
            startBleService();
        }
    }

    /**
     * Only a reply on the request characteristic with non-null data ends the connection. Data on
     * other characteristics, and null data, leave the timeout running.
     */
    protected void onActionDataAvailable(Intent intent) {
        Logger.i("ConnectActivity:airmon service receiver:onActionDataAvailable");
        final String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_CHARACTERISTIC_UUID);
        if (GattInfo.UUID_CHARACTERISTICS_REQUEST.toString().equals(uuid)) {
            // NULLデータを受け取った場合は何もしない
            final String dataAll = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
            if (dataAll == null) {
                return;
            }
            // タイムアウトを解除して、接続終了とする
            mHandler.removeCallbacks(rTimeOut);
            finish();
        }
    }

    protected void onActionGattConnected(Intent intent) {
        Logger.i("ConnectActivity:airmon service receiver:onActionGattConnected");
        // The dialog is null unless showWaitDialog ran and GATT discovery has not dismissed it
        // yet.
        if (mWaitDialog != null) {
            mWaitDialog.setMessage(getResources().getString(R.string.AN_status_connecting));
        }
    }

    /**
     * RESULT_OK means the user turned Bluetooth on, so binding starts along with a fresh timeout.
     * Any other code cancels the screen.
     */
    public void onBluetoothResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            // BTをONにしてもらえた場合
            Logger.i("BluetoothをONにしてもらえました。");
            startBleService();
        } else {
            // BTをONにしてもらえなかった場合
            Logger.i("BluetoothがONにしてもらえませんでした。");
            Toast.makeText(this, R.string.AN_error_disconnect, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            mHandler.removeCallbacks(rTimeOut);
            finish();
        }
    }

    protected void onBondStateChanged(Intent intent) {
        Logger.i("ConnectActivity:airmon service receiver:onBondStateChanged");
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Only a change to BOND_BONDED is passed on, and only while the service is bound, since
        // mBluetoothLeService is null before binding and after a disconnect.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.bondStateChangeNotify();
        }
    }

    /**
     * The id is re-read from preferences instead of the result intent. A non-OK result or a
     * missing saved id does nothing, so no service is bound and no timeout is set.
     */
    public void onCaptureResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            // 保存されたデバイスIDを読み込む
            deviceUdid = PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID);
            Logger.i("deviceUdid = " + deviceUdid);
            if (deviceUdid != null) {
                if (isBluetoothEnabled()) {
                    startBleService();
                }
            }
        }
    }

    protected void onGattServicesDiscovered(Intent intent) {
        Logger.i("ConnectActivity:airmon service receiver:onGattServicesDiscovered");
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            // Cleared after dismissing so that a later onActionGattConnected skips the closed
            // dialog.
            mWaitDialog = null;
        }
    }

    @Override
    protected void onStop() {
        // Unbinding happens in onStop, so leaving the screen releases the service even before the
        // connection ends.
        if (isStartedBleService) {
            unbindService(mServiceConnection);
            isStartedBleService = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Left before the connection ended: the timeout must not fire for a closed screen.
        mHandler.removeCallbacks(rTimeOut);
        super.onDestroy();
    }
}
