/*
 * Fills AgreeActivity's fields from the launching intent and its views from the layout before the
 * base class's hooks run. onCreate reads the extras in init_, runs the base onCreate, then sets
 * the layout. Setting the layout fires onViewChanged, which looks up the terms text, attaches the
 * agree button's click handler and only then calls afterViews, so afterViews sees both the extras
 * and textTerms. IntentBuilder_ writes the same three extra keys that init_ reads back.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of AgreeActivity that reads the terms extras, binds the terms text and the agree
 * button, and builds the intent that opens it.
 */
@SuppressLint("Registered")
public final class AgreeActivity_ extends AgreeActivity implements HasViews, OnViewChangedListener {
    public static final String TERMS_VERSION_EXTRA = "termsVersion";
    public static final String TERMS_EXTRA = "terms";
    public static final String TERMS_DATE_EXTRA = "termsDate";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's own notifier is made current only around init_ and the base onCreate, so
        // the listener registered in init_ joins it; the previous notifier is put back right
        // after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the extras are read, and setting it is what triggers view
        // binding and afterViews.
        setContentView(R.layout.activity_agree);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Each extra is copied only when its key is present, so a missing key leaves the field
            // null; AgreeActivity then shows the bundled terms, and a tap on agree only closes the
            // screen.
            if (extras_.containsKey(TERMS_VERSION_EXTRA)) {
                termsVersion = extras_.getString(TERMS_VERSION_EXTRA);
            }
            if (extras_.containsKey(TERMS_EXTRA)) {
                terms = extras_.getString(TERMS_EXTRA);
            }
            if (extras_.containsKey(TERMS_DATE_EXTRA)) {
                // The date is read back as a Serializable and cast to Long; a value of another
                // type stored under this key would throw ClassCastException here.
                termsDate = (Long) extras_.getSerializable(TERMS_DATE_EXTRA);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every call re-runs the view binding, including afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textTerms = hasViews.internalFindViewById(R.id.textTerms);
        View buttonAgree = hasViews.internalFindViewById(R.id.buttonAgree);
        // A layout without the button is tolerated: only the listener is skipped.
        if (buttonAgree != null) {
            buttonAgree.setOnClickListener(view -> AgreeActivity_.this.buttonAgree());
        }
        afterViews();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, AgreeActivity_.class);
        }

        public IntentBuilder_ termsVersion(String termsVersion) {
            return super.extra(TERMS_VERSION_EXTRA, termsVersion);
        }

        public IntentBuilder_ terms(String terms) {
            return super.extra(TERMS_EXTRA, terms);
        }

        public IntentBuilder_ termsDate(Long termsDate) {
            return super.extra(TERMS_DATE_EXTRA, termsDate);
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
