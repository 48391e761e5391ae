/*
 * Robolectric tests that run SplashActivity against GameListServer, a local HTTP server on a free
 * loopback port. One case is a good list; others are a list already in memory, no network, a 404
 * and a JSON value of the wrong type. Each test checks what ends up in App, Common and
 * preferences, which toast or dialog shows and that the splash moves on to MainActivity or
 * finishes. setUp starts a fresh server on the stubs folder and tearDown stops it, so
 * Common.GAMES_URL must be rebuilt from the current server in each test.
 */
package com.velrezo;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.velrezo.activities.MainActivity;
import com.velrezo.activities.SplashActivity;
import com.velrezo.models.Game;
import com.velrezo.notifications.NotificationReceiver;
import com.velrezo.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import gamelist.GameListServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private HttpServer server;
    private App app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The stubs folder is resolved against the working directory, so tests must run from the
        // project root.
        server = GameListServer.start(Paths.get("stubs").toAbsolutePath());
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void loadKeepsTheListAndSettingsArmsTheAlarmAndOpensTheGrid() throws Exception {
        // The URL is set before the activity is built because the load starts during setup.
        Common.GAMES_URL = GameListServer.url(server, "games.json");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = Host.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(5, app.getGames().size());
        assertEquals("Block Pile", app.getGames().get(0).name);
        // The five games and two house ads are both held in memory by App and kept through Common.
        assertEquals(5, Common.getGamesList(app).size());
        assertEquals(2, app.getHouseAds().size());
        assertEquals(2, Common.getHouseAdsList(app).size());
        // Loading turns on autoNotifications and arms the daily alarm checked below.
        assertTrue(Host.prefs().getBoolean("autoNotifications", false));
        assertTrue(Common.ADMOB_GRID_ON);
        assertTrue(Common.REWRITE_MORE_GAMES);
        assertEquals(90, Common.INTERSTITIAL_ADS_INTERVAL);
        assertEquals("market://search?q=velrezo", Common.MORE_INGAMES_URL);
        assertEquals(4, Common.BLOCKED_CONTENT.size());
        assertEquals("logo", Common.BLOCKED_CONTENT.get(1).replace);
        // ADMOB_GRID_ON from the response makes the next grid entry a first run again.
        assertTrue(Common.getFirstRun(app));

        // The alarm repeats every day and its PendingIntent targets NotificationReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aListInMemorySkipsTheLoad() throws Exception {
        // missing.json would give a 404 and an error toast. The absence of any toast proves the
        // list in memory skipped the request.
        Common.GAMES_URL = GameListServer.url(server, "missing.json");
        ArrayList<Game> games = new ArrayList<>();
        games.add(new Game());
        app.setGames(games);
        Robolectric.buildActivity(SplashActivity.class).setup();

        assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withNoNetworkTheDialogsOkClosesTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the splash show its offline dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // OK both dismisses the dialog and finishes the splash. No load ran, so App's list stays
        // null.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
        assertNull(app.getGames());
    }

    @Test
    public void aFailedResponseShowsTheErrorAndGoesOnToTheGrid() throws Exception {
        Common.GAMES_URL = GameListServer.url(server, "missing.json");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // runUntil's result is asserted, so the test fails if the error toast never appears.
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.json_error), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // After a failed response the splash still opens the grid, but App keeps no list.
        assertNull(app.getGames());
    }

    @Test
    public void aValueOfTheWrongTypeStopsTheSettingsAtThatKey() throws Exception {
        // The keys are ordered fullscreen, ads_interval, admob_grid_on. The string "often" where a
        // number is read stops parsing there, so IF_FULLSCREEN is set but ADMOB_GRID_ON is not.
        Path folder = Files.createTempDirectory("games");
        Files.write(folder.resolve("games.json"),
                "{\"games\":[],\"fullscreen\":true,\"ads_interval\":\"often\",\"admob_grid_on\":true}".getBytes());
        // A second server serves the temporary folder. It is stopped in finally because tearDown
        // only stops the shared one.
        HttpServer bad = GameListServer.start(folder);
        try {
            Common.GAMES_URL = GameListServer.url(bad, "games.json");
            Robolectric.buildActivity(SplashActivity.class).setup();

            assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null));
            assertEquals(app.getString(R.string.json_error), ShadowToast.getTextOfLatestToast());
            // Settings before the bad key are applied, the ones after it are not.
            assertTrue(Common.IF_FULLSCREEN);
            assertFalse(Common.ADMOB_GRID_ON);
        } finally {
            bad.stop(0);
        }
    }
}
