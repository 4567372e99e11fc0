package com.draletro.ui;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.draletro.db.TestDb;
import com.draletro.settings.Features;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import server.ListServer;

/**
 * A new user's device as the start has it: the replacement server, a Google account, and the
 * launcher's first start, within the trial once the server has answered the trial check.
 */
class NewUser {

    static ShoppingListActivity start() throws Exception {
        TestDb.reset();
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListServer.start(Environment.getExternalStorageDirectory());
        shadowOf(AccountManager.get(context)).addAccount(new Account("new.user@gmail.com", "com.google"));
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
