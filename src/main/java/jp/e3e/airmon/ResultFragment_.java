/*
 * Subclass of ResultFragment that injects the "atmospheric" argument and the Atmospheric DAO in
 * onCreate before the superclass runs, then binds views once they exist. onCreateView keeps the
 * root view so internalFindViewById can search it, and onViewCreated triggers onViewChanged, which
 * fills the eleven view fields, attaches three click handlers and then calls
 * calledAfterViewInjection. The database helper taken in onCreate is released in onDestroy, and
 * onDestroyView clears every view field. FragmentBuilder_ builds instances carrying their argument
 * bundle.
 */
package jp.e3e.airmon;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.sql.SQLException;

import jp.e3e.airmon.models.Atmospheric;
import jp.e3e.airmon.models.AtomLevel;
import jp.e3e.airmon.models.GifFile;

/**
 * Fragment subclass that reads the "atmospheric" argument, opens the Atmospheric DAO, binds the
 * result views and click handlers, and reroutes loadImage and showImage through BackgroundExecutor
 * and UiThreadExecutor.
 */
public final class ResultFragment_ extends ResultFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle key under which FragmentBuilder_.atmospheric stores the Atmospheric and
     * injectFragmentArguments_ reads it back.
     */
    public final static String ATMOSPHERIC_ARG = "atmospheric";
    /**
     * Root view set in onCreateView and cleared in onDestroyView; while it is null,
     * internalFindViewById returns null.
     */
    private View contentView_;
    /**
     * Per-instance notifier; onCreate makes it the current one so that the registration in init_
     * attaches this fragment to it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Held from init_ until onDestroy, where the matching releaseHelper call is made.
     */
    private AirmonDatabaseHelper airmonDatabaseHelper_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Runs inside onCreate before super.onCreate, so atmospheric and mAtmosphericDao are already
     * set when the superclass's onCreate runs; if getDao throws, the error is only logged and
     * mAtmosphericDao keeps whatever value it had.
     */
    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just swapped to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        airmonDatabaseHelper_ = OpenHelperManager.getHelper(getActivity(), AirmonDatabaseHelper.class);
        try {
            mAtmosphericDao = airmonDatabaseHelper_.getDao(Atmospheric.class);
        } catch (SQLException e) {
            Log.e("ResultFragment_", "Could not create DAO mAtmosphericDao", e);
        }
    }

    /**
     * A missing bundle or a missing key leaves atmospheric untouched rather than setting it to
     * null.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(ATMOSPHERIC_ARG)) {
                atmospheric = ((Atmospheric) args_.getSerializable(ATMOSPHERIC_ARG));
            }
        }
    }

    /**
     * Lookup used by onViewChanged; it yields null before onCreateView has stored the root, so
     * callers must tolerate null views.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only while init_ and super.onCreate run; restoring
        // the previous one afterwards keeps later registrations going to their own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; only when it returns null is
        // R.layout.fragment_result inflated, without attaching it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_result, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroy() {
        // Balances the getHelper call in init_; the field is then nulled so the released helper is
        // not reused.
        OpenHelperManager.releaseHelper();
        airmonDatabaseHelper_ = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // View references are dropped after the superclass tears the view down, because the
        // fragment can outlive its view.
        super.onDestroyView();
        contentView_ = null;
        resultImageView = null;
        resultTextViewPm25 = null;
        resultTextViewPm10 = null;
        progressBar25 = null;
        progressBar10 = null;
        resultTextTime = null;
        resultTextTemperature = null;
        resultTextHumidity = null;
        textViewComment = null;
        imageButtonPlace = null;
        imageButtonShare = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment; it must come after onCreateView so contentView_ is
        // set for the lookups.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each lookup can return null if the layout lacks that id, so listeners are attached only to
     * views that were found, and calledAfterViewInjection runs last so it sees every field bound.
     */
    public void onViewChanged(HasViews hasViews) {
        resultImageView = ((GifMovieView) hasViews.internalFindViewById(R.id.resultImageView));
        resultTextViewPm25 = ((TextView) hasViews.internalFindViewById(R.id.resultTextViewPm25));
        resultTextViewPm10 = ((TextView) hasViews.internalFindViewById(R.id.resultTextViewPm10));
        progressBar25 = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar25));
        progressBar10 = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar10));
        resultTextTime = ((TextView) hasViews.internalFindViewById(R.id.resultTextTime));
        resultTextTemperature = ((TextView) hasViews.internalFindViewById(R.id.resultTextTemperature));
        resultTextHumidity = ((TextView) hasViews.internalFindViewById(R.id.resultTextHumidity));
        textViewComment = ((TextView) hasViews.internalFindViewById(R.id.textViewComment));
        imageButtonPlace = ((ImageButton) hasViews.internalFindViewById(R.id.imageButtonPlace));
        imageButtonShare = ((ImageButton) hasViews.internalFindViewById(R.id.imageButtonShare));
        if (resultTextTemperature!= null) {
            resultTextTemperature.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    onClickTemperature();
                }

            }
            );
        }
        if (imageButtonShare!= null) {
            imageButtonShare.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    onImageButtonShareClicked();
                }

            }
            );
        }
        if (imageButtonPlace!= null) {
            imageButtonPlace.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    imageButtonPlace();
                }

            }
            );
        }
        calledAfterViewInjection();
    }

    /**
     * Returns before the superclass work runs; that work happens off the UI thread, and view
     * updates go back through showImage, which posts to the UI thread.
     */
    void loadImage(final GifFile gifFile, final String url, final AtomLevel atomLevel) {
        // The superclass's loadImage runs as a BackgroundExecutor task. Any Throwable goes to the default
        // uncaught handler so it is not lost inside the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ResultFragment_.super.loadImage(gifFile, url, atomLevel);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    void showImage(final AtomLevel atomLevel) {
        // The superclass's showImage is posted through UiThreadExecutor with zero delay rather than run
        // inline.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ResultFragment_.super.showImage(atomLevel);
            }

        }
        , 0);
    }

    /**
     * Same posting as showImage(AtomLevel): the superclass overload runs later on the UI thread,
     * even when called from it.
     */
    void showImage(final GifFile gifFile) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ResultFragment_.super.showImage(gifFile);
            }

        }
        , 0);
    }

    /**
     * Collects arguments in the inherited args bundle; build creates a ResultFragment_ rather than
     * a plain ResultFragment, so the argument injection and view binding above take effect.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ResultFragment>
    {


        /**
         * Stored with putSerializable, so the value must be Serializable; returns this for
         * chaining.
         */
        public FragmentBuilder_ atmospheric(Atmospheric atmospheric) {
            args.putSerializable(ATMOSPHERIC_ARG, atmospheric);
            return this;
        }

        public ResultFragment build() {
            ResultFragment_ fragment_ = new ResultFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
