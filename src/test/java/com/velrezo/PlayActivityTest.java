/*
 * Robolectric tests that build PlayActivity after putting a game into App or Common and setting
 * Common flags, then check what it loads into its WebView, which views show, which activities it
 * starts and how back, full screen and ads behave. Each test starts from Host.reset() and the App
 * instance, and sets its Common fields and current game before buildActivity(...).setup(), which
 * takes the activity through create, start and resume. Started activities are read from
 * Robolectric's queue on the application, where each read takes one intent off the queue.
 */
package com.velrezo;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrezo.activities.PlayActivity;
import com.velrezo.activities.SplashActivity;
import com.velrezo.ads.AdmobManager;
import com.velrezo.models.Game;
import com.velrezo.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * One URL serves as the game's link, the URL expected in the WebView and the URL handed to
     * onPageFinished.
     */
    static final String LINK = "http://s.media-host.example/games/dino-jump/";
    private App app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Only the link varies between tests; the name is fixed.
     */
    static Game game(String link) {
        Game game = new Game();
        game.name = "Dino Jump";
        game.link = link;
        return game;
    }

    /**
     * The view with id webview is a container whose first child is the WebView. A layout that puts
     * another view there makes this cast throw.
     */
    static WebView webView(PlayActivity play) {
        return (WebView) ((ViewGroup) play.findViewById(R.id.webview)).getChildAt(0);
    }

    @Test
    public void theGameLoadsAndTheSpinnerGivesWayToTheMoreGamesButton() {
        Common.SHOW_FLOATING_BTN = true;
        Common.MORE_GAMES_URL = "http://games.velrezo.example/more";
        Common.MORE_FLOAT_GAMES_URL = "http://games.velrezo.example/float";
        Common.setCurrentGame(app, game(LINK));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        WebView web = webView(play);
        View spinner = play.findViewById(R.id.loading_img);
        View menu = play.findViewById(R.id.menu);

        // Before the page finishes, the game is hidden, the spinner shows and the menu is
        // invisible.
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, menu.getVisibility());

        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand
        // through the client the activity installed.
        shadowOf(web).getWebViewClient().onPageFinished(web, LINK);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());

        // With SHOW_FLOATING_BTN on, the click hides the menu again and opens
        // MORE_FLOAT_GAMES_URL, not MORE_GAMES_URL.
        play.findViewById(R.id.moregamesicon).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(Common.MORE_FLOAT_GAMES_URL, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoCurrentGameTheFirstGameOfTheListPlays() {
        // No current game is set, so the activity takes index 0 of this one-game list and also
        // makes it App's current game.
        app.setGames(new ArrayList<>(Collections.singletonList(game(LINK))));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();

        assertEquals(LINK, shadowOf(webView(play)).getLastLoadedUrl());
        assertEquals(LINK, app.getGame().link);
    }

    @Test
    public void backReturnsToTheSplash() {
        Common.setCurrentGame(app, game(LINK));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        // The WebView is fetched before back so the check on about:blank is made on the same
        // instance.
        WebView web = webView(play);

        play.onBackPressed();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(play.isFinishing());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withTheBackOptionOnePressGoesBackOnce() {
        Common.IF_ONBACK = true;
        Common.setCurrentGame(app, game(LINK));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();

        // Both the down and the up event are sent. The second read of the queue must be empty, so
        // the pair starts the splash exactly once.
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withNoGameAtAllBackGoesToTheSplash() {
        // With an empty list the activity starts the splash during setup and finishes itself.
        app.setGames(new ArrayList<>());
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();

        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(play.isFinishing());
    }

    @Test
    public void fullScreenIsImmersive() {
        Common.IF_FULLSCREEN = true;
        Common.setCurrentGame(app, game(LINK));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();

        // Focus is given by hand. Masking with the two flags ignores any other system UI bits the
        // activity sets.
        play.onWindowFocusChanged(true);
        int flags = play.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN));
    }

    @Test
    public void theGameStartsAfterTheInterstitialAndTheDefaultHouseAd() throws Exception {
        Common.ADMOB_GAMES_ON = true;
        Common.NEW_APP_GAMES_ON = true;
        Common.NEW_APP_URL = "market://details?id=com.velrezo.newapp";
        Common.setCurrentGame(app, game(LINK));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();

        // The InterstitialAd stub closes a shown ad at once, so the game URL is already loaded
        // here even with the interstitial on.
        assertTrue(Host.adTimeout(AdmobManager.class) > 0);
        assertEquals(LINK, shadowOf(webView(play)).getLastLoadedUrl());
        // Clicking the house ad's view starts an intent whose data is NEW_APP_URL.
        Host.dialogWith(R.id.ad).findViewById(R.id.ad).performClick();
        assertEquals(Common.NEW_APP_URL, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
