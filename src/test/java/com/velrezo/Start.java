/*
 * Builds the launch intent from the package manager and starts that activity, then starts at most
 * one activity that it launched in turn. It then prints each game name in the second activity's
 * grid adapter. The stub server is stopped in finally even if starting an activity throws.
 */
package com.velrezo;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;
import com.velrezo.models.Game;
import com.velrezo.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import gamelist.GameListServer;

/**
 * The start (README): runs the app from its launcher on Robolectric against the stand-in game-list
 * server, and prints what is on screen. Not part of the test suite; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = GameListServer.start(Paths.get("stubs").toAbsolutePath());
        try {
            Common.GAMES_URL = GameListServer.url(server, "games.json");
            // Host.reset comes after GAMES_URL is set and before the first activity is built.
            Host.reset();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity up = start(launch);
            Intent next = Host.nextStartedActivity();
            // Only one hop is followed. If the launcher starts nothing, the launcher activity
            // itself is reported.
            if (next != null) {
                up = start(next);
            }
            System.out.println("Up: " + up.getClass().getSimpleName());
            GridView grid = up.findViewById(R.id.game_grid);
            // The null check in the loop condition makes an activity without game_grid print no
            // games. Each adapter item must be a Game or the cast throws.
            for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
                System.out.println("  game " + (i + 1) + ": " + ((Game) grid.getAdapter().getItem(i)).name);
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * The intent needs an explicit component or this throws, and asSubclass throws
     * ClassCastException for a class that is not an Activity.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName());
        return activity;
    }
}
