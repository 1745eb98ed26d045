/*
 * Wraps ResultActivity with its start-up wiring, view binding, broadcast routing and thread
 * hand-offs. During onCreate, init_ registers the activity as its view-change listener, fills the
 * location, database, DAO and REST fields, and registers eight broadcast receivers, each
 * forwarding its intent to one base handler. onDestroy unregisters them and releases the database
 * helper. setContentView, called after the base onCreate, fires the notifier, so onViewChanged
 * binds the view fields, attaches click handlers and runs afterViews. The overridden base methods
 * from acceptAnimation on run the base call on the UI thread through UiThreadExecutor, except
 * getForecast, which runs on BackgroundExecutor.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.UiThreadExecutor;

import java.sql.SQLException;

import jp.e3e.airmon.models.AnimationInformation;
import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.AtomLevel;
import jp.e3e.airmon.models.Forecast;
import jp.e3e.airmon.models.GifFile;
import jp.e3e.airmon.rest.WeatherRestClient_;
import jp.e3e.airmon.utils.OneTimeLocationListener_;

@SuppressLint("Registered")
public final class ResultActivity_ extends ResultActivity implements HasViews, OnViewChangedListener {
    /**
     * Obtained from OpenHelperManager in init_ and released in onDestroy, after which it is set
     * back to null.
     */
    private AirmonDatabaseHelper airmonDatabaseHelper_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Each filter gets exactly one action in init_ and is paired with the receiver declared right
     * after it; each receiver only forwards the intent to the base handler of the same name.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver onActionGattConnectedReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultActivity_.this.onActionGattConnected(intent);
        }
    };
    private final IntentFilter intentFilter2_ = new IntentFilter();
    private final BroadcastReceiver onGattServicesDiscoveredReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultActivity_.this.onGattServicesDiscovered(intent);
        }
    };
    private final IntentFilter intentFilter3_ = new IntentFilter();
    private final BroadcastReceiver onActionGattDisconnectedReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultActivity_.this.onActionGattDisconnected(intent);
        }
    };
    private final IntentFilter intentFilter4_ = new IntentFilter();
    private final BroadcastReceiver onBondStateChangedReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultActivity_.this.onBondStateChanged(intent);
        }
    };
    private final IntentFilter intentFilter5_ = new IntentFilter();
    /**
     * Fed by the adapter STATE_CHANGED broadcast added to intentFilter5_.
     */
    private final BroadcastReceiver actionConnectionStateChangedReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultActivity_.this.actionConnectionStateChanged(intent);
        }
    };
    private final IntentFilter intentFilter6_ = new IntentFilter();
    private final BroadcastReceiver actionScanTimeoutReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultActivity_.this.actionScanTimeout(intent);
        }
    };
    private final IntentFilter intentFilter7_ = new IntentFilter();
    private final BroadcastReceiver actionServiceShutdownReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultActivity_.this.actionServiceShutdown(intent);
        }
    };
    private final IntentFilter intentFilter8_ = new IntentFilter();
    private final BroadcastReceiver onActionDataAvailableReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ResultActivity_.this.onActionDataAvailable(intent);
        }
    };

    /**
     * Three overloads choose where the launch starts from; the fragment forms also let
     * startForResult deliver the result to that fragment.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier makes init_ register the listener on it; the
        // previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Because this comes after the base onCreate, the binding pass and afterViews run only
        // once the base setup has returned.
        setContentView(R.layout.activity_result);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // These fields are assigned before super.onCreate, so the base onCreate can already use
        // them.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = OneTimeLocationListener_.getInstance_(this);
        this.intentFilter1_.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        this.intentFilter2_.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        this.intentFilter3_.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        this.intentFilter4_.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        this.intentFilter5_.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        this.intentFilter6_.addAction("com.example.bluetooth.le.ACTION_SCAN_TIMEOUT");
        this.intentFilter7_.addAction("com.example.bluetooth.le.ACTION_SERVICE_SHUTDOWN");
        this.intentFilter8_.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        // The helper is fetched first because the DAO lookup below comes from it.
        airmonDatabaseHelper_ = com.j256.ormlite.android.apptools.OpenHelperManager.getHelper(this, AirmonDatabaseHelper.class);
        try {
            mAtmosphericDao = airmonDatabaseHelper_.getDao(Atmospheric.class);
        } catch (SQLException e) {
            // On SQLException the error is only logged, mAtmosphericDao is left unassigned by this
            // call, and onCreate carries on.
            Log.e("ResultActivity_", "Could not create DAO mAtmosphericDao", e);
        }
        this.mWeatherRestClient = new WeatherRestClient_(this);
        // Registration lasts from onCreate to onDestroy, so broadcasts arrive even while the
        // activity is not in the foreground; with no handler given, onReceive runs on the main
        // thread.
        registerReceiver(onActionGattConnectedReceiver_, intentFilter1_);
        registerReceiver(onGattServicesDiscoveredReceiver_, intentFilter2_);
        registerReceiver(onActionGattDisconnectedReceiver_, intentFilter3_);
        registerReceiver(onBondStateChangedReceiver_, intentFilter4_);
        registerReceiver(actionConnectionStateChangedReceiver_, intentFilter5_);
        registerReceiver(actionScanTimeoutReceiver_, intentFilter6_);
        registerReceiver(actionServiceShutdownReceiver_, intentFilter7_);
        registerReceiver(onActionDataAvailableReceiver_, intentFilter8_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for every id until a layout has been set with setContentView.
        return (T) findViewById(id);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before super.onDestroy, mirroring their registration before
        // super.onCreate; each call here matches one registerReceiver call in init_.
        unregisterReceiver(onActionGattConnectedReceiver_);
        unregisterReceiver(onGattServicesDiscoveredReceiver_);
        unregisterReceiver(onActionGattDisconnectedReceiver_);
        unregisterReceiver(onBondStateChangedReceiver_);
        unregisterReceiver(actionConnectionStateChangedReceiver_);
        unregisterReceiver(actionScanTimeoutReceiver_);
        unregisterReceiver(actionServiceShutdownReceiver_);
        unregisterReceiver(onActionDataAvailableReceiver_);
        super.onDestroy();
        // Pairs with the com.j256.ormlite.android.apptools.OpenHelperManager.getHelper(this, ...) call in init_. The helper reference is cleared
        // afterwards.
        com.j256.ormlite.android.apptools.OpenHelperManager.releaseHelper();
        airmonDatabaseHelper_ = null;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView overload notifies, so calling any of them again rebinds the fields,
        // re-attaches the click handlers and runs afterViews again.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are looked up by id in the current content view; an id the layout lacks leaves
        // its field null, and the listener blocks below skip null views.
        imageLoadingChara = (ImageView) hasViews.internalFindViewById(R.id.imageLoadingChara);
        gifLoadingChara = (GifMovieView) hasViews.internalFindViewById(R.id.gifLoadingChara);
        resultLayoutBase = (RelativeLayout) hasViews.internalFindViewById(R.id.resultLayoutBase);
        textViewTitlePm2p5 = (TextView) hasViews.internalFindViewById(R.id.textViewTitlePm2p5);
        textViewTextPm2p5 = (TextView) hasViews.internalFindViewById(R.id.textViewTextPm2p5);
        resultPagerText = (TextView) hasViews.internalFindViewById(R.id.resultPagerText);
        buttonKeisoku = (Button) hasViews.internalFindViewById(R.id.buttonKeisoku);
        resultViewpager = (ViewPager) hasViews.internalFindViewById(R.id.resultViewpager);
        keisokuLayoutBase = (RelativeLayout) hasViews.internalFindViewById(R.id.keisokuLayoutBase);
        textViewSecCount = (TextView) hasViews.internalFindViewById(R.id.textViewSecCount);
        textViewBattery = (TextView) hasViews.internalFindViewById(R.id.textViewBattery);
        imageButtonSelectOutdoor = (ImageButton) hasViews.internalFindViewById(R.id.imageButtonSelectOutdoor);
        imageButtonSelectIndoor = (ImageButton) hasViews.internalFindViewById(R.id.imageButtonSelectIndoor);
        imageRankIcon = (GifMovieView) hasViews.internalFindViewById(R.id.imageRankIcon);
        // These are assigned without a cast, so the generic return type takes the declared type of
        // each field.
        batteryIndicator = hasViews.internalFindViewById(R.id.batteryIndicator);
        batteryMax = hasViews.internalFindViewById(R.id.batteryMax);
        imageBattery = (ImageView) hasViews.internalFindViewById(R.id.imageBattery);
        battery1 = hasViews.internalFindViewById(R.id.battery1);
        battery2 = hasViews.internalFindViewById(R.id.battery2);
        viewForecast = hasViews.internalFindViewById(R.id.viewForecast);
        imageWeather = (ImageView) hasViews.internalFindViewById(R.id.imageWeather);
        textTemperature = (TextView) hasViews.internalFindViewById(R.id.textTemperature);
        progressBar = (ProgressBar) hasViews.internalFindViewById(R.id.progressBar);
        textHumidity = (TextView) hasViews.internalFindViewById(R.id.textHumidity);
        imageHeatstroke = (ImageView) hasViews.internalFindViewById(R.id.imageHeatstroke);
        // The settings button is needed only for its click handler, so it stays a local variable.
        View view_imageButtonSettings = hasViews.internalFindViewById(R.id.imageButtonSettings);
        // Each clickable view forwards to one base handler; the temperature text and the forecast
        // view each get their own.
        if (textTemperature != null) {
            textTemperature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResultActivity_.this.onClickTemperature();
                }
            });
        }
        if (viewForecast != null) {
            viewForecast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResultActivity_.this.onClickWeather();
                }
            });
        }
        if (imageRankIcon != null) {
            imageRankIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResultActivity_.this.onClickImageRankIcon();
                }
            });
        }
        if (buttonKeisoku != null) {
            buttonKeisoku.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResultActivity_.this.onButtonMeasurementClicked();
                }
            });
        }
        if (view_imageButtonSettings != null) {
            view_imageButtonSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResultActivity_.this.onImageButtonSettingsClicked();
                }
            });
        }
        if (imageButtonSelectIndoor != null) {
            imageButtonSelectIndoor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResultActivity_.this.onImageButtonSelectIndoor();
                }
            });
        }
        if (imageButtonSelectOutdoor != null) {
            imageButtonSelectOutdoor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResultActivity_.this.onImageButtonSelectOutdoor();
                }
            });
        }
        // Runs at the end of every binding pass, once all fields and click handlers are in place.
        afterViews();
    }

    @Override
    void acceptAnimation(final GifFile gifFile, final AnimationInformation animationInformation) {
        // The base method runs on the UI thread through UiThreadExecutor, so any thread may call
        // it; the final parameters are captured by the Runnable.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.acceptAnimation(gifFile, animationInformation);
            }
        }, 0);
    }

    @Override
    protected void actionCancel() {
        // This goes through UiThreadExecutor.runTask twice, so the base call sits two hand-offs away from the caller.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        ResultActivity_.super.actionCancel();
                    }
                }, 0);
            }
        }, 0);
    }

    @Override
    protected void actionTimeout() {
        // Uses the same two-stage UI-thread hand-off as actionCancel before reaching the base
        // method.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        ResultActivity_.super.actionTimeout();
                    }
                }, 0);
            }
        }, 0);
    }

    @Override
    protected void fillForecast(final Forecast forecast) {
        // The forecast reference is captured as given, and the base method reads it when the task
        // runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.fillForecast(forecast);
            }
        }, 0);
    }

    @Override
    protected void finishOnUiThread() {
        // The base finishOnUiThread body runs only on the UI thread through this hand-off.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.finishOnUiThread();
            }
        }, 0);
    }

    @Override
    protected void getForecast() {
        // The base getForecast runs on a BackgroundExecutor thread, so this override returns at
        // once without waiting for it.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0,"") {
            @Override
            public void execute() {
                try {
                    ResultActivity_.super.getForecast();
                } catch (Throwable e) {
                    // Any Throwable from the background body is passed to the default
                    // uncaught-exception handler with the current thread, instead of staying
                    // inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    void invisibleForecast() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.invisibleForecast();
            }
        }, 0);
    }

    @Override
    public void setBackGround(final AtomLevel level) {
        // The level argument is captured when the call is made, and the base method applies it
        // later on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.setBackGround(level);
            }
        }, 0);
    }

    @Override
    protected void showErrorMessage(final int message) {
        // Both showErrorMessage overloads, one taking an int and one a String, defer to their base
        // versions on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.showErrorMessage(message);
            }
        }, 0);
    }

    @Override
    protected void showErrorMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.showErrorMessage(message);
            }
        }, 0);
    }

    @Override
    protected void updateActionEnabled(final boolean enable) {
        // Two nested UI-thread hand-offs as in actionCancel; the enable flag is captured at call
        // time, so the base call gets that value even though it runs later.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        ResultActivity_.super.updateActionEnabled(enable);
                    }
                }, 0);
            }
        }, 0);
    }

    @Override
    protected void updateBattery(final String strBatteryRemain) {
        // The battery text is captured at call time and passed unchanged to the base method on the
        // UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.updateBattery(strBatteryRemain);
            }
        }, 0);
    }

    @Override
    void updateCount(final int sec) {
        // The second count is captured at call time and shown by the base method on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ResultActivity_.super.updateCount(sec);
            }
        }, 0);
    }

    /**
     * Builds an Intent aimed at ResultActivity_, so the started activity has the bindings and
     * receivers above.
     */
    public static class IntentBuilder_
            extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ResultActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            // getActivity supplies the context, and the fragment is kept so startForResult can
            // start from it and route the result back to it.
            super(fragment.getActivity(), ResultActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ResultActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Routes in priority order: support fragment, then platform fragment, then an Activity
            // context through ActivityCompat; lastOptions is passed on every route.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is dropped and the activity is started plainly.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned PostActivityStarter is bound to the same context for any follow-up
            // after the launch.
            return new PostActivityStarter(context);
        }

    }

}
