/*
 * Binds ConnectManualActivity's views once its layout is set. onCreate registers this activity as
 * a view-change listener on its own notifier, runs the base onCreate, then sets the layout. The
 * callback this triggers fills mTxtQrCode, wires the reconnect button and calls onAfterView. No
 * intent extras are read, so the builder carries none.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of ConnectManualActivity that binds the id field and the reconnect button, and builds
 * the intent that opens it.
 */
@SuppressLint("Registered")
public final class ConnectManualActivity_ extends ConnectManualActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration happens while this activity's notifier is current, so the later
        // setContentView notifies this activity.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Because the layout is set after the base onCreate, onAfterView runs only once the base
        // setup is done.
        setContentView(R.layout.activity_connect_manual);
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
        mTxtQrCode = hasViews.internalFindViewById(R.id.txtQrCode);
        View buttonReconnect = hasViews.internalFindViewById(R.id.buttonReconnect);
        // A layout without the button is tolerated: only the listener is skipped.
        if (buttonReconnect != null) {
            buttonReconnect.setOnClickListener(view -> ConnectManualActivity_.this.onClickReconnect());
        }
        onAfterView();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ConnectManualActivity_.class);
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
