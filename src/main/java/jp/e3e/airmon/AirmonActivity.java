package jp.e3e.airmon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import jp.e3e.airmon.bluetooth.BluetoothLeService;
import jp.e3e.airmon.utils.Logger;
import jp.e3e.airmon.utils.PreferenceUtils;

/**
 * Base of the screens that talk to the sensor. It binds BluetoothLeService as ConnectActivity
 * does, connects to the paired device, shows the wait dialog while connecting, and turns the
 * service's broadcasts, which the `_` subclasses receive, into the subclass hooks.
 */
public abstract class AirmonActivity extends AirmonBaseActivity {

    protected BluetoothLeService mBluetoothLeService;
    protected String mDeviceUdid;

    private boolean mConnectOnBind = false;
    private boolean mBound = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Logger.i("Unable to initialize Bluetooth at AirmonActivity");
                linkLost();
            } else if (mConnectOnBind && !mBluetoothLeService.checkBLEReady(mDeviceUdid)) {
                mBluetoothLeService.connect(mDeviceUdid);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    /** Enables or disables the screen's sensor action. */
    protected abstract void updateActionEnabled(boolean isEnabled);

    /** The link to the sensor was lost. */
    protected abstract void actionCancel();

    /** The sensor was not found in time. */
    protected abstract void actionTimeout();

    /** A reply of the sensor arrived. */
    protected abstract void onActionDataAvailable(Intent intent);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceUdid = PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_DEVICE_UDID);
    }

    @Override
    protected void onDestroy() {
        hideWaitDialog();
        actionServiceShutdown(null);
        super.onDestroy();
    }

    /**
     * Binds the service; with connect set, also connects to the paired sensor once bound.
     */
    protected void connectToService(boolean connect) {
        mConnectOnBind = connect;
        if (connect) {
            showWaitDialog(getString(R.string.AN_status_scanning));
        }
        mBound = bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    protected void showWaitDialog(String message) {
        ProgressDialogFragment.newInstance(getString(R.string.app_name), message)
                .showProgressDialog(getSupportFragmentManager());
    }

    protected void hideWaitDialog() {
        ProgressDialogFragment dialog = ProgressDialogFragment.getInstance();
        if (dialog != null) {
            dialog.dismissProgressDialog();
        }
    }

    protected void onActionGattConnected(Intent intent) {
        Logger.i("AirmonActivity:onActionGattConnected");
    }

    /** As in ConnectActivity, the wait dialog closes once the sensor's services are found. */
    protected void onGattServicesDiscovered(Intent intent) {
        Logger.i("AirmonActivity:onGattServicesDiscovered");
        hideWaitDialog();
    }

    protected void onActionGattDisconnected(Intent intent) {
        Logger.i("AirmonActivity:onActionGattDisconnected");
        linkLost();
    }

    protected void onBondStateChanged(Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED && mBluetoothLeService != null) {
            mBluetoothLeService.bondStateChangeNotify();
        }
    }

    /** Bluetooth was turned off: the link is gone. */
    protected void actionConnectionStateChanged(Intent intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
            linkLost();
        }
    }

    /** The link ended: closes the wait dialog, tells the screen and enables its action again. */
    private void linkLost() {
        hideWaitDialog();
        actionCancel();
        updateActionEnabled(true);
    }

    protected void actionScanTimeout(Intent intent) {
        Logger.i("AirmonActivity:actionScanTimeout");
        hideWaitDialog();
        actionTimeout();
        updateActionEnabled(true);
        showErrorMessage(R.string.AN_status_scanfailed);
    }

    /** The service stopped, or is let go: unbind it so the next action binds it again. */
    protected void actionServiceShutdown(Intent intent) {
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
        }
        mBluetoothLeService = null;
    }
}
