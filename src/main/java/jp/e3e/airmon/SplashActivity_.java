/*
 * Extends SplashActivity with AndroidAnnotations wiring. onCreate installs a per-instance
 * OnViewChangedNotifier, registers this activity on it and creates an AmazonRestClient_ before the
 * superclass runs, then sets the splash layout. Each setContentView overload reports the new
 * views, so onViewChanged can call afterViews. getTerms runs on a background thread, while the
 * UI-facing hooks are queued on the main thread, so they can be reached from any thread, the
 * background getTerms included. The static intent factories return an IntentBuilder_ that starts
 * this activity from a Context, a platform Fragment or an androidx Fragment.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.UiThreadExecutor;

import jp.e3e.airmon.rest.AmazonRestClient_;
import jp.e3e.airmon.rest.res.TermsResponse;

/**
 * Subclass of SplashActivity that wires the REST client, the view callback and an intent builder,
 * and wraps several superclass hooks in UiThreadExecutor.runTask or BackgroundExecutor.execute calls.
 */
@SuppressLint({"Registered"})
public final class SplashActivity_ extends SplashActivity implements org.androidannotations.api.view.HasViews, OnViewChangedListener {
    // One notifier per activity instance. init_ registers this activity as its listener, and every
    // setContentView overload notifies it, which is what leads to afterViews.
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    // Must run while onViewChangedNotifier_ is the installed notifier, because the static
    // registerOnViewChangedListener adds to whichever notifier replaceNotifier last put in place.
    // The REST client takes this activity as its context and is assigned before super.onCreate, so
    // it already exists while the superclass's onCreate runs.
    private void init_(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.mAmazonRestClient = new AmazonRestClient_(this);
    }

    // The intent overloads only choose an IntentBuilder_ constructor; the source recorded there
    // decides how startForResult launches the activity.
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
                SplashActivity_.super.finishOnUiThread();
            }
        }, 0L);
    }

    @Override
    protected void getTerms() {
        // Runs on a background thread
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                // The caller returns at once and the superclass body runs on a BackgroundExecutor
                // thread. Anything it throws, unchecked errors included, goes to the default
                // uncaught exception handler on that thread instead of back to the caller.
                try {
                    SplashActivity_.super.getTerms();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // onViewChangedNotifier_ is swapped in only across init_ and super.onCreate, so the
        // OnViewChangedNotifier.registerOnViewChangedListener(this) call in init_ happens while it is the one in place; the returned notifier is
        // put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the previous notifier is restored, but setContentView calls
        // notifyViewChanged on onViewChangedNotifier_ directly. The listener registered in init_
        // therefore still hears it, and afterViews runs once the splash layout is in place.
        setContentView(R.layout.activity_splash);
    }

    @Override
    void onDisableNetwork() {
        // As in finishOnUiThread, the superclass call is wrapped in a Runnable and handed to
        // UiThreadExecutor.runTask with a 0L delay rather than called directly.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SplashActivity_.super.onDisableNetwork();
            }
        }, 0L);
    }

    @Override
    void onLoadTerms(final TermsResponse terms, final Long termsDate) {
        // terms and termsDate are captured by the Runnable and reach the superclass unchanged when
        // the task runs on the main thread, after this method has returned.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SplashActivity_.super.onLoadTerms(terms, termsDate);
            }
        }, 0L);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // The splash layout needs no view lookups, so the callback only runs afterViews. Every
        // setContentView overload notifies, so afterViews runs again on each later setContentView
        // call.
        afterViews();
    }

    @Override
    void openResultActivity() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SplashActivity_.super.openResultActivity();
            }
        }, 0L);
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
    protected void showErrorMessage(final int resId) {
        // resId is final so the Runnable can capture it. The message is shown only when the queued
        // task runs, which is after the calling method has returned.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SplashActivity_.super.showErrorMessage(resId);
            }
        }, 0L);
    }

    @Override
    protected void showErrorMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SplashActivity_.super.showErrorMessage(message);
            }
        }, 0L);
    }

    // At most one of fragment_ and fragmentSupport_ is set, by whichever constructor was used;
    // with neither set, the Context path is taken. For a fragment, the context passed up is the
    // fragment's host activity.
    public static class IntentBuilder_ extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SplashActivity_.class);
            this.fragment_ = fragment;
        }

        public IntentBuilder_(Context context) {
            super(context, SplashActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SplashActivity_.class);
            this.fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Dispatch order is androidx fragment first, then platform fragment, then the context,
            // so a fragment that built the intent is the one that receives the result.
            androidx.fragment.app.Fragment fragment = this.fragmentSupport_;
            if (fragment != null) {
                fragment.startActivityForResult(this.intent, requestCode);
            } else {
                Fragment fragment2 = this.fragment_;
                if (fragment2 != null) {
                    fragment2.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    Context context = this.context;
                    // An Activity context goes through ActivityCompat with the request code. Any
                    // other context cannot receive a result, so it is started with startActivity
                    // and requestCode is not used.
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult((Activity) context, this.intent, requestCode, this.lastOptions);
                    } else {
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }
            // The returned PostActivityStarter is bound to this.context, which is the host
            // activity in both fragment cases.
            return new PostActivityStarter(this.context);
        }
    }
}
