/*
 * Binds MapActivity's views and moves its work between threads. onCreate creates the monitor
 * server's client before the base onCreate, then sets the layout, which binds the map, readouts
 * and bars and calls afterViews. getAtmospheres runs the base request on a background thread.
 * onLoadAtmosphere and both displayAverage overloads post the base method to the UI thread, so
 * results fetched in the background are applied to views safely.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import jp.e3e.airmon.rest.AirmonRestClient_;
import jp.e3e.airmon.rest.res.AtmospheresResponse;

/**
 * Subclass of MapActivity that wires the monitor server's client, binds the map and readout
 * views and the back button, and moves the station request off the UI thread and its results
 * back onto it.
 */
@SuppressLint("Registered")
public final class MapActivity_ extends MapActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The client is assigned before super.onCreate, so base code run during onCreate or
        // afterViews finds it set.
        airmonRestClient = new AirmonRestClient_(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_map);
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
        mapView = hasViews.internalFindViewById(R.id.map);
        progressBar10 = hasViews.internalFindViewById(R.id.progressBar10);
        progressBar25 = hasViews.internalFindViewById(R.id.progressBar25);
        textPm25 = hasViews.internalFindViewById(R.id.resultTextViewPm25);
        textPm10 = hasViews.internalFindViewById(R.id.resultTextViewPm10);
        gifCharacter = hasViews.internalFindViewById(R.id.gifCharacter);
        imageViewLoading1 = hasViews.internalFindViewById(R.id.imageViewLoading1);
        imageViewLoading2 = hasViews.internalFindViewById(R.id.imageViewLoading2);
        View imageBack = hasViews.internalFindViewById(R.id.imageBack);
        if (imageBack != null) {
            imageBack.setOnClickListener(view -> MapActivity_.this.onImageBackClicked());
        }
        afterViews();
    }

    @Override
    protected void getAtmospheres() {
        // The task has zero delay, so the request starts as soon as the executor runs it, off the
        // UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MapActivity_.super.getAtmospheres();
                } catch (Throwable e) {
                    // Any Throwable from the request, checked or not, goes to the default
                    // uncaught-exception handler, as if it had escaped the current thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void onLoadAtmosphere(final AtmospheresResponse atmosphereResponse) {
        // The base method is posted to the UI thread, so the views change only when the main
        // looper runs it; MapTest idles the looper for that reason.
        UiThreadExecutor.runTask("", () -> MapActivity_.super.onLoadAtmosphere(atmosphereResponse), 0L);
    }

    @Override
    void displayAverage() {
        UiThreadExecutor.runTask("", () -> MapActivity_.super.displayAverage(), 0L);
    }

    @Override
    void displayAverage(final double pm25, final double pm10) {
        // The values are captured by the lambda for the later run on the UI thread.
        UiThreadExecutor.runTask("", () -> MapActivity_.super.displayAverage(pm25, pm10), 0L);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, MapActivity_.class);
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
