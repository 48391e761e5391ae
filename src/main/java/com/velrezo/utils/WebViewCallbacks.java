/*
 * Listener for GameWebview page-finished events and for Crosswalk load progress in percent.
 */
package com.velrezo.utils;

public interface WebViewCallbacks {

    public void onPageFinished();
    public void onPageProgressChanged(int progress);
}
