package com.draletro.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.draletro.db.TestDb;
import com.draletro.settings.Features;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;


/**
 * A new user's device as the start has it: the replacement server, a Google account, and the
 * launcher's first start, within the trial once the server has answered the trial check.
 */
class NewUser {

    static ShoppingListActivity start() throws Exception {
        TestDb.newUser();
        Context context = RuntimeEnvironment.getApplication();
        ShoppingListActivity activity = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
        for (int i = 0; i < 200 && Features.getDateInstallTime(context) == 0; i++) {
            idle();
        }
        return activity;
    }

    /** Lets the main thread run, with pauses for the loaders and requests on background threads. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main thread's tasks one by one while the clock moves on, so that an animation that
     * posts its next step at once (the slider's scroll) can end.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 500 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        idle();
    }
}
