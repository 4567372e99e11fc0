/*
 * Tests importing a list from a message. Messages is a test ContentProvider that serves fixed rows
 * for the "sms" and "mms" authorities. The first test shares a list as text, captures that text,
 * places it in an SMS, opens ImportSmsActivity for a result, picks the message and hands the
 * result back. It then expects a new list with the parsed items. The second test checks the sender
 * shown for an inbox MMS and that every MMS detail cursor is closed.
 */
package com.draletro.ui;

import static com.draletro.ui.NewUser.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.draletro.db.S;
import com.draletro.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** M1: a list sent as text and received by SMS becomes a new list again. */
@RunWith(RobolectricTestRunner.class)
public class ImportSmsTest {

    /** The phone's message store, which the host owns: inbox SMS, and MMS with their address and text part. */
    public static class Messages extends ContentProvider {
        /**
         * Static because the test writes it and the provider instance reads it; it must be set
         * before the provider is queried.
         */
        static String listText;
        /**
         * Collects every address and part cursor handed out, so a test can check that each was
         * closed. Tests that inspect it clear it first.
         */
        static final List<Cursor> detailCursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The reply depends on the authority and path. SMS dates are in milliseconds: the list
            // message is one minute old and "Hello" is one hour old.
            long now = System.currentTimeMillis();
            MatrixCursor c;
            if ("sms".equals(uri.getAuthority())) {
                c = new MatrixCursor(new String[] { "_id", "address", "body", "date" });
                c.addRow(new Object[] { 2, "+15550002", listText, now - 60000 });
                c.addRow(new Object[] { 1, "+15550001", "Hello", now - 3600000 });
            } else if (uri.getPath().endsWith("/addr")) {
                c = new MatrixCursor(new String[] { "address", "type" });
                // the user's own number (a recipient, 151) comes before the sender's (137)
                for (Object[] row : new Object[][] { { "+15550009", 151 }, { "+15550003", 137 } }) {
                    // With a selection, a row is kept only when its type, read as a string, equals
                    // args[0]. Without one, both rows are returned.
                    if (selection == null || row[1].toString().equals(args[0])) {
                        c.addRow(row);
                    }
                }
                detailCursors.add(c);
            } else if (uri.getPath().equals("/part")) {
                c = new MatrixCursor(new String[] { "mid", "ct", "text" });
                c.addRow(new Object[] { 7, "text/plain", "See you" });
                detailCursors.add(c);
            } else {
                // MMS dates are in seconds. An inbox query returns only message 7; any other path
                // also returns message 8, which is 30 seconds older.
                c = new MatrixCursor(new String[] { "_id", "date" });
                c.addRow(new Object[] { 7, now / 1000 });
                if (!uri.getPath().startsWith("/inbox")) {
                    c.addRow(new Object[] { 8, now / 1000 - 30 }); // sent by the user
                }
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Only query serves data; the remaining overrides change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Inserts the item through the content provider as unbought (state 0) with changed = 0.
     */
    static void addItem(Activity activity, long listId, String name, String category, int amount, String measure, String comment) {
        ContentValues item = new ContentValues();
        item.put("name", name);
        item.put("list_id", listId);
        item.put("category", category);
        item.put("amount", amount);
        item.put("measure", measure);
        item.put("comment", comment);
        item.put("state", 0);
        item.put("changed", 0);
        activity.getContentResolver().insert(S.uri.item, item);
    }

    @Test
    public void listSentAsTextIsImportedFromAMessage() throws Exception {
        ShoppingListActivity list = NewUser.start();
        ShadowActivity shadow = shadowOf(list);
        long sentList = list.getListFragment().getListId();
        addItem(list, sentList, "Milk", "Dairy", 2, "l", "fat");
        // Bread has amount 0 and no measure or comment. The expected text "Milk 2l (fat)\nBread"
        // shows that a zero amount and missing fields are left out.
        addItem(list, sentList, "Bread", "Bakery", 0, null, null);
        idle();

        // Share → send: the list goes out as text through the chooser.
        list.findViewById(R.id.list_action_share).performClick();
        idle();
        // Item 1 of the share dialog sends the list as text. The resulting send intent is wrapped
        // in the chooser's EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadow.getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Messages.listText = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Buy: Milk 2l (fat)\nBread", Messages.listText);

        Robolectric.buildContentProvider(Messages.class).create("sms");
        Robolectric.buildContentProvider(Messages.class).create("mms");
        list.findViewById(R.id.list_menu_item_sms).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        ImportSmsActivity picker = Robolectric.buildActivity(ImportSmsActivity.class, pick.intent).setup().get();
        ListView messages = picker.getListView();
        // Three rows, newest first: the MMS dated now, the list SMS dated one minute ago, and
        // "Hello" dated one hour ago. MMS 8 is not in the inbox reply, so it is not listed.
        assertEquals(3, messages.getAdapter().getCount());
        String[] bodies = new String[3];
        for (int i = 0; i < 3; i++) {
            bodies[i] = ((TextView) messages.getAdapter().getView(i, null, messages).findViewById(R.id.bodyText)).getText().toString();
        }
        assertEquals("See you|" + Messages.listText + "|Hello", String.join("|", bodies));

        // Picks position 1, the list message, whose SMS _id is 2.
        messages.performItemClick(messages.getAdapter().getView(1, null, messages), 1, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is delivered back to the list screen by hand, as the system would
        // deliver it.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        NewUser.settle();

        long imported = list.getListFragment().getListId();
        // The imported list is created right after the sent one, so its id is one higher.
        assertEquals(sentList + 1, imported);
        Cursor items = list.getContentResolver().query(S.uri.item, null, "list_id=?", new String[] { "" + imported }, "name");
        StringBuilder found = new StringBuilder();
        while (items.moveToNext()) {
            found.append(items.getString(items.getColumnIndexOrThrow("name")).trim()).append(' ')
                    .append(items.getString(items.getColumnIndexOrThrow("amount"))).append(' ')
                    .append(items.getString(items.getColumnIndexOrThrow("comment"))).append(' ')
                    .append(items.getString(items.getColumnIndexOrThrow("category"))).append(';');
        }
        items.close();
        // Both items come back with their categories, Bakery and Dairy, even though the shared
        // text carried no category.
        assertEquals("Bread null null Bakery;Milk 2 l (fat) Dairy;", found.toString());
    }

    @Test
    public void inboxMmsShowTheirSenderAndLeaveNoCursorOpen() {
        Messages.detailCursors.clear();
        Robolectric.buildContentProvider(Messages.class).create("sms");
        Robolectric.buildContentProvider(Messages.class).create("mms");
        // Started without an intent, the picker still lists the same three messages.
        ListView messages = Robolectric.buildActivity(ImportSmsActivity.class).setup().get().getListView();
        assertEquals(3, messages.getAdapter().getCount());
        TextView phone = messages.getAdapter().getView(0, null, messages).findViewById(R.id.phoneNumberText);
        // The row shows the sender's number, although the address reply lists the user's own
        // number first.
        assertEquals("+15550003", phone.getText().toString());
        // At least one detail cursor was opened, and each one must be closed by now.
        assertTrue(!Messages.detailCursors.isEmpty());
        for (Cursor c : Messages.detailCursors) {
            assertTrue(c.isClosed());
        }
    }
}
