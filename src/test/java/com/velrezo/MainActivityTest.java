/*
 * Drives MainActivity under Robolectric: which game list fills the grid, what a tap on an entry
 * opens, the share, rate and back buttons, the rate dialog's visit counting and the consent form
 * shown at start. Each test begins with Host.reset, so Common's settings are as shipped, and
 * clicks are checked through the intents the shadow application records.
 */
package com.velrezo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.velrezo.activities.MainActivity;
import com.velrezo.activities.PlayActivity;
import com.velrezo.activities.SplashActivity;
import com.velrezo.models.Game;
import com.velrezo.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a game with only name, orientation and link set, the fields these tests vary.
     */
    private static Game game(String name, int orientation, String link) {
        Game game = new Game();
        game.name = name;
        game.orientation = orientation;
        game.link = link;
        return game;
    }

    @Test
    public void theGridShowsTheBundledGamesAndATapOpensTheGame() {
        // Nothing is stored and no list was set, so the grid falls back to the three games bundled
        // in Common.GAMES.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.game_grid);

        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Bubble Touch", ((Game) grid.getAdapter().getItem(1)).name);
        // The list is also saved, since getGamesList reads it back from preferences.
        assertEquals(3, Common.getGamesList(app).size());
        // A null convertView makes the adapter inflate a new cell.
        assertNotNull(grid.getAdapter().getView(1, null, grid));

        // Tapping a game starts PlayActivity, finishes the grid and saves the game both on the App
        // and in preferences.
        grid.performItemClick(null, 1, 1);
        assertEquals(PlayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("Bubble Touch", app.getGame().name);
        assertEquals("Bubble Touch", Common.getCurrentGame(app, "GameName"));
        assertEquals(app.getGames().get(1).link, Common.getCurrentGame(app, "GameLink"));
    }

    @Test
    public void storeAndWebEntriesOpenTheirLinks() {
        // The list is set on the App before the activity is built, so the grid uses it instead of
        // the bundled one.
        app.setGames(new ArrayList<>(Arrays.asList(game("Puzzles", 5, "market://details?id=com.velrezo.puzzles"),
                game("More", 6, "https://games.velrezo.example/more"))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.game_grid);

        grid.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.velrezo.puzzles", shadowOf(app).getNextStartedActivity().getDataString());
        grid.performItemClick(null, 1, 1);
        assertEquals("https://games.velrezo.example/more", shadowOf(app).getNextStartedActivity().getDataString());
        // Link entries open their URL in place: the grid stays open and no current game is saved,
        // so GameLink keeps its default empty text.
        assertFalse(main.isFinishing());
        assertEquals("", Common.getCurrentGame(app, "GameLink"));

        // With no store app the same page opens on the web store.
        String web = "https://play.google.com/store/apps/details?id=com.velrezo.puzzles";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        grid.performItemClick(null, 0, 0);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoListAtAllTheGridGoesBackToTheSplash() {
        // With neither a stored list nor a usable bundled one, the grid starts SplashActivity and
        // finishes.
        Common.GAMES = "no list";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theShareButtonsShareTheAppsLink() {
        Common.GOOGLE_APP_URL = "https://play.google.com/store/apps/details?id=com.velrezo";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each share button opens a chooser wrapping a send intent whose text is share_text, a
        // space, then GOOGLE_APP_URL.
        for (int id : new int[] {R.id.share_fb, R.id.share_tw, R.id.share_gp, R.id.share_all}) {
            main.findViewById(id).performClick();
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(app.getString(R.string.share_text) + " " + Common.GOOGLE_APP_URL,
                    send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void theRateButtonRecordsTheRatingAndOpensTheStore() {
        // One visit is counted first, so this launch sees 1, which is not a multiple of
        // VIEWS_COUNT, and no rate dialog comes.
        Common.addVisit(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(Host.dialogWith(R.id.btn_rate));

        main.findViewById(R.id.share_rate).performClick();
        assertTrue(Common.getRatedState(app));
        // The store link is built from the package name.
        assertEquals("market://details?id=com.velrezo", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theRateDialogComesEveryViewsCountVisitsUntilRated() {
        // The first launch sees 0 visits, a multiple of VIEWS_COUNT, so the dialog shows, and the
        // launch counts one visit.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog rate = Host.dialogWith(R.id.btn_rate);
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btn_later).performClick();
        assertFalse(rate.isShowing());
        assertFalse(Common.getRatedState(app));
        assertEquals(1, Common.getVisitCount(app));

        // Visits are raised to 10, the next multiple, so the dialog comes again.
        while (Common.getVisitCount(app) < Common.VIEWS_COUNT) {
            Common.addVisit(app);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        rate = Host.dialogWith(R.id.btn_rate);
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btn_rate).performClick();
        assertTrue(Common.getRatedState(app));
        assertEquals("market://details?id=com.velrezo", shadowOf(app).getNextStartedActivity().getDataString());

        // After rating, visits go from 11 up to 20, so the next launch would be due a dialog. The
        // dismissed dialog is still the last one holding btn_rate, so a shown dialog there would
        // mean a new one appeared despite the rating.
        while (Common.getVisitCount(app) % Common.VIEWS_COUNT != 0) {
            Common.addVisit(app);
        }
        rate.dismiss();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Host.dialogWith(R.id.btn_rate).isShowing());
    }

    @Test
    public void backOpensTheExitDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Back shows the exit dialog: its close button only dismisses it, while its exit button
        // dismisses it and finishes the activity.
        main.onBackPressed();
        Dialog exit = Host.dialogWith(R.id.btn_exit);
        exit.findViewById(R.id.btn_close).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        exit = Host.dialogWith(R.id.btn_exit);
        exit.findViewById(R.id.btn_exit).performClick();
        assertFalse(exit.isShowing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void consentFormOpensOnStartAndFromTheSettingsButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A consent form comes up at start as an alert dialog listing two choices.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertEquals(2, form.getListView().getAdapter().getCount());
        form.dismiss();

        // With the shipped settings the share_gp button is hidden and the settings button shown,
        // and its click opens a new form rather than the dismissed one.
        assertEquals(View.GONE, main.findViewById(R.id.share_gp).getVisibility());
        View settings = main.findViewById(R.id.share_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != form && again.isShowing());
    }
}
