package com.velrezo;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that Android does on a device: runs the main looper until an activity is started. */
public class Host {

    /** The next activity intent the app starts, running the main looper for up to 20 s meanwhile. */
    public static Intent nextStartedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long until = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return next;
    }
}
