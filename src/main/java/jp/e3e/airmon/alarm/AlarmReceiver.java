/*
 * Shows the reminder notification when the alarm set by BootAlarmManager fires, choosing its text
 * from the notifyCount extra, then schedules the next reminder with the count raised by one. The
 * chain runs counts 0 to 4, landing on days 3, 7, 14, 21 and 28 after the first setTimer() call,
 * and count 4 schedules nothing more.
 */
package jp.e3e.airmon.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import jp.e3e.airmon.R;
import jp.e3e.airmon.SplashActivity_;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Tag paired with id 1 for every reminder, so each new one replaces the last and
     * removeNotification can cancel it.
     */
    private static String TAG = "airmon";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Days until the next reminder: counts 1 to 3 keep this default of 7, while count 0 uses 4
        // so that day 3 plus 4 lands on day 7.
        int beforeDays = 7;
        int resId = 0;
        int notifyCount = intent.getIntExtra(BootAlarmManager.EXTRA_NOTIFY_COUNT, 0);

        if (notifyCount == 0) {
            resId = R.string.AN_localn_3day;
            beforeDays = BootAlarmManager.NOTIFY_1;
        } else if (notifyCount == 1) {
            resId = R.string.AN_localn_7day;
        } else if (notifyCount == 2) {
            resId = R.string.AN_localn_14day;
        } else if (notifyCount == 3) {
            resId = R.string.AN_localn_21day;
        } else if (notifyCount == 4) {
            resId = R.string.AN_localn_28day;
            // Day 28 is the last reminder; zero skips the rescheduling below.
            beforeDays = 0;
        } else {
            // 5回通知した後は終了
            return;
        }

        String title = context.getString(R.string.app_name);
        String content = context.getString(resId);

        Intent subIntent = new Intent(context, SplashActivity_.class);
        // Tapping opens the splash screen; NEW_TASK is needed because a receiver starts the
        // activity outside any existing task.
        subIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                subIntent,
                0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(TAG, 1, notification);

        if (beforeDays > 0) {
            BootAlarmManager bootAlarmManager = new BootAlarmManager(context);
            bootAlarmManager.setTimer(beforeDays, notifyCount + 1);
        }
    }

    public static void removeNotification(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(TAG, 1);
    }
}
