package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import jp.e3e.airmon.utils.PreferenceUtils;

/**
 * Shows the terms of use. Agreeing stores the terms version and date that SplashActivity and
 * ForceUpdateActivity compare, then opens the result screen. Opened from the menu without a
 * version, it only shows the bundled terms to read again.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_agree)
public class AgreeActivity extends AirmonBaseActivity {

    @Extra
    String termsVersion;

    @Extra
    String terms;

    @Extra
    Long termsDate;

    @ViewById
    TextView textTerms;

    @AfterViews
    void afterViews() {
        textTerms.setText(terms != null ? terms : getString(R.string.TERMS));
    }

    @Click
    void buttonAgree() {
        if (termsVersion != null) {
            PreferenceUtils.saveString(this, PreferenceUtils.PREF_AGREE_VER, termsVersion);
            PreferenceUtils.saveLong(this, PreferenceUtils.PREF_AGREE_TERMS_DATE, termsDate);
            new ResultActivity_.IntentBuilder_(this).start();
        }
        finish();
    }
}
