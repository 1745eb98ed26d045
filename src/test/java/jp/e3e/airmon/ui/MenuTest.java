/*
 * Drives the menu list, CSV export and privacy setting screens under Robolectric and checks what
 * each tap starts or stores. The tap helper clicks one list row, drains the main looper and
 * reports the next started activity: its class name, or its data string when the intent has no
 * component. The answer helper finds a dialog fragment by tag and presses one of its buttons. The
 * CSV test seeds readings through ResultScreenTest.store and uses TestSupport.waitFor, because the
 * mail intent only appears after the export has had time to run.
 */
package jp.e3e.airmon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import jp.e3e.airmon.AgreeActivity_;
import jp.e3e.airmon.ConnectManualActivity_;
import jp.e3e.airmon.FirmwareUpdateActivity_;
import jp.e3e.airmon.MenuListActivity_;
import jp.e3e.airmon.PrivacySettingActivity_;
import jp.e3e.airmon.R;
import jp.e3e.airmon.TestSupport;
import jp.e3e.airmon.TutorialActivity_;
import jp.e3e.airmon.utils.PreferenceUtils;

/** The menu, the CSV export and the privacy setting. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when the tap started nothing, which is how row 2 is recognised: it opens a
     * dialog, not an activity. getNextStartedActivity also consumes the intent, so each tap sees
     * only its own result.
     */
    private static String tap(MenuListActivity_ menu, int position) {
        ListView list = menu.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        // Runs work the click posted to the main thread before the started intent is inspected.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // An implicit intent, like the one from row 5, has no component, so it is identified by
        // its data string instead.
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName();
    }

    /**
     * The tag must already belong to a showing DialogFragment, or the cast and getDialog call
     * fail. The button is one of the DialogInterface.BUTTON_* constants.
     */
    private static void answer(FragmentActivity activity, String tag, int button) {
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) confirm.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuOpensEachEntry() {
        MenuListActivity_ menu = Robolectric.buildActivity(MenuListActivity_.class).setup().get();
        // Six rows, checked below in order from position 0 to 5.
        assertEquals(6, ((ListView) menu.findViewById(R.id.list)).getCount());
        assertEquals(FirmwareUpdateActivity_.class.getName(), tap(menu, 0));
        assertEquals(AgreeActivity_.class.getName(), tap(menu, 1));
        assertEquals(null, tap(menu, 2));
        // Row 2 shows the "csv output" confirmation, which both the dialog check here and the CSV
        // test rely on.
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("csv output") != null);
        assertEquals(TutorialActivity_.class.getName(), tap(menu, 3));
        assertEquals(ConnectManualActivity_.class.getName(), tap(menu, 4));
        assertEquals("http://product-site.example/support", tap(menu, 5));
    }

    @Test
    public void csvExportMailsAllReadings() throws Exception {
        // numbers keep their decimal point where the phone writes a comma
        Locale.setDefault(Locale.GERMANY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Temperature and humidity are stored in tenths, so 235 is written as 23.5 and 505 as 50.5
        // in the file.
        ResultScreenTest.store(new int[]{10, 20, 235, 400, 1}, new int[]{120, 30, 250, 505, 2});
        MenuListActivity_ menu = Robolectric.buildActivity(MenuListActivity_.class).setup().get();
        File csv = new File(menu.getExternalFilesDir(null), "airmon.csv");
        tap(menu, 2);
        answer(menu, "csv output", DialogInterface.BUTTON_NEGATIVE);
        // Declining the confirmation must write no file.
        assertTrue(!csv.exists());

        tap(menu, 2);
        answer(menu, "csv output", DialogInterface.BUTTON_POSITIVE);
        // peek leaves the intent in place, so the next line can still take it.
        TestSupport.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent mail = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromFile(csv), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line per stored reading.
        assertEquals(3, lines.size());
        // Rows come newest first: the reading stored second, one minute later, precedes the first.
        assertTrue(lines.get(1).startsWith("120,30,25.0,50.5,35.69,139.69,2024-05-06 07:09:00"));
        assertTrue(lines.get(2).startsWith("10,20,23.5,40.0,35.69,139.69,2024-05-06 07:08:00"));
    }

    @Test
    public void privacyChoiceIsSavedAndNoUploadAsksFirst() {
        PrivacySettingActivity_ privacy = Robolectric.buildActivity(PrivacySettingActivity_.class).setup().get();
        RadioButton all = privacy.findViewById(R.id.radioUploadAll);
        RadioButton outdoor = privacy.findViewById(R.id.radioUploadOutdoorOnly);
        RadioButton none = privacy.findViewById(R.id.radioDoNotUpload);
        // "Upload all" is the starting choice when nothing is saved.
        assertTrue(all.isChecked());
        outdoor.performClick();
        // Choosing outdoor-only is saved at once, with no confirmation.
        assertEquals("OUTDOOR_ONLY", PreferenceUtils.loadString(app, "privacySetting"));

        none.performClick();
        ShadowLooper.idleMainLooper();
        // Declining the "do not share" confirmation puts the radio back on the previous choice and
        // leaves the saved value unchanged.
        answer(privacy, "do not share dialog", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(outdoor.isChecked());
        assertEquals("OUTDOOR_ONLY", PreferenceUtils.loadString(app, "privacySetting"));
        none.performClick();
        ShadowLooper.idleMainLooper();
        answer(privacy, "do not share dialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals("NONE", PreferenceUtils.loadString(app, "privacySetting"));

        // The home (up) item finishes the screen.
        shadowOf(privacy).clickMenuItem(android.R.id.home);
        assertTrue(privacy.isFinishing());
    }
}
