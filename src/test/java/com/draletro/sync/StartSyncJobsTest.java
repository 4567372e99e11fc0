/*
 * Starts the app the way the launcher does and exercises sync from its screens. The test waits
 * until Features records an install time before touching any view. Individual tests cover logging
 * out from ProfileActivity (which clears local items, with logging in again restoring them from
 * the server), a pull-to-refresh drag built from touch events, SyncService started with the
 * "start_all" and "sync_list" actions, and the tray notification after another account shares a
 * list. Accounts are created through Device helpers, and database state is read with the
 * ListSyncTest helpers.
 */
package com.draletro.sync;

import static com.draletro.sync.ListSyncTest.column;
import static com.draletro.sync.ListSyncTest.newList;
import static com.draletro.sync.ListSyncTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.settings.UserAccountManager;
import com.draletro.sync.web.BaseRequestCallback;
import com.draletro.sync.web.ListHttpUtils;
import com.draletro.sync.web.entities.ShareListEntity;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.ui.auth.ProfileActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs from the start (the launcher screen, a Google account within the trial): Y4 profile and log out,
 * Y5 pull-to-refresh and the SyncService schedule, Y9 the tray notification for a list shared by another.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSyncJobsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Device.setUp();
    }

    /**
     * The launch intent comes from the package manager, so the activity starts with the launcher's
     * own intent. Startup counts as done once the install time is positive.
     */
    private Activity start() throws InterruptedException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(ShoppingListActivity.class, launch).setup().get();
        Device.waitFor(() -> Features.getDateInstallTime(context) > 0);
        return activity;
    }

    @Test
    public void profileLogsOutAfterSyncing() throws Exception {
        Device.register(context, "y4@example.com", "secret4");
        Activity main = start();
        // This list is never synced explicitly. Its item returning after a fresh login shows that
        // logging out synced it first.
        newList(context, "Kept on the server", "Rice");
        main.findViewById(R.id.actionbar_button_right).performClick();
        // Runs queued main-thread work so the menu opened by the right action-bar button exists
        // before its account item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.list_menu_item_account).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());

        Activity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        assertEquals("y4@example.com", ((TextView) profile.findViewById(R.id.email)).getText().toString());
        profile.findViewById(R.id.logout_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the logout dialog; the profile screen then finishes asynchronously.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(profile::isFinishing);
        assertTrue(!UserAccountManager.isUserAuthenticated(context));
        // After logout, no item is left in the local database.
        assertEquals("0", column(context, "select count(*) from item"));

        Device.logIn(context, "y4@example.com", "secret4");
        sync(context);
        assertEquals("1", column(context, "select count(*) from item where name='Rice'"));
    }

    @Test
    public void pullToRefreshSyncs() throws Exception {
        Device.register(context, "pull@example.com", "secret");
        Activity main = start();
        // The list already present after startup; it has no items.
        long listId = Long.parseLong(column(context, "select _id from list"));
        newList(context, "Second", "Oil");
        View list = main.findViewById(R.id.list_container);
        long t = SystemClock.uptimeMillis();
        // The drag starts at y = 10 and moves in 30-pixel steps to y = 600, one step every 30 ms
        // (20 moves), and lifts at 700 ms. The result is a long downward pull on the list
        // container.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        Device.waitFor(() -> Long.parseLong(column(context, "select sync_id from list where name='Second'")) > 0);
        // The list that had no items keeps its negative temporary id after the refresh.
        assertTrue("an empty list waits for its first item", Long.parseLong(column(context, "select sync_id from list where _id=?", listId)) < 0);
    }

    @Test
    public void syncServiceSyncsOnItsSchedule() throws Exception {
        Device.register(context, "service@example.com", "secret");
        newList(context, "Scheduled", "Flour");
        Robolectric.buildService(SyncService.class, new Intent("start_all")).create().startCommand(0, 1);
        // Advances the main looper's clock by 31 seconds, far enough for the scheduled sync the
        // test waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Device.waitFor(() -> Long.parseLong(column(context, "select sync_id from list where name='Scheduled'")) > 0);
    }

    @Test
    public void aBackgroundSyncEndsItsThread() throws Exception {
        Device.register(context, "thread@example.com", "secret");
        newList(context, "Threads", "Yeast");
        org.robolectric.android.controller.ServiceController<SyncService> service =
                Robolectric.buildService(SyncService.class, new Intent("sync_list")).create().startCommand(0, 1);
        Device.waitFor(() -> Long.parseLong(column(context, "select sync_id from list where name='Threads'")) > 0);
        // startsWith also matches nested classes such as StateAwareSynchronizer$1. The wait ends
        // once no live thread has a stack frame in any of them.
        Device.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(StateAwareSynchronizer.class.getName())));
        // the next sync, due after the service is destroyed, does not run
        service.destroy();
        // Nothing is asserted after this point; idling a whole day must simply run without an
        // error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
    }

    @Test
    public void listSharedByAnotherShowsInTheTray() throws Exception {
        Device.register(context, "tray@example.com", "secret");
        UserAccountManager.logout(context);
        Device.register(context, "giver@example.com", "secret");
        newList(context, "Picnic", "Bread");
        sync(context);
        // A one-element array lets the anonymous callback pass its result to the lambda that waits
        // for it.
        final ShareListEntity[] shared = new ShareListEntity[1];
        // The share goes straight through ListHttpUtils with the giver's token and the list's
        // server id, bypassing the share screen.
        ListHttpUtils.shareList(context, UserAccountManager.getToken(context),
                Long.parseLong(column(context, "select sync_id from list where name='Picnic'")),
                new JSONArray().put("tray@example.com"), new BaseRequestCallback<ShareListEntity>() {
                    @Override public void onResult(ShareListEntity result) { shared[0] = result; }
                    @Override public void onError(Throwable t) { }
                });
        Device.waitFor(() -> shared[0] != null);

        Device.switchDevice(context, "tray@example.com", "secret");
        // The service is created, though not started, before the sync whose result the tray shows.
        Robolectric.buildService(SyncService.class).create();
        sync(context);
        // Runs posted main-thread work so the notification has been posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.sync_notification_one_shared, "Picnic"),
                shadowOf(notification).getContentText().toString());
    }
}
