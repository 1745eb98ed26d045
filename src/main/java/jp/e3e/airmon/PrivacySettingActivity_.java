/*
 * Extends PrivacySettingActivity to bind a toolbar and three upload-choice radio buttons after
 * activity_privacy_setting is set. Each button's click goes to its own handler, and the error and
 * finish methods are posted to the UI thread. onCreate installs this activity's notifier so that
 * init_ can register it; after super.onCreate the layout is set, and each setContentView overload
 * fires the notifier. That calls onViewChanged, which binds views, attaches listeners and then
 * calls afterViews. IntentBuilder_ chooses between support fragment, platform fragment and context
 * when it starts the activity.
 */
package jp.e3e.airmon;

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

public final class PrivacySettingActivity_
        extends PrivacySettingActivity
        implements org.androidannotations.api.view.HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The notifier field is used directly by setContentView, so onViewChanged still runs even
        // though the previous global notifier has just been restored.
        setContentView(R.layout.activity_privacy_setting);
    }

    private void init_(Bundle savedInstanceState) {
        // Registration is the only setup step here. It must happen while onCreate's notifier is
        // installed, or onViewChanged would never be called.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the superclass call lets findViewById see the new hierarchy. A second
        // setContentView binds views and attaches listeners again, then reruns afterViews.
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
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        radioUploadAll = hasViews.internalFindViewById(R.id.radioUploadAll);
        radioUploadOutdoorOnly = hasViews.internalFindViewById(R.id.radioUploadOutdoorOnly);
        // Fields are assigned before any listener is attached, so each onClick handler can already
        // read all three radio fields.
        radioDoNotUpload = hasViews.internalFindViewById(R.id.radioDoNotUpload);
        // A listener is attached only when the button exists in the layout. OnClickListener fires
        // on every click, including a click on a button that is already checked.
        if (radioUploadAll != null) {
            radioUploadAll.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            PrivacySettingActivity_.this.onClickRadioUploadAll();
                        }
                    });
        }
        if (radioUploadOutdoorOnly != null) {
            radioUploadOutdoorOnly.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            PrivacySettingActivity_.this.onClickRadioUploadOutdoorOnly();
                        }
                    });
        }
        if (radioDoNotUpload != null) {
            radioDoNotUpload.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            PrivacySettingActivity_.this.onClickRadioDoNotUpload();
                        }
                    });
        }
        // afterViews runs only after the views are bound and all listeners are attached.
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
    protected void showErrorMessage(final int msgRes) {
        // The superclass method runs only when UiThreadExecutor runs this Runnable, with a 0L delay,
        // not directly from this call.
        UiThreadExecutor.runTask(
                "",
                new Runnable() {

                    @Override
                    public void run() {
                        PrivacySettingActivity_.super.showErrorMessage(msgRes);
                    }
                },
                0L);
    }

    @Override
    protected void showErrorMessage(final String msg) {
        // The message is captured as a final parameter and passed to the superclass only when the
        // posted task runs on the UI thread.
        UiThreadExecutor.runTask(
                "",
                new Runnable() {

                    @Override
                    public void run() {
                        PrivacySettingActivity_.super.showErrorMessage(msg);
                    }
                },
                0L);
    }

    @Override
    protected void finishOnUiThread() {
        // The caller returns before the superclass finish logic runs, because the superclass call
        // is posted to the UI thread.
        UiThreadExecutor.runTask(
                "",
                new Runnable() {

                    @Override
                    public void run() {
                        PrivacySettingActivity_.super.finishOnUiThread();
                    }
                },
                0L);
    }

    public static class IntentBuilder_
            extends org.androidannotations.api.builder.ActivityIntentBuilder<PrivacySettingActivity_.IntentBuilder_> {

        /**
         * Only one of these is set, by the matching fragment constructor. With both null,
         * startForResult starts from the context alone.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PrivacySettingActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PrivacySettingActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            // getActivity is read now, not when the activity starts, so an unattached fragment
            // leaves the builder with no context.
            super(fragment.getActivity(), PrivacySettingActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The first non-null starter wins. A fragment receives the result itself, an Activity
            // context receives it through ActivityCompat, and any other context uses plain
            // startActivity with no result.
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
