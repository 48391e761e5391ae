package com.velrezo.utils;

import android.content.Context;

import org.xwalk.core.JavascriptInterface;

/**
 * JavaScript bridge for the Crosswalk view, matching WebViewInterface.
 */
public class XwalkViewInterface {
    Context mContext;
    GameWebview mgw;

    /** Instantiate the interface and set the context */
    XwalkViewInterface(Context c,GameWebview mgw) {
        mContext = c;
        this.mgw = mgw;
    }

    /** JavaScript callback **/
    @JavascriptInterface
    public void submitHighscore(String s1, String s2){
        mgw.showInterstitialAd();
    }
}
