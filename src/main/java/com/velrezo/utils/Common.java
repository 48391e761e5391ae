package com.velrezo.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.velrezo.models.Game;
import com.velrezo.models.HouseAd;
import com.velrezo.models.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * App-wide settings, filled in by SplashActivity from the game-list response, and the state saved
 * in the preferences file named after the package.
 */
public class Common {

    /** Where SplashActivity loads the game list and the settings from. */
    public static String GAMES_URL = "http://games.velrezo.example/games.json";

    /** The rate dialog comes up once in this many visits. */
    public static int VIEWS_COUNT = 10;

    /** Bundled game list, used when none has been loaded. */
    public static String GAMES = "{\"games\":["
            + "{\"id\":\"1\",\"name\":\"Block Pile\",\"image\":\"http://s.media-host.example/images/block-pile.jpg\",\"type\":\"game\",\"orientation\":0,\"link\":\"http://s.media-host.example/games/block-pile/\"},"
            + "{\"id\":\"2\",\"name\":\"Bubble Touch\",\"image\":\"http://s.media-host.example/images/bubble-touch.jpg\",\"type\":\"game\",\"orientation\":0,\"link\":\"http://s.media-host.example/games/bubble-touch/\"},"
            + "{\"id\":\"3\",\"name\":\"Dino Jump\",\"image\":\"http://s.media-host.example/images/dino-jump.jpg\",\"type\":\"game\",\"orientation\":0,\"link\":\"http://s.media-host.example/games/dino-jump/\"}"
            + "]}";

    // Settings read from the response; ads, house ads, the floating button and more-games stay
    // off until the server turns them on.
    public static boolean AUTO_SIZE = false;
    public static boolean AUTO_SIZED = false;
    public static boolean IF_FULLSCREEN = false;
    public static boolean IF_SETTINGS = false;
    public static boolean IF_ONBACK = false;
    public static boolean SHOW_FLOATING_BTN = false;
    public static boolean NEW_APP_GRID_ON = false;
    public static boolean NEW_APP_GAMES_ON = false;
    public static boolean NEW_APP_CAN_CLOSE = false;
    public static boolean ADMOB_GRID_ON = false;
    public static boolean ADMOB_GAMES_ON = false;
    public static boolean ADMOB_INGAME_ON = false;
    public static boolean ENABLE_MORE_GAMES = false;
    public static boolean REWRITE_MORE_GAMES = false;

    /**
     * Empty until the response sets them.
     */
    public static String LOADING_IMG = "";
    public static String GOOGLE_APP_URL = "";
    public static String FACEBOOK_INVITE_APP_URL = "";
    public static String FACEBOOK_INVITE_IMAGE_URL = "";
    public static String FLOATING_IMG = "";
    public static String NEW_APP_IMAGE_URL = "";
    public static String NEW_APP_URL = "";
    public static String ADMOB_INTERSTITIAL_ID = "";
    public static String ADMOB_PUB_ID = "";
    public static String GAME_URL = "";
    public static String PRIVACY_URL = "";
    public static String MORE_GAMES_URL = "";
    public static String MORE_INGAMES_URL = "";
    public static String MORE_FLOAT_GAMES_URL = "";

    /** Seconds between two house ads. */
    public static int CUSTOM_ADS_INTERVAL = 60;
    /** Seconds between two interstitials. */
    public static int INTERSTITIAL_ADS_INTERVAL = 60;

    /** Request rules for the game pages; null until loaded. */
    public static List<Request> BLOCKED_CONTENT = null;

    /**
     * Every setting and piece of saved state lives in this one private file; the tests open it the
     * same way.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getFirstRun(Context context) {
        // A missing key counts as a first run, so a fresh install starts true.
        return prefs(context).getBoolean("firstRun", true);
    }

    public static void updateFirstRun(Context context) {
        prefs(context).edit().putBoolean("firstRun", false).apply();
    }

    public static void restartFirstRun(Context context) {
        prefs(context).edit().putBoolean("firstRun", true).apply();
    }

    public static List<Game> getGamesList(Context context) {
        // A missing key gives an empty list; the saved text must be a JSON array of games.
        return new Gson().fromJson(prefs(context).getString("All_GAMES", "[]"),
                new TypeToken<List<Game>>() {}.getType());
    }

    public static List<HouseAd> getHouseAdsList(Context context) {
        return new Gson().fromJson(prefs(context).getString("HOUSE_ADS", "[]"),
                new TypeToken<List<HouseAd>>() {}.getType());
    }

    /**
     * The house ad to show next, in 0..size-1; each call moves one further and wraps round.
     */
    public static int getHouseAdsID(Context context, int size) {
        // size must be above zero, or the modulo throws ArithmeticException. Taking the stored
        // value mod size again keeps it in range if the list shrank: stored 5 with size 2 gives 1
        // and stores 0.
        int id = prefs(context).getInt("houseAdsID", 0) % size;
        prefs(context).edit().putInt("houseAdsID", (id + 1) % size).apply();
        return id;
    }

    public static void resetHouseAdsID(Context context) {
        prefs(context).edit().putInt("houseAdsID", 0).apply();
    }

    public static boolean getRatedState(Context context) {
        return prefs(context).getBoolean("rated", false);
    }

    public static void updateRatedState(Context context) {
        prefs(context).edit().putBoolean("rated", true).apply();
    }

    public static int getVisitCount(Context context) {
        return prefs(context).getInt("visitCount", 0);
    }

    public static void addVisit(Context context) {
        prefs(context).edit().putInt("visitCount", getVisitCount(context) + 1).apply();
    }

    /**
     * The four values are saved together; getCurrentGame and getCurrentGameOrientation read them
     * back, with "" and 0 for keys never saved.
     */
    public static void setCurrentGame(Context context, Game game) {
        prefs(context).edit()
                .putString("GameName", game.name)
                .putString("GameImage", game.image)
                .putString("GameLink", game.link)
                .putInt("GameOrientation", game.orientation)
                .apply();
    }

    /** The saved text of the current game under key ("GameName", "GameImage", "GameLink"). */
    public static String getCurrentGame(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static int getCurrentGameOrientation(Context context) {
        return prefs(context).getInt("GameOrientation", 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives false.
        return info != null && info.isConnected();
    }

    public static void gotoAppStore(Activity activity) {
        // Goes through gotoAdUrl so a device with no store app gets the web store page.
        gotoAdUrl(activity, "market://details?id=" + activity.getPackageName());
    }

    public static void gotoUrl(Activity activity, String url) {
        // Throws ActivityNotFoundException when nothing handles the URL; this method does not
        // catch it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a store link (market://...); with no store app, the same page on the web store.
     */
    public static void gotoAdUrl(Activity activity, String link) {
        try {
            gotoUrl(activity, link);
        } catch (ActivityNotFoundException e) {
            gotoUrl(activity, link.replace("market://", "https://play.google.com/store/apps/"));
        }
    }
}
