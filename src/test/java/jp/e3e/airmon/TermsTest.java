/*
 * Tests the splash, terms and update-notice screens and the locale rule that picks terms text. The
 * helpers chain: launch() creates the splash and advances 2 s, next() polls until a screen has
 * been started and takes its intent, and agree() clicks agree on an AgreeActivity built from that
 * intent. Agreement is stored in the agreeVer and agreeTermsDate preferences, and a later launch
 * reads them to skip the terms. Locale.setDefault changes between cases decide the language.
 */
package jp.e3e.airmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Locale;

import jp.e3e.airmon.utils.PreferenceUtils;

/** Launch, terms and the update notice, and the language rule they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    private static Intent next(Activity a) {
        // peek does not consume the intent, so polling can repeat until it appears and get then
        // takes it once.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String screen(Intent i) {
        // The short class name is relative to the package, such as ".AgreeActivity_".
        return i.getComponent().getShortClassName();
    }

    /** Starts the launcher and lets its 2 s splash pass; the 10 s timeout stays pending. */
    private static Intent launch() {
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        // Advances only past the 2 s splash; the 10 s timeout stays queued and does not fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next(splash);
    }

    private static AgreeActivity_ agree(Intent terms) {
        AgreeActivity_ agree = Robolectric.buildActivity(AgreeActivity_.class, terms).setup().get();
        agree.findViewById(R.id.buttonAgree).performClick();
        return agree;
    }

    @Test
    public void launchShowsTermsInPhoneLanguageThenResultOnceAgreed() throws Exception {
        // A local socket with backlog 1 that never accepts, so requests get no answer and only the
        // splash's 10 s timeout ends the wait; idleFor(11) passes it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("airmon.server", "http://127.0.0.1:" + silent.getLocalPort());
            SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            Intent bundled = shadowOf(splash).getNextStartedActivity();
            assertEquals(".AgreeActivity_", screen(bundled));
            // On timeout, the splash sends the bundled terms from R.string.TERMS, marked with
            // version OFFLINE.
            assertEquals("OFFLINE", bundled.getStringExtra("termsVersion"));
            assertEquals(splash.getString(R.string.TERMS), bundled.getStringExtra("terms"));
        }
        TestSupport.server();
        // Each case is a language, a country and the heading the server's terms must start with in
        // that locale.
        String[][] cases = {{"en", "US", "Terms of use"}, {"ja", "JP", "利用規約"}, {"zh", "CN", "使用条款"}};
        Intent terms = null;
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            terms = launch();
            assertEquals(".AgreeActivity_", screen(terms));
            assertTrue(terms.getStringExtra("terms").startsWith(c[2]));
            assertEquals("2", terms.getStringExtra("termsVersion"));
        }
        // Agrees to the last case's terms and consumes the started result screen, so the next
        // launch starts from stored agreement.
        next(agree(terms));
        assertEquals(".ResultActivity_", screen(launch()));
        TestSupport.noNetwork();
        // With the network off, an agreed user still goes straight to the result screen.
        assertEquals(".ResultActivity_", screen(launch()));
    }

    @Test
    public void agreeingStoresVersionAndDateAndMenuOnlyShowsTerms() {
        // Terms date 1717200000 must be stored unchanged as agreeTermsDate.
        Intent fromSplash = AgreeActivity_.intent(RuntimeEnvironment.getApplication())
                .termsVersion("2").terms("T2").termsDate(1717200000L).get();
        AgreeActivity_ agree = Robolectric.buildActivity(AgreeActivity_.class, fromSplash).setup().get();
        assertEquals("T2", ((TextView) agree.findViewById(R.id.textTerms)).getText().toString());
        agree.findViewById(R.id.buttonAgree).performClick();
        assertEquals(".ResultActivity_", screen(shadowOf(agree).getNextStartedActivity()));
        assertTrue(agree.isFinishing());
        assertEquals("2", PreferenceUtils.loadString(agree, "agreeVer"));
        assertEquals(1717200000L, (long) PreferenceUtils.loadLong(agree, "agreeTermsDate"));

        // Removing agreeVer before opening the terms from the menu, with no extras, shows that
        // this path never stores it again.
        PreferenceUtils.remove(agree, "agreeVer");
        AgreeActivity_ fromMenu = agree(AgreeActivity_.intent(agree).get());
        assertEquals(agree.getString(R.string.TERMS), ((TextView) fromMenu.findViewById(R.id.textTerms)).getText().toString());
        assertNull(shadowOf(fromMenu).getNextStartedActivity());
        assertTrue(fromMenu.isFinishing());
        assertNull(PreferenceUtils.loadString(agree, "agreeVer"));
    }

    @Test
    public void updateNoticeSkipStoresVersionNextGoesOn() {
        TestSupport.server();
        // Version 7 is what Skip must store, and "2.0" is the name the message must show.
        Intent notice = ForceUpdateActivity_.intent(RuntimeEnvironment.getApplication())
                .latestVersion(7).latestVersionName("2.0").get();
        ForceUpdateActivity_ update = Robolectric.buildActivity(ForceUpdateActivity_.class, notice).setup().get();
        assertTrue(update.message.getText().toString().contains("2.0"));
        update.findViewById(R.id.buttonSkip).performClick();
        Intent terms = next(update);
        // Skip stores the version, then goes on to the terms because no agreement is stored yet.
        assertEquals(7, (int) PreferenceUtils.loadInt(update, "ignoreUpdateVer"));
        assertEquals(".AgreeActivity_", screen(terms));
        assertTrue(terms.getStringExtra("terms").startsWith("Terms of use"));

        // With agreement "2" stored, Next skips the terms and opens the result screen.
        PreferenceUtils.saveString(update, "agreeVer", "2");
        update = Robolectric.buildActivity(ForceUpdateActivity_.class, notice).setup().get();
        update.findViewById(R.id.buttonNext).performClick();
        assertEquals(".ResultActivity_", screen(next(update)));
        assertTrue(update.isFinishing());
    }

    @Test
    public void languageTextFollowsDefaultLocale() {
        // get() without setup() only constructs the activity, which is enough for getLanguageText.
        AgreeActivity_ a = Robolectric.buildActivity(AgreeActivity_.class).get();
        // zh_CN and zh_HK pick the first argument, zh_TW the second, ja and ko their own, and any
        // other locale, British English included, the "en" argument.
        String[][] cases = {{"zh", "CN", "s"}, {"zh", "TW", "t"}, {"zh", "HK", "s"}, {"ja", "JP", "ja"},
                {"ko", "KR", "ko"}, {"fr", "FR", "en"}, {"en", "GB", "en"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            assertEquals(c[0] + c[1], c[2], a.getLanguageText("s", "t", "en", "ja", "ko"));
        }
    }
}
