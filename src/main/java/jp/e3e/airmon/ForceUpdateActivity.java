/*
 * Tells the user that a newer app version exists and offers three choices: open the product site,
 * open the store listing, or continue without updating. Both the next and the skip buttons fetch
 * the current terms in the background through getTerms, which hands the result to onLoadTerms on
 * the UI thread. onLoadTerms opens the result screen if the stored agreed version equals the
 * fetched one. Otherwise it opens the agreement screen with the terms text, and in both cases it
 * closes this activity.
 */
package jp.e3e.airmon;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.ResponseEntity;

import jp.e3e.airmon.rest.AmazonRestClient;
import jp.e3e.airmon.rest.res.TermsResponse;
import jp.e3e.airmon.utils.PreferenceUtils;

@EActivity(R.layout.activity_force_update)
public class ForceUpdateActivity extends AirmonBaseActivity {

    @ViewById(R.id.toolbar)
    Toolbar toolBar;
    @ViewById(R.id.textMessage)
    TextView message;

    @RestService
    AmazonRestClient mAmazonRestClient;

    @Extra
    String latestVersionName;

    @Extra
    Integer latestVersion;

    @AfterViews
    public void afterViews() {
        // The title is cleared before the toolbar becomes the action bar, and its navigation icon
        // just closes the screen.
        toolBar.setTitle("");
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String appName = getString(R.string.app_name);
        // The message template takes the app name and latestVersionName as its two format
        // arguments.
        message.setText(getString(R.string.AN_update_alert_message, appName, latestVersionName));
    }

    @Background
    protected void getTerms() {

        ResponseEntity<TermsResponse> responseEntity
                = mAmazonRestClient.getTerms();
        TermsResponse res = responseEntity.getBody();

        onLoadTerms(res);
    }

    @Click(R.id.buttonAirmonInfo)
    void onButtonAirmonInfoClicked() {
        Uri uri = Uri.parse("http://product-site.example/beta_app");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Click(R.id.buttonGooglePlay)
    void onButtonGooglePlayClicked() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: scheme with this package's id opens the app's store listing.
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    @Click(R.id.buttonNext)
    void onButtonNextClicked() {
        getTerms();
    }

    @Click(R.id.buttonSkip)
    void onButtonSkipClicked() {
        // Stores latestVersion under the ignore-update key to record that this version was
        // skipped, then continues the same way as the next button.
        int ignoreVersion = latestVersion;
        PreferenceUtils.saveInt(getApplicationContext(),
                PreferenceUtils.PREF_IGNORE_UPDATE_VER, ignoreVersion);

        getTerms();
    }

    @UiThread
    void onLoadTerms(TermsResponse res){

        //本体処理
        String agreeVersion = PreferenceUtils.loadString(ForceUpdateActivity.this,
                PreferenceUtils.PREF_AGREE_VER);
        ActivityIntentBuilder<?> intentBuilder;
        // Terms count as accepted only when the saved agreed version equals res.ver exactly. A
        // missing preference always leads to the agreement screen.
        if(agreeVersion != null && agreeVersion.equals(res.ver)){
            //既に利用規約に同意
            intentBuilder = new ResultActivity_.IntentBuilder_(this);
        }else{
            //未同意
            String terms = getLanguageText(res.zh_hans_ch, res.zh_hant_ch, res.en, res.ja,res.en);
            intentBuilder = new AgreeActivity_.IntentBuilder_(this)
                    .termsVersion(res.ver)
                    .terms(terms);
        }
        intentBuilder.start();
        // Finishing right after the start keeps this screen out of the back stack.
        finish();
    }

}
