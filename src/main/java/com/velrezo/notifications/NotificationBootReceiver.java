/*
 * On any broadcast it receives, this receiver reschedules the daily notification alarm through
 * NotificationAlarm.set.
 */
package com.velrezo.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationAlarm alarm = new NotificationAlarm();
        alarm.set(context);
    }
}
