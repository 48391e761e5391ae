/*
 * JavaScript bridge registered as "android" on the Android WebView. A page call to submitHighscore
 * ignores both arguments and only asks GameWebview to show an interstitial.
 */
package com.velrezo.utils;

import android.content.Context;

import android.webkit.JavascriptInterface;

public class WebViewInterface {
    Context mContext;
    GameWebview gameWebview;

    /** Instantiate the interface and set the context */
    WebViewInterface(Context c,GameWebview gameWebview) {
        mContext = c;
        this.gameWebview = gameWebview;
    }

    /** JavaScript callback **/
    @JavascriptInterface
    public void submitHighscore(String s1, String s2){
        gameWebview.showInterstitialAd();
    }
}
