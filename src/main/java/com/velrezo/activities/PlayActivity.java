/*
 * Runs one game in a GameWebview inside this activity. onCreate may first show a loaded AdMob
 * interstitial and then waits for it to close before calling startGame; every other path calls
 * startGame at once. startGame can show a house-ad dialog and a floating menu button, then takes
 * the link and orientation from the stored current game or from the App's selected game, and loads
 * them into the webview. The spinner is hidden when the page finishes. Back destroys the webview
 * and returns to SplashActivity, and pause, resume and destroy are passed on to the webview once
 * it exists.
 */
package com.velrezo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrezo.App;
import com.velrezo.R;
import com.velrezo.ads.AdManager;
import com.velrezo.ads.AdmobManager;
import com.velrezo.models.Game;
import com.velrezo.models.HouseAd;
import com.velrezo.utils.Common;
import com.velrezo.utils.GameWebview;
import com.velrezo.utils.Strings;
import com.velrezo.utils.WebViewCallbacks;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class PlayActivity extends Activity {
    private Activity mActivity;
    /**
     * Stays null until startGame builds it, so the lifecycle methods check for null; while an
     * interstitial is on screen they skip it.
     */
    private GameWebview webview;
    /**
     * appIMG and appURL are fields so the ad's click listener opens the link that showNewAppAd
     * finally chose. They start from the NEW_APP values and are replaced by a house ad when one is
     * available.
     */
    private String appIMG = "";
    private String appURL = "";
    /**
     * Set only when SHOW_FLOATING_BTN is on, and onPageFinished reads it under the same flag.
     */
    private RelativeLayout menu;

    /**
     * Of the four branches below, each ends in exactly one startGame call. When an ad is shown,
     * the call is deferred to onAdClosed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        mActivity = this;
        /**
         * Inisialisasi Ads
         */
        if (Common.ADMOB_GAMES_ON) {
            AdmobManager admobManager = ((App) getApplication()).getAdmobManager();
            if (admobManager != null && admobManager.adAvailable()) {
                InterstitialAd ad = admobManager.getAd();
                if (ad.isLoaded()) {
                    ad.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // Asks for the next interstitial before the game starts, so a later
                            // visit can find one loaded.
                            admobManager.requestNewInterstitial();
                            startGame();
                        }
                    });
                    ad.show();
                } else {
                    // No loaded ad is shown here; the manager's timer is reset and the game starts
                    // at once.
                    admobManager.resetTimer();
                    startGame();
                }
            } else {
                startGame();
            }
        } else {
            startGame();
        }
    }

    /**
     * Immersive flags are set again each time the window gains focus, so full screen returns after
     * a dialog or another window has taken focus. IMMERSIVE_STICKY needs API 19, hence the version
     * check.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Common.IF_FULLSCREEN && hasFocus) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * With IF_ONBACK on, back is handled on key-up here. The method returns false without calling
     * super for that event. Key-down still goes to super, and onKeyDown leaves it alone under this
     * flag.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Common.IF_ONBACK) {
            try {
                int keyCode = event.getKeyCode();
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    mActivity.onBackPressed();
                    return false;
                }
            } catch (Exception e) {
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webview != null) {
            webview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webview != null) {
            webview.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The webview is torn down before the activity's own destroy runs.
        if (webview != null) {
            webview.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With IF_ONBACK on, dispatchKeyEvent handles back on key-up, so key-down leaves it alone.
        if (!Common.IF_ONBACK && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Destroys the webview, opens SplashActivity without a transition and finishes this activity.
     * Splash then reuses the App's game list or fetches it again.
     */
    private void goBack() {
        if (webview != null) {
            webview.onDestroy();
        }
        final Intent intent = new Intent(PlayActivity.this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the game screen. The optional ads and menu come first, then the link is resolved, and
     * the webview is created last. An early goBack therefore leaves no webview behind.
     */
    private void startGame() {
        /**
         * Inisialisasi Ads
         */
        AdManager adManager = ((App) getApplication()).getAdManager();
        // The house-ad dialog opens over the activity while the game loads behind it.
        if (Common.NEW_APP_GAMES_ON && adManager.adAvailable()) {
            showNewAppAd();
        }
        if (Common.SHOW_FLOATING_BTN) {
            menu = (RelativeLayout) findViewById(R.id.menu);
            final ImageView menu_btn = (ImageView) findViewById(R.id.moregamesicon);

            // The shake starts when Ion's image callback fires; the exception is not checked, so
            // it runs even if the image failed to load.
            final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            Ion.with(menu_btn)
                    .load(Strings.urlDecode(Common.FLOATING_IMG))
                    .setCallback(new FutureCallback<ImageView>() {
                        @Override
                        public void onCompleted(Exception e, ImageView result) {
                            menu_btn.startAnimation(shake);
                        }
                    });
            menu_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The menu hides on tap. In this file only onPageFinished makes it visible
                    // again.
                    menu.setVisibility(View.INVISIBLE);
                    if (!Common.MORE_GAMES_URL.startsWith("http://")) {
                        Common.gotoAdUrl(mActivity, Common.MORE_FLOAT_GAMES_URL);
                    } else {
                        Common.gotoUrl(mActivity, Common.MORE_FLOAT_GAMES_URL);
                    }
                }
            });
        }
        // A non-empty stored link wins. Otherwise both link and orientation are replaced by the
        // App's selected game below.
        String cLink = Common.getCurrentGame(mActivity, "GameLink");
        int cOrientation = Common.getCurrentGameOrientation(mActivity);
        if (TextUtils.isEmpty(cLink)) {
            if (((App)getApplication()).getGame() == null){
                // The in-memory list is preferred, and Common.getGamesList is used only when the
                // App holds none.
                List<Game> gamesList = ((App)getApplication()).getGames();
                if (gamesList == null) {
                    gamesList = Common.getGamesList(mActivity);
                }
                if(gamesList.size() > 0) {
                    // Copies the first entry's four fields into a new Game. The App's selected
                    // game is then a separate object from the list entry.
                    Game game = new Game();
                    game.name = gamesList.get(0).name;
                    game.image = gamesList.get(0).image;
                    game.link = gamesList.get(0).link;
                    game.orientation = gamesList.get(0).orientation;
                    ((App)getApplication()).setGame(game);
                }
            }
            // When no link is stored and no game can be set from the list, there is nothing to
            // play, so back goes to the splash to load the list again.
            if (((App)getApplication()).getGame() == null) {
                goBack();
                return;
            }
            cLink = ((App)getApplication()).getGame().link;
            cOrientation = ((App)getApplication()).getGame().orientation;
        }

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.webview);

        final ImageView rotateIV = (ImageView)findViewById(R.id.loading_img);
        // Spins the loader about its own centre, one turn per 3000 ms, repeating until
        // onPageFinished clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateIV.setAnimation(rotateAnimation);

        WebViewCallbacks webViewCallbacks = new WebViewCallbacks() {
            @Override
            public void onPageProgressChanged(int progress) {

            }
            @Override
            public void onPageFinished() {
                rotateIV.clearAnimation();
                rotateIV.setVisibility(View.GONE);
                if(Common.SHOW_FLOATING_BTN) {
                    menu.setVisibility(View.VISIBLE);
                }
            }
        };
        // Created after every early return, so a webview exists only when a link was found.
        webview = new GameWebview(mActivity, layout);
        webview.loadUrl(cLink, cOrientation, webViewCallbacks);
    }

    /**
     * Ads
     */
    private void showNewAppAd() {


        // A title-less, full-screen dialog. NEW_APP_CAN_CLOSE decides both whether back can cancel
        // it and whether the close button is shown.
        final Dialog dialog = new Dialog(PlayActivity.this,
                R.style.HouseAdDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Common.NEW_APP_CAN_CLOSE) {
            dialog.setCancelable(true);
        } else {
            dialog.setCancelable(false);
        }
        dialog.setContentView(R.layout.dialog_new_app);
        appIMG = Common.NEW_APP_IMAGE_URL;
        appURL = Common.NEW_APP_URL;
        final List<HouseAd> houseAdsList = Common.getHouseAdsList(PlayActivity.this);
        // The list from Common.getHouseAdsList is used unless it is empty; then the App's
        // in-memory list is used. With no ads in either, the NEW_APP defaults stay.
        final List<HouseAd> houseAds = houseAdsList.size() == 0 ? ((App)getApplication()).getHouseAds() : houseAdsList;

        if (houseAds != null && houseAds.size() > 0) {
            // Common.getHouseAdsID picks the index from the list size. get() needs it to be from 0
            // to size - 1.
            int position = Common.getHouseAdsID(mActivity, houseAds.size());
            appIMG = houseAds.get(position).image;
            appURL = houseAds.get(position).link;
        }
        ImageView ad = (ImageView) dialog.findViewById(R.id.ad);

        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link with ACTION_VIEW in a new task, then dismisses the dialog.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(appURL));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(i);
                dialog.dismiss();
            }
        });

        // Ion loads the URL-decoded image into the view asynchronously, and no callback follows
        // the result.
        Ion.with(ad).load(Strings.urlDecode(appIMG));

        if (Common.NEW_APP_CAN_CLOSE) {

            Button btn_close = (Button) dialog.findViewById(R.id.btn_close);
            // The close button is sized from the screen height. On a screen 1920 pixels high,
            // setHeight and setWidth get 192 and the layout params get 172 (1920 × 0.09 = 172.8,
            // truncated). The params apply at the dialog's first layout.
            Point point = getSize();
            btn_close.setHeight((int) (point.y * 0.1));
            btn_close.setWidth((int) (point.y * 0.1));
            btn_close.getLayoutParams().height = (int) (point.y * 0.09);
            btn_close.getLayoutParams().width = (int) (point.y * 0.09);
            btn_close.setVisibility(View.VISIBLE);
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * Returns the screen size in pixels. It starts from getMetrics, which can leave out system
     * bars. On API 14–16 it asks for getRawWidth and getRawHeight, and on 17 and above for
     * getRealSize, both by reflection. Any failure keeps the values found before it.
     */
    private Point getSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                width = realSize.x;
                height = realSize.y;
            } catch (Exception ignored) {
            }
        }
        return new Point(width, height);
    }
}
