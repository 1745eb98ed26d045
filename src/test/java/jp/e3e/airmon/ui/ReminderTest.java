/*
 * Tests the chain of local reminders that closing the result screen schedules, through
 * Robolectric's alarm and notification shadows. daysToNext turns the gap to the next scheduled
 * alarm into whole days. fire sends that alarm's PendingIntent and returns the notification posted
 * with tag "airmon" and id 1. Each test first stores the skip marker as the device id, then builds
 * the result screen, and freshProcess zeroes the screen's static open count by reflection before
 * every test.
 */
package jp.e3e.airmon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import jp.e3e.airmon.R;
import jp.e3e.airmon.ResultActivity;
import jp.e3e.airmon.ResultActivity_;
import jp.e3e.airmon.SplashActivity_;
import jp.e3e.airmon.utils.PreferenceUtils;

/** Reminders 3, 7, 14, 21 and 28 days after the result screen is left. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void freshProcess() throws Exception {
        // a static count of open result screens: those other tests leave open would keep it above 0
        Field count = ResultActivity.class.getDeclaredField("activityCount");
        count.setAccessible(true);
        count.setInt(null, 0);
    }

    /** Days until the pending reminder, or -1 when none is set. */
    private long daysToNext() {
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // Rounding absorbs the milliseconds between scheduling and reading the clock: 3 days less
        // 5 ms is 2.99999… days, which rounds to 3.
        return next == null ? -1 : Math.round((next.getTriggerAtMs() - System.currentTimeMillis()) / 86400000.0);
    }

    /** The system fires the pending reminder. */
    private Notification fire() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow, so afterwards daysToNext sees
        // only what the fired reminder scheduled itself.
        PendingIntent reminder = alarms.getNextScheduledAlarm().operation;
        reminder.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(notices).getNotification("airmon", 1);
    }

    @Test
    public void remindersFollowLastUseAndOpenTheApp() throws Exception {
        PreferenceUtils.saveString(app, PreferenceUtils.PREF_DEVICE_UDID, PreferenceUtils.DEVICE_SKIPPED);
        ActivityController<ResultActivity_> result = Robolectric.buildActivity(ResultActivity_.class).setup();
        // No reminder is pending while a result screen is open.
        assertEquals(-1, daysToNext());
        result.destroy();
        // Destroying the last open screen schedules the first reminder 3 days out.
        assertEquals(3, daysToNext());

        Notification day3 = fire();
        assertEquals(app.getString(R.string.AN_localn_3day), shadowOf(day3).getContentText());
        Intent open = shadowOf(day3.contentIntent).getSavedIntent();
        assertEquals(SplashActivity_.class.getName(), open.getComponent().getClassName());
        // Handling the day-3 reminder schedules the next one 4 days later, on day 7.
        assertEquals(4, daysToNext());

        // Opening the screen again cancels the pending alarm and removes the shown notification.
        Robolectric.buildActivity(ResultActivity_.class).setup();
        assertEquals(-1, daysToNext());
        assertNull(shadowOf(notices).getNotification("airmon", 1));
    }

    @Test
    public void reminderChainEndsOnDay28() throws Exception {
        PreferenceUtils.saveString(app, PreferenceUtils.PREF_DEVICE_UDID, PreferenceUtils.DEVICE_SKIPPED);
        Robolectric.buildActivity(ResultActivity_.class).setup().destroy();
        // Gaps between reminders: day 3 to 7 is 4, then 7 each to days 14, 21 and 28. The -1 means
        // the day-28 reminder schedules nothing.
        int[] gaps = {4, 7, 7, 7, -1};
        int[] texts = {R.string.AN_localn_3day, R.string.AN_localn_7day, R.string.AN_localn_14day, R.string.AN_localn_21day, R.string.AN_localn_28day};
        for (int i = 0; i < gaps.length; i++) {
            assertEquals(app.getString(texts[i]), shadowOf(fire()).getContentText());
            assertEquals(gaps[i], daysToNext());
        }
    }
}
