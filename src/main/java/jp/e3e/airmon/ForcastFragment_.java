/*
 * Adds to ForcastFragment the argument restore, resource loading, view binding and thread
 * handling. onCreate runs init_ with this fragment's notifier as current. init_ loads four notice
 * strings, reads location, city and atmospheric from the arguments, and creates a location
 * listener and a weather REST client. onCreateView keeps the root view, and onViewCreated fires
 * the notifier so onViewChanged binds eight views and calls calledAfterViewInjection.
 * onDestroyView clears all of them. fillAtmospheric and fillForecast are posted to the main
 * thread, loadForecast goes to a background executor, and FragmentBuilder_ writes the same three
 * argument keys that init_ reads.
 */
package jp.e3e.airmon;

import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.City;
import jp.e3e.airmon.rest.WeatherRestClient_;
import jp.e3e.airmon.utils.OneTimeLocationListener_;

public final class ForcastFragment_
    extends ForcastFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by FragmentBuilder_ and injectFragmentArguments_. A value put under
     * one key is read back only from that key.
     */
    public static final String LOCATION_ARG = "location";
    public static final String CITY_ARG = "city";
    public static final String ATMOSPHERIC_ARG = "atmospheric";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is used if one is returned. Otherwise fragment_forcast is
        // inflated with attachToRoot false, because the framework adds the root to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_forcast, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With contentView_ null, internalFindViewById returns null until the next onCreateView,
        // and clearing the view fields lets the old hierarchy be released.
        contentView_ = null;
        addressText = null;
        imageViewWeather = null;
        textViewTemperature = null;
        textViewHumidity = null;
        textViewComment = null;
        textViewPm25 = null;
        textViewPm10 = null;
        textViewTime = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the superclass has handled the new view, so onViewChanged searches the
        // hierarchy just stored in contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        // Uses the host activity's resources, so the fragment must already be attached when
        // onCreate runs.
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        messageNoticeClean = resources_.getString(R.string.AN_notice_clean);
        messageNoticeWarning = resources_.getString(R.string.AN_notice_warning);
        messageNoticeAlert = resources_.getString(R.string.AN_notice_alert);
        messageNoticeNone = resources_.getString(R.string.AN_notice_none);
        injectFragmentArguments_();
        mLocationListener = OneTimeLocationListener_.getInstance_(this.getActivity());
        mWeatherRestClient = new WeatherRestClient_(this.getActivity());
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.addressText = hasViews.internalFindViewById(R.id.addressText);
        this.imageViewWeather = hasViews.internalFindViewById(R.id.imageViewWeather);
        this.textViewTemperature = hasViews.internalFindViewById(R.id.textViewTemperature);
        this.textViewHumidity = hasViews.internalFindViewById(R.id.textViewHumidity);
        this.textViewComment = hasViews.internalFindViewById(R.id.textViewComment);
        this.textViewPm25 = hasViews.internalFindViewById(R.id.textViewPm25);
        this.textViewPm10 = hasViews.internalFindViewById(R.id.textViewPm10);
        this.textViewTime = hasViews.internalFindViewById(R.id.textViewTime);
        // Runs after all eight fields are assigned. Any of them may be null if the layout lacks
        // that id.
        calledAfterViewInjection();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // A missing key leaves the field at whatever value it already holds, so absent
            // arguments never overwrite it with null.
            if (args.containsKey(LOCATION_ARG)) {
                location = ((Location) args.getParcelable(LOCATION_ARG));
            }
            if (args.containsKey(CITY_ARG)) {
                city = ((City) args.getSerializable(CITY_ARG));
            }
            if (args.containsKey(ATMOSPHERIC_ARG)) {
                atmospheric = ((Atmospheric) args.getSerializable(ATMOSPHERIC_ARG));
            }
        }
    }

    @Override
    protected void fillAtmospheric() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Posting lets callers on the background loadForecast thread trigger UI updates.
                // fillForecast below works the same way.
                ForcastFragment_.super.fillAtmospheric();
            }

        }
        , 0L);
    }

    @Override
    protected void fillForecast() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForcastFragment_.super.fillForecast();
            }

        }
        , 0L);
    }

    @Override
    protected void loadForecast(final double lat, final double lng) {
        // The superclass loadForecast runs off the main thread. Any Throwable is handed to the
        // default uncaught-exception handler instead of ending silently inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ForcastFragment_.super.loadForecast(lat, lng);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ForcastFragment>
    {


        @Override
        public ForcastFragment build() {
            // Always builds the subclass, so onCreate's argument injection and view binding run
            // for fragments made this way.
            ForcastFragment_ fragment_ = new ForcastFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ location(Location location) {
            // Location goes in as a Parcelable and City and Atmospheric as Serializable, matching
            // the getters used in injectFragmentArguments_.
            args.putParcelable(LOCATION_ARG, location);
            return this;
        }

        public FragmentBuilder_ city(City city) {
            args.putSerializable(CITY_ARG, city);
            return this;
        }

        public FragmentBuilder_ atmospheric(Atmospheric atmospheric) {
            args.putSerializable(ATMOSPHERIC_ARG, atmospheric);
            return this;
        }

    }

}
