/*
 * Keeps state that the activities share for the life of the process: the loaded game list, the
 * house-ad list and the game picked to play, each null until its setter runs. The two ad managers
 * are built on the first request, and the same instance is returned after that.
 */
package com.velrezo;

import android.app.Application;

import com.velrezo.ads.AdManager;
import com.velrezo.ads.AdmobManager;
import com.velrezo.models.Game;
import com.velrezo.models.HouseAd;

import java.util.List;

public class App extends Application {

    private AdmobManager mAdmobManager;
    private AdManager mAdManager;

    private List<Game> GAMES;

    private List<HouseAd> HOUSE_ADS;

    private Game GAME;

    public App() { }

    public AdManager getAdManager() {
        if (mAdManager == null) {mAdManager = new AdManager();}
        return this.mAdManager;
    }

    public AdmobManager getAdmobManager() {
        if (mAdmobManager == null) {mAdmobManager = new AdmobManager(this);}
        return this.mAdmobManager;
    }

    public List<Game> getGames() {
        return GAMES;
    }

    public List<HouseAd> getHouseAds() {
        return HOUSE_ADS;
    }

    public Game getGame() {
        return GAME;
    }

    public void setGames(List<Game> games) {
        GAMES = games;
    }

    public void setHouseAds(List<HouseAd> adList) {
        HOUSE_ADS = adList;
    }

    public void setGame(Game game) {
        GAME = game;
    }
}
