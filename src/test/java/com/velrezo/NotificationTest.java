/*
 * Tests the daily game notification. NotificationAlarm arms a repeating wake-up alarm whose
 * broadcast reaches a receiver that starts NotificationService, a boot broadcast arms the alarm
 * again, and the service posts one notification only when the autoNotifications preference is on.
 * In the last test, images come from a local GameListServer, so the big picture can be checked
 * without the real image host.
 */
package com.velrezo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velrezo.activities.SplashActivity;
import com.velrezo.notifications.NotificationAlarm;
import com.velrezo.notifications.NotificationData;
import com.velrezo.notifications.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import gamelist.GameListServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private App app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = (App) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // The earliest alarm still scheduled, or null when there is none.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Runs the service once, as the receiver starts it, and gives what it posted. */
    private List<Notification> runService() {
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        service.startCommand(0, 1);
        // The service stops itself when it is done, so the looper is run until then, for at most
        // 10 s, before the service is destroyed.
        assertTrue(Host.runUntil(() -> shadowOf(service.get()).isStoppedBySelf()));
        service.destroy();
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void theDailyAlarmStartsTheServiceThroughTheReceiver() throws Exception {
        // A zone where it is now 21:00, past the alarm's time of day.
        TimeZone zone = TimeZone.getDefault();
        // Epoch millis mod one day gives the UTC time of day, so offset is the zone shift that
        // makes local time 21:00. For example, at 03:00 UTC the offset is 18 h, which is too
        // large, so the next line takes 18 - 24 = -6 h, and 03:00 - 6 h = 21:00.
        long offset = 21 * AlarmManager.INTERVAL_HOUR - Calendar.getInstance().getTimeInMillis() % AlarmManager.INTERVAL_DAY;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset < 12 * AlarmManager.INTERVAL_HOUR ? offset : offset - AlarmManager.INTERVAL_DAY), "evening"));
        ShadowAlarmManager.ScheduledAlarm alarm;
        Calendar at = Calendar.getInstance();
        try {
            new NotificationAlarm().set(app);
            alarm = alarm();
            // 17:41 is already past at 21:00, so the alarm must fall on the next day's 17:41,
            // after now.
            assertTrue(alarm.getTriggerAtMs() > at.getTimeInMillis());
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(41, at.get(Calendar.MINUTE));
        } finally {
            // The default zone is shared by the whole JVM, so it is put back even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Firing the alarm's PendingIntent and running the looper delivers the broadcast, and the
        // receiver then starts NotificationService.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theBootReceiverArmsTheAlarmAgain() {
        assertNull(alarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(alarm());
    }

    @Test
    public void aGameIsPostedOnlyWithAutoNotificationsOn() throws Exception {
        // The preference is off as shipped, so nothing is posted.
        assertTrue(runService().isEmpty());

        Host.prefs().edit().putBoolean("autoNotifications", true).apply();
        List<Notification> posted = runService();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(Arrays.asList(NotificationData.GAMES_NAMES).contains(title));
        // The image host is out of reach here, so the plain notification is posted.
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        // A tap on the notification opens SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDownloadedImageMakesABigPicture() throws Exception {
        // GAMES_IMAGES is a shared static, so the original array is kept and put back in finally.
        String[] images = NotificationData.GAMES_IMAGES;
        // The server serves the app's raw resources from disk, through a path relative to the
        // working directory.
        HttpServer server = GameListServer.start(Paths.get("src/main/res/raw").toAbsolutePath());
        try {
            NotificationData.GAMES_IMAGES = new String[images.length];
            // Every entry points at logo.png, so whichever game the service picks has a reachable
            // image.
            Arrays.fill(NotificationData.GAMES_IMAGES, GameListServer.url(server, "logo.png"));
            Host.prefs().edit().putBoolean("autoNotifications", true).apply();

            Notification notification = runService().get(0);
            assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            NotificationData.GAMES_IMAGES = images;
            server.stop(0);
        }
    }
}
