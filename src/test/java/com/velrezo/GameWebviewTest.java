/*
 * Exercises the WebViewClient and script bridge that PlayActivity sets on its game WebView:
 * request rules from Common.BLOCKED_CONTENT, the interstitial an ad rule or a highscore call
 * brings, and which links are kept from loading. setUp saves the current game, builds the activity
 * and takes the client from the WebView's shadow, so each test calls the client directly without
 * loading pages.
 */
package com.velrezo;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrezo.activities.PlayActivity;
import com.velrezo.ads.AdmobManager;
import com.velrezo.models.Request;
import com.velrezo.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Arrays;

import static com.velrezo.PlayActivityTest.LINK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameWebviewTest {
    private App app;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = (App) RuntimeEnvironment.getApplication();
        // In-game interstitials are off as shipped, so they are turned on for the ad assertions
        // below.
        Common.ADMOB_INGAME_ON = true;
        // The game is saved before the activity is built, since Common keeps the current game only
        // in preferences.
        Common.setCurrentGame(app, PlayActivityTest.game(LINK));
        web = PlayActivityTest.webView(Robolectric.buildActivity(PlayActivity.class).setup().get());
        client = shadowOf(web).getWebViewClient();
    }

    private static Request rule(String type, String request, String replace, boolean intercept) {
        Request rule = new Request();
        rule.type = type;
        rule.request = request;
        rule.replace = replace;
        rule.intercept = intercept;
        return rule;
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // readAllBytes needs Java 9 or later; the try closes the stream either way.
            return stream.readAllBytes();
        }
    }

    @Test
    public void blockedContentIsAnsweredInListOrder() throws Exception {
        // Traced in order: the tracker URL hits the first url rule and gets an empty body.
        // sponsor.png and banner.png match image rules and get the raw logo and empty resources.
        // other.png matches an image rule whose replacement has no resource, so it falls through
        // to the last url rule and gets an empty body. LINK matches nothing and yields null, which
        // leaves the load to the WebView.
        Common.BLOCKED_CONTENT = Arrays.asList(rule("url", "tracker.example", "", true),
                rule("image", "sponsor", "logo", true), rule("image", "banner", "empty", true),
                rule("image", "other", "unknown", true), rule("url", "other", "", true));

        assertEquals(0, bytes(client.shouldInterceptRequest(web, "http://tracker.example/t.js").getData()).length);
        assertArrayEquals(bytes(app.getResources().openRawResource(R.raw.logo)),
                bytes(client.shouldInterceptRequest(web, "http://cdn.example/sponsor.png").getData()));
        assertArrayEquals(bytes(app.getResources().openRawResource(R.raw.empty)),
                bytes(client.shouldInterceptRequest(web, "http://cdn.example/banner.png").getData()));
        // An image rule with another replacement falls through to the next rule.
        assertEquals(0, bytes(client.shouldInterceptRequest(web, "http://cdn.example/other.png").getData()).length);
        assertNull(client.shouldInterceptRequest(web, LINK));
        // No rule here is of type ad, so no interstitial deadline was set.
        assertEquals(0, Host.adTimeout(AdmobManager.class));
    }

    @Test
    public void anAdRuleShowsAnInterstitialAndStopsTheRulesUnlessItIntercepts() throws Exception {
        Common.BLOCKED_CONTENT = Arrays.asList(rule("ad", "", "", true), rule("url", "tracker", "", true));
        WebResourceResponse blocked = client.shouldInterceptRequest(web, "http://tracker.example/t.js");
        // The interstitial is shown on the main looper, so the looper is run before the deadline
        // is read.
        ShadowLooper.idleMainLooper();
        assertNotNull(blocked);
        assertTrue(Host.adTimeout(AdmobManager.class) > 0);

        // Clearing the deadline lets the second ad through despite the interval the first one
        // started.
        Host.resetAdTimers();
        Common.BLOCKED_CONTENT = Arrays.asList(rule("ad", "", "", false), rule("url", "tracker", "", true));
        // A non-intercepting ad rule still shows the ad but ends the rules, so the tracker rule
        // never answers and the result is null.
        assertNull(client.shouldInterceptRequest(web, "http://tracker.example/t.js"));
        ShadowLooper.idleMainLooper();
        assertTrue(Host.adTimeout(AdmobManager.class) > 0);
    }

    @Test
    public void thePagesHighscoreCallShowsAnInterstitial() throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        java.lang.reflect.Method submit = bridge.getClass().getMethod("submitHighscore", String.class, String.class);
        // WebView exposes only methods marked @JavascriptInterface to page script, so the
        // annotation is checked as well as the method.
        assertNotNull(submit.getAnnotation(JavascriptInterface.class));

        submit.invoke(bridge, "100", "Dino Jump");
        ShadowLooper.idleMainLooper();
        assertTrue(Host.adTimeout(AdmobManager.class) > 0);
    }

    @Test
    public void leavingTheGameIsStoppedAndRedirectedOnlyWithMoreGamesOn() {
        String away = "http://elsewhere.example/";
        // With more games off, a foreign link is not overridden and loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, away));

        Common.ENABLE_MORE_GAMES = true;
        assertFalse(client.shouldOverrideUrlLoading(web, LINK));
        assertTrue(client.shouldOverrideUrlLoading(web, away));
        // With it on, the foreign link is stopped but nothing opens, because REWRITE_MORE_GAMES is
        // still off.
        assertNull(shadowOf(app).getNextStartedActivity());

        // With rewriting on, the stopped link opens MORE_INGAMES_URL instead, whether that is a
        // web URL or a store URL.
        Common.REWRITE_MORE_GAMES = true;
        Common.MORE_INGAMES_URL = "https://games.velrezo.example/more";
        assertTrue(client.shouldOverrideUrlLoading(web, away));
        assertEquals(Common.MORE_INGAMES_URL, shadowOf(app).getNextStartedActivity().getDataString());

        Common.MORE_INGAMES_URL = "market://search?q=velrezo";
        assertTrue(client.shouldOverrideUrlLoading(web, away));
        assertEquals(Common.MORE_INGAMES_URL, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
