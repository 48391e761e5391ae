/*
 * Shows the game grid, after onCreate decides whether an AdMob interstitial or a full-screen house
 * ad goes in front of it. startGame loads the game list from Common.GAMES into the shared App when
 * App has none, and goes back to SplashActivity when no list can be had. It then wires the grid,
 * the share buttons and the consent settings button. Tapping a grid item either opens a link or
 * records the chosen game in App and Common and hands over to PlayActivity. Each startGame call
 * reads and bumps a visit counter that drives the periodic rate prompt, and refreshes consent
 * status so the consent form can open when needed.
 */
package com.velrezo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrezo.App;
import com.velrezo.R;
import com.velrezo.adapters.GameImageAdapter;
import com.velrezo.ads.AdManager;
import com.velrezo.ads.AdmobManager;
import com.velrezo.models.Game;
import com.velrezo.models.HouseAd;
import com.velrezo.utils.Common;
import com.velrezo.utils.Strings;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Kept so the anonymous listeners can reach the activity; it is the same object as this.
     */
    private Activity mActivity;
    /**
     * Held in a field because the listener given to the builder shows the form once it has loaded,
     * and it can only reach the form after build returns.
     */
    private ConsentForm form;

    /**
     * These are fields rather than locals so the ad's click listener reads, when it fires, the
     * values chosen in showNewAppAd.
     */
    private String appIMG = "";
    private String appURL = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_main);

        mActivity = this;

        final AdManager adManager = ((App) getApplication()).getAdManager();

        // With the grid interstitial on, the first run skips all ads. Later runs try the
        // interstitial first and fall back to the house ad.
        if (Common.ADMOB_GRID_ON) {

            final AdmobManager admobManager = ((App) getApplication()).getAdmobManager();

            if (Common.getFirstRun(MainActivity.this)) {
                Common.updateFirstRun(MainActivity.this);
                startGame();
            }
            else {
                // When an interstitial is loaded, startGame runs only from onAdClosed, so the grid
                // is built after the ad is dismissed.
                if (admobManager != null && admobManager.adAvailable()) {
                    InterstitialAd ad = admobManager.getAd();
                    if (ad.isLoaded()) {
                        ad.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() { }

                            @Override
                            public void onAdClosed() {
                                // A new interstitial is requested before the grid opens, so one
                                // can be loading for the next time.
                                admobManager.requestNewInterstitial();
                                startGame();
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                admobManager.requestNewInterstitial();
                            }
                        });
                        ad.show();
                    }
                    else {
                        // No loaded ad, so the manager's timer is reset and the grid opens at
                        // once.
                        admobManager.resetTimer();
                        startGame();
                    }
                }
                else {
                    // The house-ad dialog is shown first and startGame then builds the grid
                    // beneath it, so the dialog stays on top.
                    if (Common.NEW_APP_GRID_ON && adManager.adAvailable()) {
                        showNewAppAd();
                    }

                    startGame();
                }
            }
        }
        else {
            // Called only for its side effect of creating the shared AdmobManager when any AdMob
            // placement is enabled.
            if (Common.ADMOB_GRID_ON || Common.ADMOB_GAMES_ON || Common.ADMOB_INGAME_ON) {
                ((App) getApplication()).getAdmobManager();
            }

            // The first run only records the flag, and later runs may show the house ad; the grid
            // opens in both cases.
            if (Common.getFirstRun(MainActivity.this)) {
                Common.updateFirstRun(MainActivity.this);
            }
            else {
                if (Common.NEW_APP_GRID_ON && adManager.adAvailable()) {
                    showNewAppAd();
                }
            }

            startGame();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; the exit dialog decides.
        backDialog();
    }

    /**
     * Builds the grid screen. It loads games when App has none, then reads them back from App, so
     * App's list must be set by the time the grid is filled.
     */
    private void startGame() {
        // Null and empty App lists take the same path. Common.GAMES must parse to a JSON object
        // with a "games" array; the list is stored in App and saved as JSON under All_GAMES in the
        // preferences named after the package.
        if (((App) getApplication()).getGames() == null) {
            try {
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(Common.GAMES);
                SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                List<Game> gameList = new Gson().fromJson(jsonObject.getAsJsonArray("games"), new TypeToken<List<Game>>() {}.getType());
                ((App) getApplication()).setGames(gameList);
                // apply writes asynchronously, so the saved copy can briefly lag behind the
                // in-memory list.
                editor.putString("All_GAMES", new Gson().toJson(gameList)).apply();
            }
            catch (Exception e) {
                // Any exception, for example text that parses to something other than a JSON
                // object so the cast throws, sends the user to SplashActivity and finishes this
                // activity.
                Intent newIntent = new Intent(mActivity, SplashActivity.class);
                mActivity.startActivity(newIntent);
                mActivity.finish();
            }
        } else {
            if (((App) getApplication()).getGames().isEmpty()) {
                try {
                    JsonObject jsonObject = (JsonObject) new JsonParser().parse(Common.GAMES);
                    SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    List<Game> gameList = new Gson().fromJson(jsonObject.getAsJsonArray("games"), new TypeToken<List<Game>>() {}.getType());
                    ((App) getApplication()).setGames(gameList);
                    editor.putString("All_GAMES", new Gson().toJson(gameList)).apply();
                } catch (Exception e) {
                    Intent splash = new Intent(mActivity, SplashActivity.class);
                    mActivity.startActivity(splash);
                    mActivity.finish();
                }
            }
        }

        GridView gameGrid = (GridView) findViewById(R.id.game_grid);
        // Picks the list for the grid. App's list is used when it has items, Common.getGamesList
        // when App's list is empty, and null when App has none. A null list restarts at
        // SplashActivity and returns before any view is wired.
        List<Game> gameList = null;

        if (((App) getApplication()).getGames() != null) {
            if (((App) getApplication()).getGames().size() == 0) {gameList = Common.getGamesList(mActivity);}
            else {gameList = ((App) getApplication()).getGames();}
        }

        if (gameList == null) {
            Intent reset = new Intent(this, SplashActivity.class);
            startActivity(reset);
            finish();
            return;
        }

        final ImageView arrow = (ImageView) findViewById(R.id.share_arrow);
        ImageView share_rate = (ImageView) findViewById(R.id.share_rate);
        ImageView share_fb = (ImageView) findViewById(R.id.share_fb);
        ImageView share_tw = (ImageView) findViewById(R.id.share_tw);
        ImageView share_gp = (ImageView) findViewById(R.id.share_gp);
        ImageView share_all = (ImageView) findViewById(R.id.share_all);
        ImageView share_settings = (ImageView) findViewById(R.id.share_settings);

        // In the EEA or an unknown region, the share_gp button gives way to a settings button that
        // reopens the consent form.
        if (ConsentInformation.getInstance(mActivity).isRequestLocationInEeaOrUnknown()) {
            share_gp.setVisibility(View.GONE);
            share_settings.setVisibility(View.VISIBLE);
        }

        share_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForm();
            }
        });

        // Moves the arrow 10 pixels to the right over 250 ms. The listener restarts it at every
        // end, so it keeps looping while the view is animated.
        final TranslateAnimation slide = new TranslateAnimation(0, 10, 0, 0);
        slide.setDuration(250);
        slide.setRepeatMode(Animation.REVERSE);
        slide.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                arrow.startAnimation(slide);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        arrow.startAnimation(slide);

        share_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rating records the rated state first, which stops the periodic rate prompt
                // below, then opens the store.
                Common.updateRatedState(mActivity);
                Common.gotoAppStore(mActivity);
            }
        });

        // All four share buttons open the same chooser.
        share_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog();
            }
        });
        share_tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog();
            }
        });
        share_gp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog();
            }
        });
        share_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog();
            }
        });

        gameGrid.setAdapter(new GameImageAdapter(mActivity, gameList));
        // A transparent selector means a tapped cell shows no highlight.
        gameGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gameGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Items are looked up in App's list, not in gameList, so the two must stay the same
                // for positions to match. Orientation 5 and 6 open a link instead of a game.
                if (((App) getApplication()).getGames().get(pos).orientation == 5) {
                    Common.gotoAdUrl(mActivity, ((App) getApplication()).getGames().get(pos).link);
                } else if (((App) getApplication()).getGames().get(pos).orientation == 6) {
                    Common.gotoUrl(mActivity, ((App) getApplication()).getGames().get(pos).link);
                } else {
                    // Tapping a game counts as a visit too, on top of the one recorded each time
                    // startGame runs.
                    Common.addVisit(mActivity);

                    // The new Game copies the four fields of the tapped entry, so later changes to
                    // App's list leave the game being played untouched.
                    Game game = new Game();
                    game.image = ((App) getApplication()).getGames().get(pos).image;
                    game.link = ((App) getApplication()).getGames().get(pos).link;
                    game.name = ((App) getApplication()).getGames().get(pos).name;
                    game.orientation = ((App) getApplication()).getGames().get(pos).orientation;
                    ((App) getApplication()).setGame(game);
                    // The choice is kept both in App and through Common.setCurrentGame before
                    // PlayActivity starts.
                    Common.setCurrentGame(mActivity, game);

                    Intent newIntent = new Intent(mActivity, PlayActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mActivity.startActivity(newIntent);
                    // Finishing takes the grid off the back stack, so going back from PlayActivity
                    // does not return to this instance.
                    mActivity.finish();
                }
            }
        });

        // The count is read before this screen's own visit is added. Example: with VIEWS_COUNT 5
        // and a stored count of 10, 10 % 5 == 0 shows the prompt, while a count of 11 does not.
        // Once the rated state is set, the check fails.
        if (!Common.getRatedState(mActivity) && Common.getVisitCount(mActivity) % Common.VIEWS_COUNT == 0) {
            rateDialog();
        }

        Common.addVisit(mActivity);

        // Consent status is refreshed each time the grid is built. The form opens by itself only
        // when the status is UNKNOWN and the request location is in the EEA or unknown; a failed
        // update is ignored.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {Common.ADMOB_PUB_ID};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                if (consentStatus == ConsentStatus.UNKNOWN
                        && ConsentInformation.getInstance(mActivity)
                        .isRequestLocationInEeaOrUnknown()) {
                    showForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    /**
     * Builds a consent form that offers personalized and non-personalized ads, loads it, and shows
     * it from onConsentFormLoaded once loading finishes. A malformed PRIVACY_URL is only logged,
     * and the builder then receives null. The open, close and error events do nothing here.
     */
    private void showForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(Common.PRIVACY_URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        form = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()

                .build();

        form.load();
    }

    /**
     * Sends a plain-text share intent whose text ends with a space and Common.GOOGLE_APP_URL; the
     * chooser title comes from R.string.share.
     */
    private void shareDialog() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + " " + Common.GOOGLE_APP_URL);

        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
    }

    private void backDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back and outside touches cannot close the dialog; only the two
        // buttons can, and exit also finishes the activity.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_exit);

        Button closeButton = (Button) dialog.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button exitButton = (Button) dialog.findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mActivity.finish();
            }
        });

        dialog.show();
    }

    private void rateDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Also not cancelable. Rate records the rated state, opens the store and dismisses. Later
        // only dismisses, so the prompt can return on a later matching visit count.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_rate);

        Button rateButton = (Button) dialog.findViewById(R.id.btn_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.updateRatedState(mActivity);
                Common.gotoAppStore(mActivity);
                dialog.dismiss();
            }
        });

        Button laterButton = (Button) dialog.findViewById(R.id.btn_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the policy text from an HTML string resource and makes every kind of link in it
     * tappable. Closing marks the first run as done through Common.updateFirstRun.
     */
    private void policyDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_policy);

        TextView TVPolicy = (TextView) dialog.findViewById(R.id.text_dialog);
        TVPolicy.setText(Html.fromHtml(getString(R.string.policy_message)));
        // Linkify adds links for matches found in the text, and LinkMovementMethod is what lets
        // taps on them open.
        Linkify.addLinks(TVPolicy, Linkify.ALL);
        TVPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        Button closeButton = (Button) dialog.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.updateFirstRun(mActivity);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a full-screen house-ad dialog. The image and target start from Common's new-app values
     * and are replaced by an entry from the house-ad list when one is available.
     */
    private void showNewAppAd() {
        final Dialog dialog = new Dialog(this, R.style.HouseAdDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // NEW_APP_CAN_CLOSE decides whether back or an outside touch closes the dialog, and also
        // whether the close button below is shown.
        if (Common.NEW_APP_CAN_CLOSE) {dialog.setCancelable(true);}
        else {dialog.setCancelable(false);}
        dialog.setContentView(R.layout.dialog_new_app);

        appIMG = Common.NEW_APP_IMAGE_URL;
        appURL = Common.NEW_APP_URL;

        List<HouseAd> adList = Common.getHouseAdsList(this);

        // If the stored list is empty, App's list is used; when App has none either (null), the
        // default app is kept.
        if (adList.size() == 0) {adList = ((App) getApplication()).getHouseAds();}

        if (adList != null && adList.size() > 0) {
            // Common.getHouseAdsID picks the entry. It must return an index from 0 to size - 1, or
            // get throws.
            int id = Common.getHouseAdsID(mActivity, adList.size());
            appIMG = adList.get(id).image;
            appURL = adList.get(id).link;
        }

        ImageView ad = (ImageView) dialog.findViewById(R.id.ad);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens appURL in whatever app handles it, with NEW_TASK added to the intent, and
                // then closes the dialog.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appURL));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(i);
                dialog.dismiss();
            }
        });
        // The stored image address is URL-decoded before Ion loads it into the view.
        Ion.with(ad).load(Strings.urlDecode(appIMG));

        if (Common.NEW_APP_CAN_CLOSE) {
            Button closeButton = (Button) dialog.findViewById(R.id.btn_close);

            // Both sizes come from the screen height. Example: a screen 1920 pixels tall gives 192
            // through setHeight and setWidth, then the layout params are set to 172, since 1920 ×
            // 0.09 = 172.8 and the int cast truncates.
            Point size = getSize();

            closeButton.setHeight((int) (size.y * 0.10));
            closeButton.setWidth((int) (size.y * 0.10));

            closeButton.getLayoutParams().height = (int) (size.y * 0.09);
            closeButton.getLayoutParams().width = (int) (size.y * 0.09);

            closeButton.setVisibility(View.VISIBLE);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * Returns the display size in pixels. It starts from getMetrics, then replaces that with the
     * real size where the call works: getRawWidth and getRawHeight on API 14 to 16, and
     * getRealSize on 17 and later, both looked up by reflection. Any reflection failure is
     * ignored, which keeps the values already set.
     */
    private Point getSize() {
        int width = 0;
        int height = 0;

        Display display = mActivity.getWindowManager().getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }catch (Exception e) {}
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                width = realSize.x;
                height = realSize.y;
            }catch (Exception e) {}
        }

        return new Point(width, height);
    }
}
