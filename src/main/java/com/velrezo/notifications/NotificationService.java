/*
 * A started service that picks a random game from NotificationData and posts a notification for
 * it, but only when the auto-notification preference is on. Each start takes a partial wake lock
 * if none is held yet, stores the context and runs PollTask off the main thread. The task reads
 * the preference and downloads the game's image to show a big-picture notification. If the
 * download fails it shows a plain notification instead. onPostExecute then calls stopSelf, and
 * onDestroy releases the wake lock.
 */
package com.velrezo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.velrezo.R;
import com.velrezo.activities.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class NotificationService extends Service {
    private String TAG = "NotificationService";
    private PowerManager.WakeLock mWakeLock;
    private Context context;

    private void handleIntent(Intent intent) {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running while the image downloads; it is taken once for
        // this service and released in onDestroy.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();
        }
        // PollTask reads this field on its background thread, so it must be set before execute.
        context = this;
        new PollTask().execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // Not sticky: if the process is killed, the system does not restart the service until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
    }


    /**
     * The range is inclusive: nextInt(max - min + 1) yields 0 to max-min, which is then shifted by
     * min, so randInt(0, 4) returns 0 through 4.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    private class PollTask extends AsyncTask<Void,Void,Void>{
        protected Void doInBackground(Void... dummy){
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);

            // The default is false, so nothing is posted until the preference has been set to
            // true.
            boolean autoNotification = prefs.getBoolean("autoNotifications", false);

            if (autoNotification) {

                // One index selects both the name and the image URL, so GAMES_IMAGES needs at
                // least as many entries as GAMES_NAMES.
                int random = randInt(0, NotificationData.GAMES_NAMES.length - 1);
                String title = NotificationData.GAMES_NAMES[random];
                String url = NotificationData.GAMES_IMAGES[random];

                try {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    // This is a blocking network read, which is allowed here because
                    // doInBackground runs off the main thread. Any IOException falls through to
                    // the plain text notification below.
                    InputStream image = (InputStream) new URL(url).getContent();
                    bigPictureStyle.bigPicture(BitmapFactory.decodeStream(image));
                    image.close();
                    bigPictureStyle.setSummaryText("Tap to play.");
                    showBigPictureStyleNotification(title, "Tap to play.", bigPictureStyle);
                } catch (IOException e) {
                    showNotification(title, "Tap to play.");
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // This runs on the main thread after the background work ends, whether or not a
            // notification was shown.
            stopSelf();
        }
    }

    private void showBigPictureStyleNotification(String title, String text, NotificationCompat.BigPictureStyle bigPictureStyle) {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens SplashActivity. CLEAR_TOP removes any activities above an
        // existing instance, and FLAG_ONE_SHOT lets the intent be used only once.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(bigPictureStyle);

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // showNotification also uses id 0, so each new notification replaces the previous one
        // instead of stacking.
        nm.notify(0, builder.build());
    }

    private void showNotification(String title, String text) {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(text);

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, builder.build());
    }
}
