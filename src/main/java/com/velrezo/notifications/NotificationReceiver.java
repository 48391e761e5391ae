package com.velrezo.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the daily alarm: starts the service that posts the game notification.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver posts nothing itself; the service does all of the work.
        context.startService(new Intent(context, NotificationService.class));
    }
}
