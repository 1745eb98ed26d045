/*
 * Adds to FirmwareUpdateActivity the layout, the Bluetooth broadcast wiring and the thread
 * handling. onCreate makes this activity's own view notifier current while init_ and the
 * superclass onCreate run, restores the previous one, and then inflates activity_firmware_update.
 * Every setContentView fires that notifier, so onViewChanged binds three version texts and the
 * update button and then calls afterViews. init_ registers nine receivers, one per broadcast
 * action, each passing its Intent to a superclass handler, and onDestroy unregisters the same
 * nine. UI-facing superclass methods are overridden so their bodies are posted to the main thread,
 * and IntentBuilder_ builds and starts the launch Intent.
 */
package jp.e3e.airmon;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import jp.e3e.airmon.bluetooth.BluetoothLeService;

public final class FirmwareUpdateActivity_
    extends FirmwareUpdateActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this activity. It is made current during onCreate so that
     * registerOnViewChangedListener in init_ attaches this activity to it, and every
     * setContentView override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Each IntentFilter starts empty and gets exactly one action in init_. It pairs with the
     * receiver declared right after it, so filters must be filled before the registerReceiver
     * calls.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Passes GATT-connected broadcasts to the superclass handler. It is registered without a
     * Handler, so Android calls onReceive on the main thread.
     */
    private final BroadcastReceiver onActionGattConnectedReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            onActionGattConnected(intent);
        }

    }
    ;
    private final IntentFilter intentFilter2_ = new IntentFilter();
    /**
     * Gets ACTION_GATT_SERVICES_DISCOVERED through intentFilter2_ and passes the Intent on
     * unchanged.
     */
    private final BroadcastReceiver onGattServicesDiscoveredReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            onGattServicesDiscovered(intent);
        }

    }
    ;
    private final IntentFilter intentFilter3_ = new IntentFilter();
    private final BroadcastReceiver onActionGattDisconnectedReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            onActionGattDisconnected(intent);
        }

    }
    ;
    private final IntentFilter intentFilter4_ = new IntentFilter();
    /**
     * Listens for the system-wide BluetoothDevice.ACTION_BOND_STATE_CHANGED, so it fires for
     * bonding changes of any device, not only the one being updated.
     */
    private final BroadcastReceiver onBondStateChangedReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            onBondStateChanged(intent);
        }

    }
    ;
    private final IntentFilter intentFilter5_ = new IntentFilter();
    /**
     * Its filter holds BluetoothAdapter.ACTION_STATE_CHANGED, so this receiver reports adapter
     * power-state changes rather than GATT connection changes.
     */
    private final BroadcastReceiver actionConnectionStateChangedReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            actionConnectionStateChanged(intent);
        }

    }
    ;
    private final IntentFilter intentFilter6_ = new IntentFilter();
    private final BroadcastReceiver actionScanTimeoutReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            actionScanTimeout(intent);
        }

    }
    ;
    private final IntentFilter intentFilter7_ = new IntentFilter();
    private final BroadcastReceiver actionServiceShutdownReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            actionServiceShutdown(intent);
        }

    }
    ;
    private final IntentFilter intentFilter8_ = new IntentFilter();
    /**
     * Passes ACTION_DATA_AVAILABLE broadcasts from BluetoothLeService to onActionDataAvailable;
     * like the others, it gets the raw Intent with no parsing here.
     */
    private final BroadcastReceiver onActionDataAvailableReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            onActionDataAvailable(intent);
        }

    }
    ;
    private final IntentFilter intentFilter9_ = new IntentFilter();
    private final BroadcastReceiver onActionUpdateProgressReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            onActionUpdateProgress(intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns whichever notifier was current. It is restored after
        // super.onCreate so views or beans created later do not register with this activity's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so mPowerManager and all receivers already exist when
        // the superclass onCreate body runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The view is inflated only after the notifier swap is undone. The setContentView override
        // then fires onViewChanged, which ends in afterViews.
        setContentView(R.layout.activity_firmware_update);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mPowerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        intentFilter1_.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter2_.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter3_.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter4_.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter5_.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter6_.addAction(BluetoothLeService.ACTION_SCAN_TIMEOUT);
        intentFilter7_.addAction(BluetoothLeService.ACTION_SERVICE_SHUTDOWN);
        intentFilter8_.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter9_.addAction(BluetoothLeService.ACTION_UPDATE_PROGRESS);
        // Receivers stay registered from onCreate until onDestroy, not only while resumed, so
        // broadcasts that arrive while the activity is in the background still reach the handlers.
        this.registerReceiver(onActionGattConnectedReceiver_, intentFilter1_);
        this.registerReceiver(onGattServicesDiscoveredReceiver_, intentFilter2_);
        this.registerReceiver(onActionGattDisconnectedReceiver_, intentFilter3_);
        this.registerReceiver(onBondStateChangedReceiver_, intentFilter4_);
        this.registerReceiver(actionConnectionStateChangedReceiver_, intentFilter5_);
        this.registerReceiver(actionScanTimeoutReceiver_, intentFilter6_);
        this.registerReceiver(actionServiceShutdownReceiver_, intentFilter7_);
        this.registerReceiver(onActionDataAvailableReceiver_, intentFilter8_);
        this.registerReceiver(onActionUpdateProgressReceiver_, intentFilter9_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the superclass has installed the layout, so lookups in onViewChanged
        // find the new views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters exactly the nine receivers added in init_. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so this list must stay
        // in step with the registration list.
        this.unregisterReceiver(onActionGattConnectedReceiver_);
        this.unregisterReceiver(onGattServicesDiscoveredReceiver_);
        this.unregisterReceiver(onActionGattDisconnectedReceiver_);
        this.unregisterReceiver(onBondStateChangedReceiver_);
        this.unregisterReceiver(actionConnectionStateChangedReceiver_);
        this.unregisterReceiver(actionScanTimeoutReceiver_);
        this.unregisterReceiver(actionServiceShutdownReceiver_);
        this.unregisterReceiver(onActionDataAvailableReceiver_);
        this.unregisterReceiver(onActionUpdateProgressReceiver_);
        super.onDestroy();
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if the caller assigns the result to the wrong view type, the
        // ClassCastException appears at that assignment, not here.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the current layout lacks the id. Only the button is
        // null-checked before use here.
        textViewFirmVerCurrent = hasViews.internalFindViewById(R.id.textViewFirmVerCurrent);
        textViewFirmVerNewest = hasViews.internalFindViewById(R.id.textViewFirmVerNewest);
        textViewHardVer = hasViews.internalFindViewById(R.id.textViewHardVer);
        buttonFirmwareUpdate = hasViews.internalFindViewById(R.id.buttonFirmwareUpdate);
        if (buttonFirmwareUpdate!= null) {
            buttonFirmwareUpdate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onButtonFirmwareUpdateClicked();
                }

            }
            );
        }
        // Runs after all four fields are bound and the click listener is set, so afterViews can
        // rely on them.
        afterViews();
    }

    public static FirmwareUpdateActivity_.IntentBuilder_ intent(Context context) {
        return new FirmwareUpdateActivity_.IntentBuilder_(context);
    }

    public static FirmwareUpdateActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new FirmwareUpdateActivity_.IntentBuilder_(fragment);
    }

    public static FirmwareUpdateActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new FirmwareUpdateActivity_.IntentBuilder_(fragment);
    }

    @Override
    protected void actionCancel() {
        // The outer runTask posts to the main thread and the inner one posts again. The superclass
        // actionCancel therefore runs only after two passes through the main queue, even when it
        // is called from the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        FirmwareUpdateActivity_.super.actionCancel();
                    }

                }
                , 0L);
            }

        }
        , 0L);
    }

    @Override
    protected void actionTimeout() {
        // Posted twice to the main thread in the same way as actionCancel, so the timeout handling
        // runs after anything queued before either post.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        FirmwareUpdateActivity_.super.actionTimeout();
                    }

                }
                , 0L);
            }

        }
        , 0L);
    }

    @Override
    protected void finishOnUiThread() {
        // A single post to the main thread, so the superclass finish logic can be requested from
        // any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FirmwareUpdateActivity_.super.finishOnUiThread();
            }

        }
        , 0L);
    }

    @Override
    protected void showErrorMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FirmwareUpdateActivity_.super.showErrorMessage(message);
            }

        }
        , 0L);
    }

    @Override
    protected void showErrorMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FirmwareUpdateActivity_.super.showErrorMessage(message);
            }

        }
        , 0L);
    }

    @Override
    protected void updateActionEnabled(final boolean enable) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        FirmwareUpdateActivity_.super.updateActionEnabled(enable);
                    }

                }
                , 0L);
            }

        }
        , 0L);
    }

    @Override
    void updateVersionText(final Integer firmVerCurrent, final Integer firmVerNewest, final Integer hardVer) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FirmwareUpdateActivity_.super.updateVersionText(firmVerCurrent, firmVerNewest, hardVer);
            }

        }
        , 0L);
    }

    /**
     * Holds at most one fragment reference, and the constructor used decides which one.
     * startForResult checks them in a fixed order.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<FirmwareUpdateActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FirmwareUpdateActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the builder's context, so the Intent targets this
            // activity class from that activity.
            super(fragment.getActivity(), FirmwareUpdateActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), FirmwareUpdateActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts the activity through the most specific caller available, in this order: support
         * fragment, platform fragment, Activity. Each path passes lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the builder's context, which is the fragment's activity when a fragment was
            // given.
            return new PostActivityStarter(context);
        }

    }

}
