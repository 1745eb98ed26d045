/*
 * Lets the user pick one of three upload settings with radio buttons and stores the choice in
 * preferences as the enum's string name. afterViews loads the saved value and checks its button
 * through fillSetting. Choosing all or outdoor-only saves at once, while choosing not to upload
 * first asks for confirmation. Only the positive answer saves NONE, and a negative answer calls
 * fillSetting to check the stored setting's button again.
 */
package jp.e3e.airmon;

import android.view.MenuItem;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import jp.e3e.airmon.models.PrivacySetting;
import jp.e3e.airmon.utils.PreferenceUtils;

@EActivity(R.layout.activity_privacy_setting)
public class PrivacySettingActivity extends AirmonBaseActivity
        implements ConfirmDialogFragment.Listener {

    @ViewById
    Toolbar toolbar;
    @ViewById
    RadioButton radioUploadAll;
    @ViewById
    RadioButton radioUploadOutdoorOnly;
    @ViewById
    RadioButton radioDoNotUpload;

    PrivacySetting mSetting;

    private static final String TAG_DO_NOT_SHARE_DIALOG = "do not share dialog";

    @AfterViews
    public void afterViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        String saved = PreferenceUtils.loadString(getApplicationContext(), PreferenceUtils.PREF_PRIVACY_SETTING);
        // valueOfWithNull turns the saved string into a setting. fillSetting's default case leaves
        // every button unchecked for any value without its own case.
        mSetting = PrivacySetting.valueOfWithNull(saved);

        fillSetting();
    }

    private void fillSetting() {
        RadioButton button;
        switch (mSetting) {
            case ALL: button = radioUploadAll; break;
            case OUTDOOR_ONLY: button = radioUploadOutdoorOnly; break;
            case NONE: button = radioDoNotUpload; break;
            default:                return;
        }
        button.setChecked(true);
    }

    private void save(PrivacySetting setting) {
        mSetting = setting;
        // The enum's toString is the value that afterViews later reads back.
        PreferenceUtils.saveString(getApplicationContext(), PreferenceUtils.PREF_PRIVACY_SETTING, mSetting.toString());
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the toolbar's up button, so closing always uses the
        // slide-close animation.
        overridePendingTransition(R.anim.slide_close_enter, R.anim.slide_close_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Click(R.id.radioUploadAll)
    void onClickRadioUploadAll() {
        save(PrivacySetting.ALL);
    }

    @Click(R.id.radioUploadOutdoorOnly)
    void onClickRadioUploadOutdoorOnly() {
        save(PrivacySetting.OUTDOOR_ONLY);
    }

    @Click(R.id.radioDoNotUpload)
    void onClickRadioDoNotUpload() {
        // The tap has already checked the radio button, but nothing is saved until the dialog's
        // positive button is pressed.
        ConfirmDialogFragment_.builder()
                .title(getString(R.string.AN_alertt_noupload))
                .message(getString(R.string.AN_alertbd_noupload))
                .tag(TAG_DO_NOT_SHARE_DIALOG)
                .positiveButton(getString(R.string.AN_alertbt_noupload))
                .negativeButton(getString(android.R.string.cancel))
                .build()
                .show(getSupportFragmentManager(), TAG_DO_NOT_SHARE_DIALOG);
    }

    @Override
    public void onPositiveButtonClicked(String tag) {
        if (TAG_DO_NOT_SHARE_DIALOG.equals(tag)) {
            save(PrivacySetting.NONE);
        }
    }

    @Override
    public void onNegativeButtonClicked(String tag) {
        if (TAG_DO_NOT_SHARE_DIALOG.equals(tag)) {
            // Checks the button of the setting still stored, undoing the visual change from the
            // tap.
            fillSetting();
        }
    }

}
