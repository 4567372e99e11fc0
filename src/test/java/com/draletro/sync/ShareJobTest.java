/*
 * Tests sharing a list through ShareListActivity. First the friend account is registered and its
 * device is set up. Then the sharer registers, creates a list, adds one address with the add
 * button, types a second address and sends. The test then switches to the friend's device, syncs,
 * checks the list's sender and shared columns, and reopens the share screen to see the sharer
 * listed. The second test destroys the screen right after sending and expects the share to
 * complete anyway.
 */
package com.draletro.sync;

import static com.draletro.sync.ListSyncTest.column;
import static com.draletro.sync.ListSyncTest.newList;
import static com.draletro.sync.ListSyncTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletro.library.R;
import com.draletro.settings.UserAccountManager;
import com.draletro.ui.ShareListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Y8: share a list with another account's e-mail, see who shares it, and the list reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Device.setUp();
    }

    /**
     * The activity receives the local list id in the "list_id" extra and is set up fully before it
     * is returned.
     */
    private Activity open(long listId) {
        return Robolectric.buildActivity(ShareListActivity.class, new Intent().putExtra("list_id", listId)).setup().get();
    }

    @Test
    public void shareAListAndSeeWhoSharesIt() throws Exception {
        Device.register(context, "friend@example.com", "secret");
        // The friend account gets its own device state, then logs out so the sharer can register
        // on the same context.
        Device.switchDevice(context, "friend@example.com", "secret");
        UserAccountManager.logout(context);
        Device.register(context, "sharer@example.com", "secret");
        long listId = newList(context, "Party", "Cake");

        Activity activity = open(listId);
        ((EditText) activity.findViewById(R.id.email)).setText("Friend@example.com ");
        activity.findViewById(R.id.add_item).performClick();
        ((EditText) activity.findViewById(R.id.email)).setText("nobody@example.com");
        // The second address stays in the field without the add button and is still sent, since
        // the failure toast names it.
        activity.findViewById(R.id.sendBtn).performClick();
        // Sending finishes asynchronously, so the test waits until a toast appears.
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.hint_send_list_ok_and_failed, "nobody@example.com"), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Read after sending, because the friend's device finds the list by this server id.
        String syncId = column(context, "select sync_id from list where _id=?", listId);

        Device.switchDevice(context, "friend@example.com", "secret");
        sync(context);
        assertEquals("Party", column(context, "select name from list where sync_id=?", syncId));
        assertEquals("sharer@example.com", column(context, "select sender from list where sync_id=?", syncId));
        assertEquals("1", column(context, "select shared from list where sync_id=?", syncId));

        // On the friend's side, the share screen of the received list shows one row: the sharer,
        // with its delete control hidden.
        Activity seen = open(Long.parseLong(column(context, "select _id from list where sync_id=?", syncId)));
        LinearLayout rows = seen.findViewById(R.id.share_to_emails_view);
        Device.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("sharer@example.com", ((TextView) rows.getChildAt(0).findViewById(R.id.email)).getText().toString());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void theShareGoesOutWhenTheScreenIsLeftDuringTheSync() throws Exception {
        Device.register(context, "stays@example.com", "secret");
        UserAccountManager.logout(context);
        Device.register(context, "leaves@example.com", "secret");
        long listId = newList(context, "Picnic", "Bread");

        // The screen is finished and destroyed right after the send click. The toast that still
        // arrives must carry the full-success text.
        ActivityController<ShareListActivity> screen = Robolectric.buildActivity(ShareListActivity.class,
                new Intent().putExtra("list_id", listId)).setup();
        ((EditText) screen.get().findViewById(R.id.email)).setText("stays@example.com");
        screen.get().findViewById(R.id.sendBtn).performClick();
        screen.get().finish();
        screen.pause().stop().destroy();
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.hint_send_list_ok), ShadowToast.getTextOfLatestToast());
    }
}
