/*
 * Extends TutorialActivity to inject the deviceUdid extra, bind views and wire clicks, and
 * provides an intent builder that can set that extra. onCreate installs its own
 * OnViewChangedNotifier, registers itself and reads the extras before super.onCreate, then sets
 * the tutorial layout. That layout's notification binds two buttons and an image view, hooks the
 * buttons to onButtonConnectQRClicked and onButtonConnectSkip, and then calls afterViews.
 * setIntent rereads the extras, so deviceUdid follows a replaced intent, and finishOnUiThread and
 * both showErrorMessage overloads are queued on the main thread through UiThreadExecutor.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.UiThreadExecutor;

@SuppressLint({"Registered"})
public final class TutorialActivity_ extends TutorialActivity implements org.androidannotations.api.view.HasViews, OnViewChangedListener {
    // IntentBuilder_.deviceUdid writes this key and injectExtras_ reads it, so changing it here
    // changes both sides together.
    public static final String DEVICE_UDID_EXTRA = "deviceUdid";
    // Per-instance notifier; every setContentView overload notifies it, which leads to
    // onViewChanged.
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    // Runs from onCreate before super.onCreate, so deviceUdid is already filled while the
    // superclass's onCreate executes.
    private void init_(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    // deviceUdid is assigned only when the key is present. An intent without extras or without the
    // key leaves the current value, so setIntent with a bare Intent keeps the udid read at
    // creation. A key mapped to null sets the field to null.
    private void injectExtras_() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(DEVICE_UDID_EXTRA)) {
            this.deviceUdid = extras.getString(DEVICE_UDID_EXTRA);
        }
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    protected void finishOnUiThread() {
        // Posted to the UI thread
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TutorialActivity_.super.finishOnUiThread();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Install this activity's notifier, register and inject, let the superclass create,
        // restore the previous notifier, then set the layout. Because setContentView notifies
        // onViewChangedNotifier_ directly, restoring first does not stop onViewChanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_tutorial);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // These lookups throw ClassCastException if the ids name views of another type; an id
        // missing from the layout leaves the field null.
        this.buttonConnectQR = hasViews.internalFindViewById(R.id.buttonConnectQR);
        this.buttonConnectSkip = hasViews.internalFindViewById(R.id.buttonConnectSkip);
        this.imageView = hasViews.internalFindViewById(R.id.imageView);
        // Listeners are attached only to buttons found in the layout; a missing button simply gets
        // no handler.
        Button button = this.buttonConnectQR;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TutorialActivity_.this.onButtonConnectQRClicked();
                }
            });
        }
        Button button2 = this.buttonConnectSkip;
        if (button2 != null) {
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TutorialActivity_.this.onButtonConnectSkip();
                }
            });
        }
        // afterViews comes last, after all three fields are assigned and both click listeners
        // attached. A later setContentView repeats the lookups, replaces the listeners and runs
        // afterViews again.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent) {
        // super.setIntent must run first so that getIntent inside injectExtras_ returns the new
        // intent rather than the old one.
        super.setIntent(intent);
        injectExtras_();
    }

    @Override
    protected void showErrorMessage(final int resId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TutorialActivity_.super.showErrorMessage(resId);
            }
        }, 0L);
    }

    @Override
    protected void showErrorMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TutorialActivity_.super.showErrorMessage(message);
            }
        }, 0L);
    }

    public static class IntentBuilder_ extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TutorialActivity_.class);
            this.fragment_ = fragment;
        }

        public IntentBuilder_(Context context) {
            super(context, TutorialActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), TutorialActivity_.class);
            this.fragmentSupport_ = fragment;
        }

        /**
         * Stores the value under DEVICE_UDID_EXTRA, the key injectExtras_ reads at creation or on
         * setIntent. It returns this so calls can chain before the activity is started.
         */
        public IntentBuilder_ deviceUdid(String deviceUdid) {
            super.extra(DEVICE_UDID_EXTRA, deviceUdid);
            return this;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Dispatch is the same as in SplashActivity_.IntentBuilder_: androidx fragment, then
            // platform fragment, then an Activity through ActivityCompat, otherwise plain
            // startActivity with no request code.
            androidx.fragment.app.Fragment fragment = this.fragmentSupport_;
            if (fragment != null) {
                fragment.startActivityForResult(this.intent, requestCode);
            } else {
                Fragment fragment2 = this.fragment_;
                if (fragment2 != null) {
                    fragment2.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    Context context = this.context;
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult((Activity) context, this.intent, requestCode, this.lastOptions);
                    } else {
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }
            return new PostActivityStarter(this.context);
        }
    }
}
