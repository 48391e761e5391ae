/*
 * Crosswalk counterpart of WebViewInterface, registered as "android" on the XWalkView.
 * submitHighscore discards its arguments and only triggers GameWebview.showInterstitialAd.
 */
package com.velrezo.utils;

import android.content.Context;

import org.xwalk.core.JavascriptInterface;

public class XwalkViewInterface {
    Context mContext;
    GameWebview gameWebview;

    /** Instantiate the interface and set the context */
    XwalkViewInterface(Context c,GameWebview gameWebview) {
        mContext = c;
        this.gameWebview = gameWebview;
    }

    /** JavaScript callback **/
    @JavascriptInterface
    public void submitHighscore(String s1, String s2){
        gameWebview.showInterstitialAd();
    }
}
