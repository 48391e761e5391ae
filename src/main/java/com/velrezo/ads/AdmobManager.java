/*
 * Loads a single interstitial ad and picks a personalized or non-personalized request from the
 * user's stored consent status. It also limits how often the ad may be shown. The ad, context and
 * deadline are static, so creating a new instance replaces the ad that every instance sees. The
 * constructor must run before the request methods or getAd are used.
 */
package com.velrezo.ads;

import android.content.Context;
import android.os.Bundle;

import com.velrezo.utils.Common;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobManager {
    private static InterstitialAd interstitialAd;
    private static Context mContext;
    private static long timeoutTime;

    public AdmobManager(Context context) {
        mContext = context;
        interstitialAd = new InterstitialAd(mContext);
        interstitialAd.setAdUnitId(Common.ADMOB_INTERSTITIAL_ID);

        requestNewInterstitial();
    }

    public void requestNewInterstitial() {

        // Any status other than PERSONALIZED, including unknown, falls back to a non-personalized
        // request.
        ConsentStatus consentStatus = ConsentInformation.getInstance(mContext).getConsentStatus();
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            requestNewPersonalizedInterstitial();
        } else {
            requestNewNonPersonalizedInterstitial();
        }
    }

    public void requestNewPersonalizedInterstitial() {

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitialAd.loadAd(adRequest);
    }

    public void requestNewNonPersonalizedInterstitial() {

        // "npa" = "1" asks AdMob for non-personalized ads
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        interstitialAd.loadAd(adRequest);
    }

    public InterstitialAd getAd() {
        return interstitialAd;
    }

    public boolean adAvailable() {
        long currentTime = System.currentTimeMillis();

        // With the deadline at 0 the first call returns true and sets the deadline
        // INTERSTITIAL_ADS_INTERVAL seconds ahead. With an interval of 60 at t=1000000 ms, calls
        // return false until 1060000 ms.
        if (currentTime >= timeoutTime) {
            timeoutTime = currentTime + Common.INTERSTITIAL_ADS_INTERVAL * 1000;
            return true;
        } else {
            return false;
        }
    }

    public void resetTimer() {
        // A zero deadline makes the next adAvailable call return true.
        timeoutTime = 0;
    }
}
