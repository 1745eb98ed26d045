/*
 * Shared base for the app's screens: it picks one of five localized strings from the device's
 * default locale and sends error messages to MessageUtils. Its pause and resume overrides only
 * call the superclass.
 */
package jp.e3e.airmon;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import jp.e3e.airmon.utils.MessageUtils;

public abstract class AirmonBaseActivity extends AppCompatActivity {

    protected void finishOnUiThread() {
        finish();
    }

    protected String getLanguageText(String simplifiedChineseText, String traditionalChineseText,
                                     String englishText, String japaneseText, String koreanText) {
        Locale currentLocale = Locale.getDefault();
        String language = currentLocale.getLanguage();
        String country = currentLocale.getCountry();

        // The checks run from most to least specific. An exact zh_CN match is tested before zh_TW,
        // any other Chinese variant such as zh_HK falls back to simplified text, and ja and ko are
        // matched by language alone. Any other language, for example fr_FR, gets the English text.
        if (language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) &&
            country.equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            return simplifiedChineseText;
        } else if (language.equals(Locale.TRADITIONAL_CHINESE.getLanguage()) &&
            country.equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
            return traditionalChineseText;
        } else if (language.equals(Locale.CHINESE.getLanguage())) {
            return simplifiedChineseText;
        } else if (language.equals(Locale.JAPANESE.getLanguage())) {
            return japaneseText;
        } else if (language.equals(Locale.KOREAN.getLanguage())) {
            return koreanText;
        } else {
            return englishText;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Resolves a string resource on this activity and passes it to the String overload, so both
     * overloads end in the same MessageUtils call.
     */
    protected void showErrorMessage(int messageId) {
        String message = getString(messageId);
        showErrorMessage(message);
    }

    protected void showErrorMessage(String message) {
        MessageUtils.showError(this, message);
    }
}
