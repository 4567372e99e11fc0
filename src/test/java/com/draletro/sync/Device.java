package com.draletro.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.draletro.db.DatabaseAccessor;
import com.draletro.db.TestDb;
import com.draletro.settings.UserAccountManager;
import com.draletro.sync.web.BaseRequestCallback;
import com.draletro.sync.web.ListHttpUtils;
import com.draletro.sync.web.entities.SignUpInEntity;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;


/**
 * Test device: listickcfg.xml in the app's files pointing at the replacement server, as the start does,
 * a Google account so the trial (and with it the cloud feature) runs, and the app's own process listed as
 * running, as a device lists it.
 */
public class Device {
    public static Context setUp() throws Exception {
        TestDb.newUser();
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
        return context;
    }

    /** Runs the main looper until the condition holds; network calls run on background threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The second device of the same account: local data gone, logged in again. */
    public static void switchDevice(Context context, String email, String password) throws Exception {
        UserAccountManager.logout(context);
        DatabaseAccessor.clearUserData(context, true);
        logIn(context, email, password);
    }

    public static String register(Context context, String email, String password) throws Exception {
        final String[] token = new String[1];
        ListHttpUtils.registration(context, email, password, new BaseRequestCallback<SignUpInEntity>() {
            @Override public void onResult(SignUpInEntity r) { token[0] = r.getToken(); }
            @Override public void onError(Throwable t) { }
        });
        waitFor(() -> token[0] != null);
        UserAccountManager.createAccount(context, email, token[0]);
        return token[0];
    }

    public static void logIn(Context context, String email, String password) throws Exception {
        final String[] token = new String[1];
        ListHttpUtils.logIn(context, email, password, new BaseRequestCallback<SignUpInEntity>() {
            @Override public void onResult(SignUpInEntity r) { token[0] = r.getToken(); }
            @Override public void onError(Throwable t) { }
        });
        waitFor(() -> token[0] != null);
        UserAccountManager.createAccount(context, email, token[0]);
    }
}
