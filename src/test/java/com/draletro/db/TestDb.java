package com.draletro.db;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.draletro.settings.Features;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import server.ListServer;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Each Robolectric test gets a fresh application and data folder, but static fields live on in the
 * JVM. A test starts as a fresh process would: DatabaseConnection drops its helper, so the next
 * call opens the new test's database.
 */
public class TestDb {
    public static void reset() throws Exception {
        Field instance = DatabaseConnection.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs the main thread, its clock moving on (the slider animates for a second), and lets the
     * loaders' threads work, until both are still.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, i = 0; quiet < 10 && i < 1000; i++) {
            if (looper.isIdle()) {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                quiet = 0;
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
    }

    /**
     * A new user in the trial's first days, with a Google account, whose app talks to the
     * replacement server.
     */
    public static void newUser() throws Exception {
        reset();
        Features.daysFromFirstStartByServer = 0;
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("ann@example.com", "com.google"));
        ListServer.start(RuntimeEnvironment.getApplication().getFilesDir());
    }
}
