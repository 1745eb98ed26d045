/*
 * Prepares ConnectActivity before its hooks run and routes system events to them. onCreate reads
 * the deviceUdid and calledActivity extras and registers a broadcast receiver for three service
 * actions and the bond-state change. It then sets the layout, which binds readingTheQrCode and
 * calls afterViews. The receiver stays registered from onCreate until onDestroy and sends each
 * action to its handler by name, while onActivityResult maps request codes 3001 and 3002 to the
 * QR-capture and enable-Bluetooth handlers.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import jp.e3e.airmon.bluetooth.BluetoothLeService;

/**
 * Subclass of ConnectActivity that reads the deviceUdid and calledActivity extras, binds the
 * status text, hands the QR-capture and enable-Bluetooth results to their handlers, and passes the
 * service's broadcasts and the bond-state broadcast on while the activity exists.
 */
@SuppressLint("Registered")
public final class ConnectActivity_ extends ConnectActivity implements HasViews, OnViewChangedListener {
    public static final String DEVICE_UDID_EXTRA = "deviceUdid";
    public static final String CALLED_ACTIVITY_EXTRA = "calledActivity";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter_ = new IntentFilter();
    /**
     * Only the four actions added in init_ reach this receiver; each is matched with equals
     * against its constant, and any other action falls through untouched.
     */
    private final BroadcastReceiver receiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                ConnectActivity_.this.onActionGattConnected(intent);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                ConnectActivity_.this.onGattServicesDiscovered(intent);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                ConnectActivity_.this.onActionDataAvailable(intent);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                ConnectActivity_.this.onBondStateChanged(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same notifier swap as in the other activities: this activity's notifier is current only
        // while init_ registers the listener and the base onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_connect);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Extras are copied only when their key is present; otherwise the fields keep their
            // null defaults.
            if (extras_.containsKey(DEVICE_UDID_EXTRA)) {
                deviceUdid = extras_.getString(DEVICE_UDID_EXTRA);
            }
            if (extras_.containsKey(CALLED_ACTIVITY_EXTRA)) {
                calledActivity = extras_.getString(CALLED_ACTIVITY_EXTRA);
            }
        }
        // The receiver is registered here, before the base onCreate, and removed only in
        // onDestroy, so the handlers can fire while the activity is paused or stopped.
        intentFilter_.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter_.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter_.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter_.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver_, intentFilter_);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy keeps broadcasts from reaching the handlers while
        // the base class tears down.
        unregisterReceiver(receiver_);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        readingTheQrCode = hasViews.internalFindViewById(R.id.readingTheQrCode);
        afterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3001 goes to onCaptureResult and 3002 to onBluetoothResult; any other code reaches
        // only the superclass call above. The activities started for these results must be
        // launched with the same codes.
        switch (requestCode) {
            case 3001:
                onCaptureResult(resultCode);
                break;
            case 3002:
                onBluetoothResult(resultCode);
                break;
        }
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ConnectActivity_.class);
        }

        public IntentBuilder_ deviceUdid(String deviceUdid) {
            return super.extra(DEVICE_UDID_EXTRA, deviceUdid);
        }

        public IntentBuilder_ calledActivity(String calledActivity) {
            return super.extra(CALLED_ACTIVITY_EXTRA, calledActivity);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // From an Activity the request code is honoured; from any other context the intent is
            // started plainly and no result comes back.
            if (context instanceof Activity) {
                androidx.core.app.ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
