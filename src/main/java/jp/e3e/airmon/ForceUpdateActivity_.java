/*
 * Adds to ForceUpdateActivity intent extras, a REST client, view binding and thread handling.
 * onCreate runs init_ with this activity's notifier as current. init_ reads the latest-version
 * extras and creates an AmazonRestClient_, and after the notifier is restored the activity
 * inflates activity_force_update. The setContentView overrides fire onViewChanged, which binds the
 * toolbar and message text, attaches four button click handlers, and then calls afterViews.
 * getTerms runs on a background executor, and onLoadTerms, showErrorMessage and finishOnUiThread
 * are posted to the main thread. IntentBuilder_ writes the two extras that injectExtras_ reads
 * back, and setIntent reads them again whenever the Intent is replaced.
 */
package jp.e3e.airmon;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import jp.e3e.airmon.rest.AmazonRestClient_;
import jp.e3e.airmon.rest.res.TermsResponse;

public final class ForceUpdateActivity_
    extends ForceUpdateActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys shared by the builder methods and injectExtras_. Both sides must use the same string
     * for a value to arrive.
     */
    public final static String LATEST_VERSION_EXTRA = "latestVersion";
    public final static String LATEST_VERSION_NAME_EXTRA = "latestVersionName";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so latestVersion, latestVersionName and
        // mAmazonRestClient are already set when the superclass onCreate body runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflation comes after the notifier is restored, and the setContentView override then
        // fires onViewChanged for this activity.
        setContentView(R.layout.activity_force_update);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        mAmazonRestClient = new AmazonRestClient_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the superclass installs the layout, so onViewChanged finds the views just
        // inflated. The other two overloads do the same.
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
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a mismatched target type fails with ClassCastException at the caller's
        // assignment.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolBar = hasViews.internalFindViewById(R.id.toolbar);
        message = hasViews.internalFindViewById(R.id.textMessage);
        // The four buttons are kept only as locals, because they are needed just to attach
        // listeners. No field holds them.
        View buttonAirmonInfo = hasViews.internalFindViewById(R.id.buttonAirmonInfo);
        View buttonGooglePlay = hasViews.internalFindViewById(R.id.buttonGooglePlay);
        View buttonNext = hasViews.internalFindViewById(R.id.buttonNext);
        View buttonSkip = hasViews.internalFindViewById(R.id.buttonSkip);
        // Each listener is attached only if the layout has that id, so a layout without a button
        // skips it without failing.
        if (buttonAirmonInfo!= null) {
            buttonAirmonInfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onButtonAirmonInfoClicked();
                }

            }
            );
        }
        if (buttonGooglePlay!= null) {
            buttonGooglePlay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onButtonGooglePlayClicked();
                }

            }
            );
        }
        if (buttonNext!= null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onButtonNextClicked();
                }

            }
            );
        }
        if (buttonSkip!= null) {
            buttonSkip.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onButtonSkipClicked();
                }

            }
            );
        }
        // Runs once the toolbar and message fields are bound and all listeners are attached.
        afterViews();
    }

    public static ForceUpdateActivity_.IntentBuilder_ intent(Context context) {
        return new ForceUpdateActivity_.IntentBuilder_(context);
    }

    public static ForceUpdateActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ForceUpdateActivity_.IntentBuilder_(fragment);
    }

    public static ForceUpdateActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new ForceUpdateActivity_.IntentBuilder_(fragment);
    }

    @Override
    protected void finishOnUiThread() {
        // Posting lets finishing be requested from the background getTerms work or any other
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForceUpdateActivity_.super.finishOnUiThread();
            }

        }
        , 0L);
    }

    @Override
    protected void getTerms() {
        // The superclass getTerms runs off the main thread. Any Throwable goes to the default
        // uncaught-exception handler rather than being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ForceUpdateActivity_.super.getTerms();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    @Override
    void onLoadTerms(final TermsResponse response) {
        // The response is passed on unchanged. Only the thread changes, so onLoadTerms always
        // reaches the superclass on the main thread, wherever it is called from.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForceUpdateActivity_.super.onLoadTerms(response);
            }

        }
        , 0L);
    }

    @Override
    protected void showErrorMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForceUpdateActivity_.super.showErrorMessage(message);
            }

        }
        , 0L);
    }

    @Override
    protected void showErrorMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ForceUpdateActivity_.super.showErrorMessage(message);
            }

        }
        , 0L);
    }

    @Override
    public void setIntent(Intent intent) {
        // Re-reads the extras from the new Intent. A key missing from the new Intent leaves the
        // earlier value in place.
        super.setIntent(intent);
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // With no extras at all, both fields keep their existing values.
        if (extras_!= null) {
            if (extras_.containsKey(LATEST_VERSION_NAME_EXTRA)) {
                latestVersionName = extras_.getString(LATEST_VERSION_NAME_EXTRA);
            }
            if (extras_.containsKey(LATEST_VERSION_EXTRA)) {
                // Read with getSerializable and cast to Integer, matching the Integer that the
                // latestVersion builder method stores.
                latestVersion = ((Integer) extras_.getSerializable(LATEST_VERSION_EXTRA));
            }
        }
    }

    /**
     * Holds at most one fragment reference, chosen by the constructor. startForResult uses it to
     * pick the caller that receives the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ForceUpdateActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ForceUpdateActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context for building the Intent aimed at
            // ForceUpdateActivity_.
            super(fragment.getActivity(), ForceUpdateActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ForceUpdateActivity_.class);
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
            return new PostActivityStarter(context);
        }

        /**
         * Stores the value under LATEST_VERSION_EXTRA, where injectExtras_ reads it back as an
         * Integer.
         */
        public ForceUpdateActivity_.IntentBuilder_ latestVersion(Integer latestVersion) {
            return super.extra(LATEST_VERSION_EXTRA, latestVersion);
        }

        /**
         * Stores the display name under LATEST_VERSION_NAME_EXTRA, which injectExtras_ reads with
         * getString.
         */
        public ForceUpdateActivity_.IntentBuilder_ latestVersionName(String latestVersionName) {
            return super.extra(LATEST_VERSION_NAME_EXTRA, latestVersionName);
        }

    }

}
