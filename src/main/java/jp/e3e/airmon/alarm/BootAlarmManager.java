/*
 * Schedules the one reminder alarm that wakes AlarmReceiver, carrying the number of reminders
 * already shown as an extra. setTimer() starts the chain three days out, AlarmReceiver calls
 * setTimer(int, int) for each later step, and cancelTimer() stops the chain.
 */
package jp.e3e.airmon.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootAlarmManager {

    /**
     * リマインダ用のアラーム設定のID：固定値
     */
    static final int REQUEST_CODE_REMINDER = 1000;

    static final String EXTRA_NOTIFY_COUNT = "notifyCount";


    // days from the previous reminder to the one with notifyCount 1, 2, 3, 4
    static final int NOTIFY_1 = 4;
    static final int NOTIFY_2 = 7;
    static final int NOTIFY_3 = 7;
    static final int NOTIFY_4 = 7;

    // notify date
    private static final int NOTIFY_DATE_0 = 3;
    private static final int NOTIFY_DATE_1 = 7;
    private static final int NOTIFY_DATE_2 = 14;
    private static final int NOTIFY_DATE_3 = 21;
    private static final int NOTIFY_DATE_4 = 28;

    final Context mContext;

    public BootAlarmManager(Context context) {
        // Keeps the application context so an instance never holds on to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * リマインダ用のアラーム設定を削除する
     */
    public void cancelTimer() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        // Matches the alarm set in setTimer by component and request code; extras are not part of
        // the match, so any notifyCount is found.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_REMINDER, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }

    /**
     * リマインダ用のアラームを設定する
     * 初回は3日後に通知する。
     */
    public void setTimer() {
        setTimer(NOTIFY_DATE_0, 0);
    }

    void setTimer(int beforeDays, int notifyCount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Adds calendar days and keeps the time of day: 3 days at 09:00 gives 09:00 three days
        // later.
        calendar.add(Calendar.DATE, beforeDays);
        long selectedTime = calendar.getTimeInMillis();


        //アラームの呼び出し先設定
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmReceiver.class);

        //実行回数を格納する
        intent.putExtra(EXTRA_NOTIFY_COUNT, notifyCount);

        // Cancelling first clears any earlier reminder with this request code, so only one is
        // pending; the new PendingIntent then carries the new notifyCount.
        PendingIntent alreadyPendingIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_REMINDER, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(alreadyPendingIntent);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_REMINDER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, selectedTime, pendingIntent);
    }
}
