/*
 * Hosts a web game inside a RelativeLayout, using a Crosswalk XWalkView when one can be built and
 * an Android WebView otherwise, so only one of the two ever exists. loadUrl wires up whichever
 * view exists. Its client keeps navigation on the game URL and may send other links to
 * MORE_INGAMES_URL. It checks each resource request against the BLOCKED_CONTENT rules, which can
 * blank a response, swap an image for a raw resource, or show an interstitial ad. The view stays
 * hidden until the page finishes and WebViewCallbacks is told. The host must forward onPause,
 * onResume and onDestroy, and the page's JavaScript bridge calls back into showInterstitialAd.
 */
package com.velrezo.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.velrezo.App;
import com.velrezo.R;
import com.velrezo.ads.AdmobManager;
import com.velrezo.models.Request;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import static com.velrezo.utils.Common.*;

public class GameWebview {

    /**
     * After construction exactly one of mXWalkView and mWebView is non-null; every method branches
     * on which one it is.
     */
    XWalkView mXWalkView;
    WebView mWebView;
    Activity mActivity;

    public  GameWebview(final Activity activity,
                        RelativeLayout parentContainer){
        mActivity = activity;
        View view = null;

        // Try to create the Crosswalk view up to three times, falling back to a plain WebView
        int tries=0;
        int exceptions=0;
        while(tries < 3 && mXWalkView ==null) {
            try {
                mXWalkView= new XWalkView(mActivity, mActivity);
            } catch(Throwable any) {
                // tries grows on every pass, but exceptions grows only when construction throws,
                // so it reaches 3 only when all three attempts failed, and the WebView is built
                // only then.
                if (++exceptions == 3) {
                    mWebView = new WebView(mActivity);
                }
            } finally {
                tries += 1;
            }
        }

        if(mXWalkView != null){
            view = mXWalkView;
        } else{
            // Makes sure a WebView exists whichever way the loop ended, so view is never null when
            // added.
            if(mWebView == null){
                mWebView = new WebView(mActivity);
            }
            view = mWebView;
        }

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The view is attached at once, filling the container, though loadUrl later hides it until
        // the page has loaded.
        parentContainer.addView(view,rp);
    }

    /**
     * orientation is not read here. If neither view exists, nothing loads and no callback
     * fires.
     */
    public void loadUrl(final String gameURL,
                        int orientation,
                        final WebViewCallbacks webViewCallbacks){
        if(mXWalkView != null){
            initializeXWalkView(gameURL,webViewCallbacks);
        }else if(mWebView != null){
            initializeWebView(gameURL,webViewCallbacks);
        }


    }

    /**
     * Hides the view until GameXWalkResourceClient.onLoadFinished shows it, and exposes
     * XwalkViewInterface to page scripts as the global "android". resumeTimers and onShow start
     * the view running.
     */
    private void initializeXWalkView(final String gameURL,
                                    final WebViewCallbacks webViewCallbacks){
        mXWalkView.setVisibility(View.GONE);
        mXWalkView.setVerticalScrollBarEnabled(false);
        mXWalkView
                .setResourceClient(new GameXWalkResourceClient(gameURL,mXWalkView,
                        webViewCallbacks));
        mXWalkView.addJavascriptInterface(new XwalkViewInterface(mActivity,this), "android");
        mXWalkView.load(gameURL,null);
        mXWalkView.resumeTimers();
        mXWalkView.onShow();
        XWalkPreferences.setValue("support-multiple-windows", false);
    }

    /**
     * Mirrors the Crosswalk setup but registers no progress hook, so onPageProgressChanged is
     * never called on this path.
     */
    public void initializeWebView(final String gameURL,
                                        final WebViewCallbacks webViewCallbacks) {
        mWebView.setVisibility(View.GONE);

        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                webViewCallbacks.onPageFinished();
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.equals(gameURL)
                        && ENABLE_MORE_GAMES) {
                    if (REWRITE_MORE_GAMES) {
                        if (MORE_INGAMES_URL.startsWith("http://")
                                || MORE_INGAMES_URL.startsWith("https://")) {
                            gotoUrl(mActivity, MORE_INGAMES_URL);
                        } else {
                            gotoAdUrl(mActivity, MORE_INGAMES_URL);
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                // Rules are checked in list order, and the first rule that returns decides the
                // response. An "ad" rule shows an interstitial for every request that reaches it.
                // With intercept false, it ends the scan and lets the request load normally. So
                // for [ad(intercept=false), url "track"], the url rule is never reached.
                if (BLOCKED_CONTENT != null) {
                    for (int i = 0; i < BLOCKED_CONTENT.size(); i++) {
                        Request rule = BLOCKED_CONTENT.get(i);
                        if (rule.type.equals("ad")) {
                            showInterstitialAd();
                            if (!rule.intercept) {
                                return super.shouldInterceptRequest(view, url);
                            }
                        }
                        if (rule.type.equals("url")) {
                            // A "url" rule matches on a substring anywhere in the URL and answers
                            // with an empty body, so the request never reaches the network.
                            if (url.contains(rule.request)) {
                                ContentResolver cr = mActivity.getContentResolver();
                                return new WebResourceResponse(cr.getType(Uri.parse(url)),
                                        "UTF-8",
                                        new ByteArrayInputStream("".getBytes()));
                            }
                        }
                        if (rule.type.equals("image")) {
                            if (url.contains(rule.request)) {
                                ContentResolver cr = mActivity.getContentResolver();
                                // An "image" rule serves R.raw.logo or R.raw.empty in place of the
                                // matching URL. Any other replace value falls through to the later
                                // rules.
                                if (rule.replace.equals("logo")) {
                                    return new WebResourceResponse(cr.getType(Uri
                                            .parse(url)), "UTF-8",
                                            mActivity
                                                    .getResources()
                                                    .openRawResource(
                                                            R.raw.logo));
                                } else if (rule.replace.equals("empty")) {
                                    return new WebResourceResponse(cr.getType(Uri
                                            .parse(url)), "UTF-8",
                                            mActivity
                                                    .getResources()
                                                    .openRawResource(
                                                            R.raw.empty));
                                }
                            }
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);

        // Initialize the WebView
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Points the WebView database storage at the app-private "databases" directory returned by
        // getDir.
        mWebView.getSettings().setDatabasePath(mWebView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.addJavascriptInterface(new WebViewInterface(mActivity,this), "android");
        mWebView.loadUrl(gameURL);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Must be forwarded from the activity's onPause so the game's timers and rendering stop while
     * it is in the background.
     */
    public void onPause(){
        if(mXWalkView != null){
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
        if(mWebView != null){
            mWebView.onPause();
        }
    }

    /**
     * Undoes onPause. For Crosswalk, this is the same resumeTimers and onShow pair used at load
     * time.
     */
    public void onResume(){
        if(mXWalkView != null){
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
        if(mWebView != null){
            mWebView.onResume();
        }
    }

    /**
     * For the WebView, onDestroy nulls the field, so later onPause and onResume calls skip it and
     * a second onDestroy does nothing. The parent cast relies on the WebView still being attached
     * to a ViewGroup.
     */
    public void onDestroy(){
        if(mXWalkView != null){
            mXWalkView.load("about:blank",null);
            mXWalkView.onDestroy();
        }
        if(mWebView != null){
            // The WebView is blanked, taken out of its container and destroyed.
            mWebView.loadUrl("about:blank");
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Does nothing unless ADMOB_INGAME_ON is set. The ad work is posted to the UI thread because
     * callers include request interception and the JavaScript bridges.
     */
    public void showInterstitialAd() {
        if (ADMOB_INGAME_ON) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AdmobManager admobManager = ((App) mActivity.getApplication()).getAdmobManager();
                    if (admobManager != null) {
                        if (admobManager.adAvailable()) {
                            InterstitialAd ad = admobManager.getAd();
                            // A loaded ad is shown, and a replacement is requested once it closes
                            // or fails. If the ad is not loaded yet, the manager's timer is reset.
                            if (ad.isLoaded()) {
                                ad.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        admobManager.requestNewInterstitial();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(int errorCode) {
                                        admobManager.requestNewInterstitial();
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                    }
                                });
                                ad.show();
                            } else {
                                admobManager.resetTimer();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Inner class, so it shares the outer mActivity and showInterstitialAd. It applies the same
     * navigation and blocking rules as the WebView client and also forwards load progress.
     */
    class GameXWalkResourceClient extends  XWalkResourceClient{

        final String gameURL;
        final WebViewCallbacks webViewCallbacks;

        public GameXWalkResourceClient(String gameURL,
                                       XWalkView view,
                                       WebViewCallbacks webViewCallbacks) {
            super(view);
            this.gameURL = gameURL;
            this.webViewCallbacks = webViewCallbacks;
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            // Unlike the WebView path, view is not null-checked here before being made visible.
            webViewCallbacks.onPageFinished();
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            webViewCallbacks.onPageProgressChanged(progressInPercent);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            // Same rule as the WebView client: only the exact gameURL loads in place when
            // ENABLE_MORE_GAMES is on.
            if (!url.equals(gameURL)
                    && ENABLE_MORE_GAMES) {
                if (REWRITE_MORE_GAMES) {
                    if (MORE_INGAMES_URL.startsWith("http://")
                            || MORE_INGAMES_URL.startsWith("https://")) {
                        gotoUrl(mActivity, MORE_INGAMES_URL);
                    } else {
                        gotoAdUrl(mActivity, MORE_INGAMES_URL);
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            // Same ordered rule scan as the WebView client, with the same early exit for an "ad"
            // rule whose intercept is false.
            if (BLOCKED_CONTENT != null) {
                for (int i = 0; i < BLOCKED_CONTENT.size(); i++) {
                    Request rule = BLOCKED_CONTENT.get(i);
                    if (rule.type.equals("ad")) {
                        showInterstitialAd();
                        if (!rule.intercept) {
                            return super.shouldInterceptLoadRequest(view, url);
                        }
                    }
                    if (rule.type.equals("url")) {
                        if (url.contains(rule.request)) {
                            ContentResolver cr = mActivity.getContentResolver();
                            return new WebResourceResponse(cr.getType(Uri.parse(url)),
                                    "UTF-8",
                                    new ByteArrayInputStream("".getBytes()));
                        }
                    }
                    if (rule.type.equals("image")) {
                        if (url.contains(rule.request)) {
                            ContentResolver cr = mActivity.getContentResolver();
                            if (rule.replace.equals("logo")) {
                                return new WebResourceResponse(cr.getType(Uri
                                        .parse(url)), "UTF-8",
                                        mActivity
                                                .getResources()
                                                .openRawResource(
                                                        R.raw.logo));
                            } else if (rule.replace.equals("empty")) {
                                return new WebResourceResponse(cr.getType(Uri
                                        .parse(url)), "UTF-8",
                                        mActivity
                                                .getResources()
                                                .openRawResource(
                                                        R.raw.empty));
                            }
                        }
                    }
                }
            }
            return super.shouldInterceptLoadRequest(view, url);
        }
    }
}
