package com.velrezo;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;

import com.velrezo.ads.AdManager;
import com.velrezo.ads.AdmobManager;
import com.velrezo.utils.Common;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that Android does on a device, for the start and the tests. */
public class Host {
    /**
     * Each public static of Common, as first seen in this process.
     */
    private static final Map<Field, Object> settings = new HashMap<>();

    /**
     * A fresh start for a test: the settings as Common ships them, the ad timers at zero (the
     * process lives on between tests, the clock does not), and frames that run as the looper's
     * clock moves, so the screens' endless animations can run.
     */
    public static void reset() throws IllegalAccessException, NoSuchFieldException {
        for (Field field : Common.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                // Taken only on first sight, so a test's own changes never become the defaults;
                // this holds only if reset runs before any test changes Common.
                if (!settings.containsKey(field)) {
                    settings.put(field, field.get(null));
                }
                field.set(null, settings.get(field));
            }
        }
        resetAdTimers();
        ShadowChoreographer.setPaused(true);
    }

    /** Lets both ad managers show their next ad at once. */
    public static void resetAdTimers() throws IllegalAccessException, NoSuchFieldException {
        // The managers must keep a static field named timeoutTime, or this throws
        // NoSuchFieldException.
        timeout(AdManager.class).setLong(null, 0);
        timeout(AdmobManager.class).setLong(null, 0);
    }

    /** The deadline an ad manager set when it last let an ad through; 0 if none since the reset. */
    public static long adTimeout(Class<?> manager) throws IllegalAccessException, NoSuchFieldException {
        return timeout(manager).getLong(null);
    }

    private static Field timeout(Class<?> manager) throws NoSuchFieldException {
        Field timeout = manager.getDeclaredField("timeoutTime");
        // Needed when the field is not public.
        timeout.setAccessible(true);
        return timeout;
    }

    /** The last dialog shown that holds a view with this id; null if none. */
    public static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, so a later dialog wins over an earlier one holding the same view.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    public static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Runs the main looper, 100 ms of its clock at a time, until done or 10 s have passed. */
    public static boolean runUntil(BooleanSupplier done) {
        // 500 rounds: 50 s of looper clock and, from the parks, about 10 s of real time.
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time for the app's own threads (Robolectric's Thread.sleep only moves its clock).
            LockSupport.parkNanos(20_000_000);
        }
        return false;
    }

    /** The next activity intent the app starts, running the main looper meanwhile; null if none. */
    public static Intent nextStartedActivity() {
        final Application app = RuntimeEnvironment.getApplication();
        // A one-element array, since the lambda cannot assign a local.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept here.
        runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
