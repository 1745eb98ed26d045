/*
 * Extends MenuListActivity and fixes the order of its setup. onCreate installs this activity's
 * notifier; init_ registers the listener and fetches the helper and the Atmospheric DAO before
 * super.onCreate runs. Then activity_menu_list is set, and every setContentView overload fires the
 * notifier, which calls onViewChanged to bind views and then afterViews. The helper is held from
 * init_ until onDestroy releases it. IntentBuilder_ starts the activity from a Context or from
 * either kind of fragment, for a result where it can.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.UiThreadExecutor;

import java.sql.SQLException;

import jp.e3e.airmon.models.Atmospheric;

/**
 * Subclass of MenuListActivity that opens the database helper, binds list and toolbar, and passes
 * outputCsv and the UI methods through BackgroundExecutor and UiThreadExecutor.
 */
@SuppressLint("Registered")
public final class MenuListActivity_ extends MenuListActivity
        implements org.androidannotations.api.view.HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Obtained in init_ and used there only to create mAtmosphericDao. It is released and nulled
     * in onDestroy.
     */
    private AirmonDatabaseHelper airmonDatabaseHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is restored. setContentView still reaches onViewChanged
        // because it calls notifyViewChanged on the onViewChangedNotifier_ field directly.
        setContentView(R.layout.activity_menu_list);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the OpenHelperManager.getHelper call in init_ that set airmonDatabaseHelper_.
        // The field is then nulled.
        com.j256.ormlite.android.apptools.OpenHelperManager.releaseHelper();
        airmonDatabaseHelper_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        airmonDatabaseHelper_ = com.j256.ormlite.android.apptools.OpenHelperManager.getHelper(this, AirmonDatabaseHelper.class);
        // If getDao throws, the error is only logged and mAtmosphericDao keeps its prior value, so
        // startup continues.
        try {
            mAtmosphericDao = airmonDatabaseHelper_.getDao(Atmospheric.class);
        } catch (SQLException e_) {
            Log.e("MenuListActivity_", "Could not create DAO mAtmosphericDao", e_);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the superclass has installed the views, so findViewById in
        // onViewChanged can see them. Any later setContentView call binds list and toolbar again
        // and reruns afterViews.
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
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        list = hasViews.internalFindViewById(R.id.list);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        // Runs once both fields are assigned. Either field is null if the current layout lacks
        // that id.
        afterViews();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    void outputCsv() {
        // Returns at once. The superclass outputCsv runs later on a background thread, so the
        // output is not finished when this method returns.
        org.androidannotations.api.BackgroundExecutor.execute(
                new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {

                    @Override
                    public void execute() {
                        try {
                            MenuListActivity_.super.outputCsv();
                        } catch (Throwable t) {
                            // A Throwable from the background work goes to the default uncaught
                            // exception handler with the worker thread, as if it had escaped that
                            // thread.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                        }
                    }
                });
    }

    @Override
    protected void finishOnUiThread() {
        // The superclass method is not called here. It runs only when UiThreadExecutor runs this
        // Runnable, with a 0L delay.
        UiThreadExecutor.runTask(
                "",
                new Runnable() {

                    @Override
                    public void run() {
                        MenuListActivity_.super.finishOnUiThread();
                    }
                },
                0L);
    }

    @Override
    protected void showErrorMessage(final int msgRes) {
        // The final parameter is captured by the Runnable. The superclass method therefore runs
        // when the task is posted to the UI thread, not inline, whichever thread called this.
        UiThreadExecutor.runTask(
                "",
                new Runnable() {

                    @Override
                    public void run() {
                        MenuListActivity_.super.showErrorMessage(msgRes);
                    }
                },
                0L);
    }

    @Override
    protected void showErrorMessage(final String msg) {
        // Same posting as the int overload. The message string is captured and shown only when the
        // UI thread runs the task.
        UiThreadExecutor.runTask(
                "",
                new Runnable() {

                    @Override
                    public void run() {
                        MenuListActivity_.super.showErrorMessage(msg);
                    }
                },
                0L);
    }

    public static class IntentBuilder_
            extends org.androidannotations.api.builder.ActivityIntentBuilder<MenuListActivity_.IntentBuilder_> {

        /**
         * The fragment constructors set at most one of these two fields. The Context constructor
         * leaves both null, and startForResult then falls back to the context.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MenuListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The builder's context comes from getActivity when the builder is created, so the
            // fragment should already be attached to an activity.
            super(fragment.getActivity(), MenuListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MenuListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is tried first, then the platform fragment, then the context,
            // so the first one that is set receives onActivityResult. Example: a builder made from
            // a Service context takes the last branch, where requestCode is dropped and no result
            // is delivered.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
