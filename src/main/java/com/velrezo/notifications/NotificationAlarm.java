/*
 * Schedules a daily wake-up broadcast to NotificationReceiver at 17:41 local time and replaces any
 * earlier schedule for the same intent.
 */
package com.velrezo.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NotificationAlarm {

    public void set(Context context) {
        // Request code 0 and the same target yield a matching PendingIntent on every call, so the
        // cancel below removes the earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationReceiver.class), 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 41);
        // A time already past today would fire at once, so the first alarm is tomorrow's.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        alarmManager.cancel(alarmIntent);
        // The alarm repeats once a day, counting from that first trigger time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

}
