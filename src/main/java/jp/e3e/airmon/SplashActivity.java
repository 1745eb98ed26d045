/*
 * Splash screen that decides whether to open the terms-agreement screen or the result screen.
 * afterViews starts a 10-second timeout and, 2 seconds later, runs getTerms, which fetches history
 * and compares its terms value with the stored agreement date. A match opens ResultActivity;
 * otherwise the terms are fetched and onLoadTerms compares versions. A REST error, a
 * RestClientException or the timeout goes to onDisableNetwork, which falls back to the bundled
 * terms or the result screen. The activityStarted flag lets only the first launch path take
 * effect.
 */
package jp.e3e.airmon;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import org.androidannotations.api.builder.ActivityStarter;

import jp.e3e.airmon.rest.AmazonRestClient;
import jp.e3e.airmon.rest.res.HistoryResponse;
import jp.e3e.airmon.rest.res.TermsResponse;
import jp.e3e.airmon.utils.PreferenceUtils;

import org.springframework.http.HttpEntity;
import org.springframework.web.client.RestClientException;

@SuppressLint("Registered")
public class SplashActivity extends AirmonBaseActivity {
    private static String TAG = "SplashActivity";

    /**
     * 10,000 ms; if no launch path has run by then, rTimeOut calls onDisableNetwork.
     */
    private final static int TIME_OUT = 1000 * 10; // タイムアウト時間

    private final Handler mHandler = new Handler();

    /**
     * Kept as a single instance so successFinish can cancel exactly the callback that afterViews
     * posted.
     */
    private final Runnable rTimeOut = this::onDisableNetwork;

    AmazonRestClient mAmazonRestClient;
    /**
     * Volatile so a launch done by one path is seen by a path running on another thread.
     */
    private volatile boolean activityStarted = false;

    /**
     * Cancels the pending timeout before finishing; onDisableNetwork skips this step, but if the
     * timeout fires later, the activityStarted check stops it.
     */
    private void successFinish() {
        mHandler.removeCallbacks(rTimeOut);
        finish();
    }

    public void afterViews() {
        mHandler.postDelayed(rTimeOut, TIME_OUT); // タイムアウトの設定

        // REST errors go to the same offline fallback as the timeout.
        mAmazonRestClient.setRestErrorHandler(t -> {
            onDisableNetwork();
        });

        //スプラッシュ画面を２秒表示する
        (new Handler()).postDelayed(this::getTerms, 2000);
    }

    protected void getTerms() {
        try {
            Long agreeTermsDate = PreferenceUtils.loadLong(this, PreferenceUtils.PREF_AGREE_TERMS_DATE);
            HttpEntity<HistoryResponse> response = mAmazonRestClient.getHistory();
            // Another path may have launched an activity while the request was in flight, in which
            // case nothing more is done.
            if (activityStarted) {
                return;
            }
            if (response == null) {
                showErrorMessage(R.string.AN_nonetwork_error);
                finishOnUiThread();
                return;
            }

            HistoryResponse history = response.getBody();

            // A stored agreement date equal to the server's terms value means the user already
            // agreed, so the terms are not fetched.
            if (agreeTermsDate != null && agreeTermsDate == history.terms) {
                openResultActivity();
                return;
            }

            HttpEntity<TermsResponse> responseEntity = mAmazonRestClient.getTerms();
            if (responseEntity == null) {
                showErrorMessage(R.string.AN_nonetwork_error);
                finishOnUiThread();
                return;
            }
            // history.terms is passed on so it reaches AgreeActivity as termsDate.
            onLoadTerms(responseEntity.getBody(), history.terms);
        } catch (RestClientException e) {
            onDisableNetwork();
        }
    }

    void onDisableNetwork() {
        if (activityStarted) {
            return;
        }
        activityStarted = true;
        ActivityStarter launcher;
        // With no stored agreement version, the bundled R.string.TERMS text is shown under version
        // "OFFLINE" with date 0; otherwise the result screen opens directly.
        String agreeVer = PreferenceUtils.loadString(this, PreferenceUtils.PREF_AGREE_VER);
        if (agreeVer == null) {
            final String terms = getString(R.string.TERMS);
            Log.w(TAG, "onDisableNetwork");
            launcher = new AgreeActivity_.IntentBuilder_(SplashActivity.this).termsVersion("OFFLINE")
                    .terms(terms).termsDate(0L);
        } else {
            Log.w(TAG, "onDisableNetwork false");
            launcher = new ResultActivity_.IntentBuilder_(SplashActivity.this);
        }

        launcher.start();
        finish();
    }

    void onLoadTerms(TermsResponse terms, Long termsDate) {
        if (activityStarted) {
            return;
        }
        activityStarted = true;
        String agreeVer = PreferenceUtils.loadString(this, PreferenceUtils.PREF_AGREE_VER);
        // Terms are shown again when nothing was agreed or the stored version differs from
        // terms.ver; the text is chosen per language, with English also passed as the default.
        if (agreeVer == null || !agreeVer.equals(terms.ver)) {
            final String zhHans = terms.zh_hans_ch;
            final String zhHant = terms.zh_hant_ch;
            final String en = terms.en;
            final String ja = terms.ja;
            final String defaultText = terms.en;
            final String termsText = getLanguageText(zhHans, zhHant, en, ja, defaultText);
            new AgreeActivity_.IntentBuilder_(SplashActivity.this).termsVersion(terms.ver)
                    .terms(termsText).termsDate(termsDate).start();
            Log.w(TAG, "onLoadTerms");
        } else {
            Log.w(TAG, "onLoadTerms false");
            new ResultActivity_.IntentBuilder_(SplashActivity.this).start();
        }
        successFinish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void openResultActivity() {
        if (activityStarted) {
            return;
        }
        activityStarted = true;
        Log.w(TAG, "openResultActivity");
        new ResultActivity_.IntentBuilder_(SplashActivity.this).start();
        successFinish();
    }
}
