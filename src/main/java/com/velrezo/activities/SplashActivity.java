/*
 * Startup screen with a spinner. With network, it reuses a non-empty game list already held by the
 * App, or else fetches a JSON config with Ion. The games and house ads go into the App and
 * SharedPreferences, and many Common static settings are overwritten from the same response.
 * Success and failure both end in startSplash, which waits one second, sets the notification
 * alarm, opens MainActivity and finishes. Without network, a dialog that can't be cancelled offers
 * only to close the app.
 */
package com.velrezo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrezo.App;
import com.velrezo.R;
import com.velrezo.models.Game;
import com.velrezo.models.HouseAd;
import com.velrezo.models.Request;
import com.velrezo.notifications.NotificationAlarm;
import com.velrezo.utils.Common;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class SplashActivity extends Activity {

    /**
     * The preferences file is named after the package and is private to the app. The editor is
     * opened on the same file.
     */
    private SharedPreferences sharedPreferences;
    /**
     * One editor is shared by every write in loadData. Each put is followed by apply, which stores
     * the value asynchronously.
     */
    private SharedPreferences.Editor editor;
    private Boolean started = false;
    private Activity mActivity;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mActivity = this;
        /**
        *   Inisialisasi SharedPreferences
        */
        sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        /**
         *   Inisialisasi Animasi pada IMAGE
        */
        ImageView loadingIV = (ImageView)findViewById(R.id.loading_img);
        // Same spinner as PlayActivity: one turn around the centre every 3000 ms, forever.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        loadingIV.setAnimation(rotateAnimation);
        /**
        *   Inisialisasi Game
        */
        initGame();
    }
    /**
     *   Init Games
     */
    public void initGame() {
        /**
         * Inisialisasi data
         */
        if (Common.isNetworkAvailable(mActivity)) {
            // A null list and an empty list both lead to a fetch; only a non-empty list skips it.
            // This is the path taken when PlayActivity comes back here.
            if (((App)getApplication()).getGames() == null) {
                loadData();
            } else if(((App)getApplication()).getGames().size() == 0) {
                loadData();
            } else {
                startSplash();
            }
        } else {
            // No fetch is tried offline, and nothing retries once the dialog is shown.
            noConnectionDialog();
        }
    }

    /**
     * Waits 1000 ms on a Handler bound to the thread that created it, then moves on. The alarm is
     * set again on every pass through this screen.
     */
    public void startSplash() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationAlarm alarm = new NotificationAlarm();
                alarm.set(mActivity);
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        }, 1000);
    }

    /**
     * Parse JSON DATA
     */
    private void loadData() {

        // noCache makes each launch request the config again rather than reuse a stored reply. The
        // request gives up after 10000 ms.
        Ion.with(mActivity)
                .load(Common.GAMES_URL)
                .noCache()
                .setTimeout(10000)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A failed request gives a null result, so result.has throws and the toast
                        // is shown; the hand-off still runs, and MainActivity falls back to the
                        // bundled list.
                        try {
                            // A games list in the response replaces the App's list and is saved as
                            // JSON under All_GAMES.
                            if (result.has("games")) {
                                List<Game> list_games = new Gson().fromJson(result.getAsJsonArray("games"),
                                        new TypeToken<List<Game>>()
                                        {}.getType());

                                ((App)getApplication()).setGames(list_games);
                                String strJson_games = new Gson().toJson(list_games);
                                editor.putString("All_GAMES", strJson_games).apply();
                            }
                            if (result.has("house_ads")) {
                                List<HouseAd> list_ads = new Gson().fromJson(result.getAsJsonArray("house_ads"),
                                        new TypeToken<List<HouseAd>>()
                                        {}.getType());
                                ((App)getApplication()).setHouseAds(list_ads);
                                // Common.resetHouseAdsID runs only when the response carries
                                // house_ads, right after the new list is stored.
                                Common.resetHouseAdsID(mActivity);
                                String strJson_ads = new Gson().toJson(list_ads);
                                editor.putString("HOUSE_ADS", strJson_ads).apply();
                            }

                            // Each key below overwrites its Common field only when present. A
                            // missing key keeps whatever value Common held before.
                            if(result.has("auto_size")) {
                                Common.AUTO_SIZE = result.get("auto_size").getAsBoolean();
                            }
                            if(result.has("auto_sized")) {
                                Common.AUTO_SIZED = result.get("auto_sized").getAsBoolean();
                            }
                            if(result.has("fullscreen")) {
                                Common.IF_FULLSCREEN = result.get("fullscreen").getAsBoolean();
                            }
                            if(result.has("settings")) {
                                Common.IF_SETTINGS = result.get("settings").getAsBoolean();
                            }
                            if(result.has("onback")) {
                                Common.IF_ONBACK = result.get("onback").getAsBoolean();
                            }
                            // autoNotifications is the only setting with an explicit fallback: a
                            // missing key stores false, not the earlier value.
                            if(result.has("auto_notifications")) {
                                editor.putBoolean("autoNotifications", result.get("auto_notifications").getAsBoolean()).apply();
                            } else {
                                editor.putBoolean("autoNotifications", false).apply();
                            }
                            if(result.has("loading_img")) {
                                Common.LOADING_IMG = result.get("loading_img").getAsString();
                            }
                            if(result.has("google_share_url")) {
                                Common.GOOGLE_APP_URL = result.get("google_share_url").getAsString();
                            }
                            if(result.has("fb_invite_url")) {
                                Common.FACEBOOK_INVITE_APP_URL = result.get("fb_invite_url").getAsString();
                            }
                            if(result.has("fb_invite_img")) {
                                Common.FACEBOOK_INVITE_IMAGE_URL = result.get("fb_invite_img").getAsString();
                            }
                            if(result.has("ads_interval")) {
                                Common.CUSTOM_ADS_INTERVAL = result.get("ads_interval").getAsInt();
                            }
                            if(result.has("show_floating_btn")) {
                                Common.SHOW_FLOATING_BTN = result.get("show_floating_btn").getAsBoolean();
                            }
                            if(result.has("floating_img")) {
                                Common.FLOATING_IMG = result.get("floating_img").getAsString();
                            }
                            if(result.has("new_app_grid_on")) {
                                Common.NEW_APP_GRID_ON = result.get("new_app_grid_on").getAsBoolean();
                            }
                            if(result.has("new_app_game_on")) {
                                Common.NEW_APP_GAMES_ON = result.get("new_app_game_on").getAsBoolean();
                            }
                            if(result.has("new_app_can_close")) {
                                Common.NEW_APP_CAN_CLOSE = result.get("new_app_can_close").getAsBoolean();
                            }
                            if(result.has("new_app_img")) {
                                Common.NEW_APP_IMAGE_URL = result.get("new_app_img").getAsString();
                            }
                            if(result.has("new_app_url")) {
                                Common.NEW_APP_URL = result.get("new_app_url").getAsString();
                            }
                            if(result.has("admob_grid_on")) {
                                Common.ADMOB_GRID_ON = result.get("admob_grid_on").getAsBoolean();
                            }
                            if(result.has("admob_game_on")) {
                                Common.ADMOB_GAMES_ON = result.get("admob_game_on").getAsBoolean();
                            }
                            if(result.has("admob_ingame_on")) {
                                Common.ADMOB_INGAME_ON = result.get("admob_ingame_on").getAsBoolean();
                            }
                            if(result.has("admob_id")) {
                                Common.ADMOB_INTERSTITIAL_ID = result.get("admob_id").getAsString();
                            }
                            if(result.has("admob_pub_id")) {
                                Common.ADMOB_PUB_ID = result.get("admob_pub_id").getAsString();
                            }
                            if(result.has("admob_ads_interval")) {
                                Common.INTERSTITIAL_ADS_INTERVAL = result.get("admob_ads_interval").getAsInt();
                            }
                            if(result.has("game_url")) {
                                Common.GAME_URL = result.get("game_url").getAsString();
                            }
                            if(result.has("privacy_url")) {
                                Common.PRIVACY_URL = result.get("privacy_url").getAsString();
                            }
                            if(result.has("more_games_url")) {
                                Common.MORE_GAMES_URL = result.get("more_games_url").getAsString();
                            }
                            // Sits between the more_games_url and more_ingames_url keys.
                            // ADMOB_GRID_ON here is this response's value when admob_grid_on was
                            // present, otherwise the earlier one.
                            if(Common.ADMOB_GRID_ON) {
                                Common.restartFirstRun(mActivity);
                            }
                            if(result.has("more_ingames_url")) {
                                Common.MORE_INGAMES_URL = result.get("more_ingames_url").getAsString();
                            }
                            if(result.has("more_float_games_url")) {
                                Common.MORE_FLOAT_GAMES_URL = result.get("more_float_games_url").getAsString();
                            }
                            if(result.has("enable_more_games")) {
                                Common.ENABLE_MORE_GAMES = result.get("enable_more_games").getAsBoolean();
                            }
                            if(result.has("rewrite_more_games")) {
                                Common.REWRITE_MORE_GAMES = result.get("rewrite_more_games").getAsBoolean();
                            }
                            // Any value of the wrong type in this response throws, which leaves
                            // the settings applied only up to that key.
                            if(result.has("blocked_content")) {
                                // Parsed as a list of Request and assigned straight to Common; a
                                // response without the key keeps the previous list.
                                Common.BLOCKED_CONTENT = new Gson().fromJson(result.getAsJsonArray("blocked_content"),
                                        new TypeToken<List<Request>>()
                                        {}.getType());
                            }
                            // Reached only when every key above parsed. The catch branch calls
                            // startSplash too, so both outcomes open MainActivity.
                            startSplash();
                        } catch (Exception jsonEx) {
                            // The message comes from R.string.json_error and shows for
                            // Toast.LENGTH_LONG while the one-second hand-off runs.
                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.json_error), Toast.LENGTH_LONG).show();
                            startSplash();
                        }
                    }

                });
    }
    /**
     * Connection Error Dialog
     */
    private void noConnectionDialog() {
        // The dialog can't be cancelled, so the OK button is the only way out; it dismisses the
        // dialog and finishes this activity.
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_connection);
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mActivity.finish();
            }
        });
        dialog.show();
    }
}
