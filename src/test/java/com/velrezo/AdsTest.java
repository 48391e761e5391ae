/*
 * Checks the grid screen's ads under Robolectric: the AdMob interstitial and the house-ad dialog a
 * launch of MainActivity may bring, read through the timeoutTime deadlines that Host exposes.
 * Every test starts from Host.reset, so Common's settings are as shipped and both deadlines are 0,
 * and each test turns on only the ad it needs.
 */
package com.velrezo;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import com.google.gson.Gson;
import com.velrezo.activities.MainActivity;
import com.velrezo.ads.AdManager;
import com.velrezo.ads.AdmobManager;
import com.velrezo.models.HouseAd;
import com.velrezo.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = (App) RuntimeEnvironment.getApplication();
    }

    private static HouseAd houseAd(String link) {
        HouseAd ad = new HouseAd();
        // The image path is built from the link's hash only to give each ad its own URL; the
        // assertions check links alone.
        ad.image = "http://s.media-host.example/ads/" + link.hashCode() + ".jpg";
        ad.link = link;
        return ad;
    }

    /** Enters the grid and taps the house ad it shows, giving the link that opens. */
    private String houseAdLink() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = Host.dialogWith(R.id.ad);
        assertTrue(dialog.isShowing());
        // The tap must both dismiss the dialog and start a view intent whose data is the ad's
        // link.
        dialog.findViewById(R.id.ad).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void theGridInterstitialIsNeverShownOnTheFirstRunThenOncePerInterval() throws Exception {
        Common.ADMOB_GRID_ON = true;
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A deadline still at 0 means no interstitial was let through on the first run, while that
        // run still clears the first-run flag.
        assertEquals(0, Host.adTimeout(AdmobManager.class));
        assertFalse(Common.getFirstRun(app));
        assertNotNull(((GridView) first.findViewById(R.id.game_grid)).getAdapter());

        // The ad closes at once here, and the grid opens after it.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second launch lets the ad through and sets the deadline ahead of now.
        long shown = Host.adTimeout(AdmobManager.class);
        assertTrue(shown > System.currentTimeMillis());
        assertNotNull(((GridView) second.findViewById(R.id.game_grid)).getAdapter());
        assertTrue(app.getAdmobManager().getAd().isLoaded());

        Robolectric.buildActivity(MainActivity.class).setup();
        // A third launch inside the interval finds the deadline unchanged, so no second ad was let
        // through.
        assertEquals(shown, Host.adTimeout(AdmobManager.class));
    }

    @Test
    public void houseAdsRotateOncePerIntervalAndOpenTheirLinks() throws Exception {
        Common.NEW_APP_GRID_ON = true;
        // Clearing the first-run flag is needed, since no house ad comes on the first run.
        Common.updateFirstRun(app);
        Host.prefs().edit().putString("HOUSE_ADS",
                new Gson().toJson(Arrays.asList(houseAd("market://details?id=a"), houseAd("market://details?id=b")))).apply();

        // The stored index starts at 0, so ad a comes first and the index moves on to (0 + 1) % 2
        // = 1.
        assertEquals("market://details?id=a", houseAdLink());
        // NEW_APP_CAN_CLOSE is still false, so the close button stays hidden.
        assertEquals(View.GONE, Host.dialogWith(R.id.ad).findViewById(R.id.btn_close).getVisibility());

        Dialog last = Host.dialogWith(R.id.ad);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Inside the interval no new ad dialog appears: the last one holding R.id.ad is still the
        // old one.
        assertEquals(last, Host.dialogWith(R.id.ad));

        Host.resetAdTimers();
        assertEquals("market://details?id=b", houseAdLink());
        Host.resetAdTimers();
        // With the timers cleared each time, index 1 gives b, and then (1 + 1) % 2 = 0 wraps back
        // to a.
        assertEquals("market://details?id=a", houseAdLink());
    }

    @Test
    public void noHouseAdOnTheFirstRun() {
        Common.NEW_APP_GRID_ON = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(Host.dialogWith(R.id.ad));
    }

    @Test
    public void withNoHouseAdsTheDefaultAppShowsAndCanBeClosed() throws Exception {
        Common.NEW_APP_GRID_ON = true;
        Common.NEW_APP_CAN_CLOSE = true;
        Common.NEW_APP_URL = "market://details?id=com.velrezo.newapp";
        Common.updateFirstRun(app);

        // With no house ads stored, the dialog falls back to Common.NEW_APP_URL.
        assertEquals(Common.NEW_APP_URL, houseAdLink());

        Host.resetAdTimers();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = Host.dialogWith(R.id.ad);
        View close = dialog.findViewById(R.id.btn_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(dialog.isShowing());
        // Closing still starts the house-ad interval, so the AdManager deadline is set.
        assertTrue(Host.adTimeout(AdManager.class) > 0);
    }
}
