/*
 * Exercises the client's list sync end to end, reading the local database with raw SQL after each
 * round. newList creates lists through DatabaseAccessor, sync pauses briefly and then runs
 * SyncLogic.syncShoppingLists, and query and column read single values back as strings.
 * swapDatabase stands in for a second device of the same account. The tests keep a fixed order:
 * move the first device's database aside, log in, sync, make changes, sync again, then restore the
 * database and sync once more to see those changes arrive.
 */
package com.draletro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draletro.db.DatabaseAccessor;
import com.draletro.db.DatabaseConnection;
import com.draletro.db.PurchaseListItem;
import com.draletro.db.TestDb;
import com.draletro.list.ShopListItem;
import com.draletro.settings.UserAccountManager;
import com.draletro.sync.web.entities.SyncServerDataContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Y5 and the rules list sync rests on, from the client's side: remaps of the negative ids, sequences,
 * deletions, and a second device of the same account (its database kept aside and put back).
 */
@RunWith(RobolectricTestRunner.class)
public class ListSyncTest {
    /**
     * Set fresh by Device.setUp before each test and passed to every helper.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Device.setUp();
    }

    /**
     * Every item gets the same category, amount "1" and price "0", so items differ only by name.
     * The list is inserted with the "en" language and then renamed, because insertList takes no
     * name. Returns the local _id, which stays the same after the server assigns a sync_id.
     */
    static long newList(Context context, String name, String... items) {
        PurchaseListItem[] rows = new PurchaseListItem[items.length];
        for (int i = 0; i < items.length; i++) {
            rows[i] = new PurchaseListItem();
            rows[i].setName(items[i]);
            rows[i].setCategory("Dairy");
            rows[i].setAmount("1");
            rows[i].setPrice("0");
        }
        ShopListItem list = DatabaseAccessor.insertList(context, "en", rows);
        DatabaseAccessor.renameList(context, list.getId(), name);
        return list.getId();
    }

    /**
     * Each sync is preceded by a short pause, so consecutive syncs never start at the same
     * instant.
     */
    static SyncServerDataContainer sync(Context context) throws InterruptedException {
        Thread.sleep(5);
        return SyncLogic.syncShoppingLists(context);
    }

    /**
     * rawQuery binds only strings, so each argument is converted with String.valueOf. A long id 5
     * becomes "5", and a null argument becomes the text "null".
     */
    static Cursor query(Context context, String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return DatabaseConnection.getOrCreate(context).getReadableDatabase().rawQuery(sql, values);
    }

    /**
     * Returns the first column of the first row as a string, or null when no row matches. The
     * tests use that null to check that rows were deleted. try-with-resources closes the cursor on
     * every path.
     */
    static String column(Context context, String sql, Object... args) {
        try (Cursor c = query(context, sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Moves this device's database aside (or back), as if another device were in use meanwhile. */
    private void swapDatabase(File keep, boolean restore) throws Exception {
        // The open connection is closed before the file underneath it is copied or deleted.
        DatabaseConnection.getOrCreate(context).close();
        TestDb.reset();
        File db = context.getDatabasePath("sl.db");
        // Restoring overwrites whatever the other device wrote with the kept copy. Moving aside
        // copies the file out and deletes it, so the next access starts with no database.
        if (restore) {
            Files.copy(keep.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(db.toPath(), keep.toPath(), StandardCopyOption.REPLACE_EXISTING);
            context.deleteDatabase("sl.db");
        }
    }

    @Test
    public void listMadeOnOneDeviceReachesTheOtherWithRenameMarkAndDeletion() throws Exception {
        Device.register(context, "y5@example.com", "secret5");
        long listId = newList(context, "Food", "Milk", "Bread");
        sync(context);
        long syncId = Long.parseLong(column(context, "select sync_id from list where _id=?", listId));
        // Before its first sync a list carries a temporary id; afterwards sync_id must be
        // positive.
        assertTrue("the server's id replaces the temporary one", syncId > 0);
        // Zero rows means every item of the list also got a positive sync_id and has changed = 3.
        assertEquals("0", column(context, "select count(*) from item where list_id=? and (sync_id<=0 or changed<>3)", listId));

        File first = new File(context.getCacheDir(), "first.db");
        // From here until the restore, this context plays the second device of the same account.
        swapDatabase(first, false);
        Device.logIn(context, "y5@example.com", "secret5");
        sync(context);
        // The same list is found by its server id, because its local _id on this device can
        // differ.
        String other = column(context, "select _id from list where sync_id=?", syncId);
        assertEquals("Food", column(context, "select name from list where _id=?", other));
        assertEquals("2", column(context, "select count(*) from item where list_id=?", other));
        DatabaseAccessor.renameList(context, Long.parseLong(other), "Groceries");
        // On this device, Milk is marked with state 1, Bread is removed and the list is renamed,
        // and all three go out in the next sync.
        DatabaseAccessor.markItem(context, Long.parseLong(column(context, "select _id from item where name='Milk'")), 1);
        DatabaseAccessor.setRemovedItem(context, Long.parseLong(column(context, "select _id from item where name='Bread'")));
        sync(context);

        swapDatabase(first, true);
        // Back on the first device, one sync must bring in all three changes made on the other
        // device.
        sync(context);
        assertEquals("Groceries", column(context, "select name from list where _id=?", listId));
        assertEquals("1", column(context, "select state from item where list_id=? and name='Milk'", listId));
        assertNull(column(context, "select _id from item where name='Bread'"));
    }

    @Test
    public void sequenceDecidesWhetherAServerListIsApplied() throws Exception {
        Device.register(context, "seq@example.com", "secret");
        long listId = newList(context, "Week", "Tea");
        sync(context);
        String sequence = column(context, "select sequence from list where _id=?", listId);
        // Directly after a sync, a second sync receives no changed lists.
        assertEquals("an unchanged list is not sent back", 0, sync(context).getChangedLists().length);

        SQLiteDatabase db = DatabaseConnection.getOrCreate(context).getWritableDatabase();
        // The local copy gets a stale name and sequence 0, which is below the server's.
        db.execSQL("update list set sequence = 0, name = 'Stale' where _id = " + listId);
        // changed = 3 on every list makes the local copy look unsent-free, so only the lower
        // sequence can make the server's copy win.
        db.execSQL("update list set changed = 3");
        assertEquals("a lower sequence gets the server's list", 1, sync(context).getChangedLists().length);
        assertEquals("Week", column(context, "select name from list where _id=?", listId));
        // The sequence returns to the value the server holds.
        assertEquals(sequence, column(context, "select sequence from list where _id=?", listId));
    }

    @Test
    public void deletedListsLeaveTheServerAndEveryDevice() throws Exception {
        Device.register(context, "del@example.com", "secret");
        long kept = newList(context, "Kept", "Salt");
        long gone = newList(context, "Gone", "Sugar");
        sync(context);
        // This list is created and deleted before any sync, so it never had a server id.
        long never = newList(context, "Never synced", "Pepper");
        DatabaseAccessor.setRemovedList(context, never);
        // The server id is kept now because the local row is purged later.
        long goneSyncId = Long.parseLong(column(context, "select sync_id from list where _id=?", gone));

        File first = new File(context.getCacheDir(), "first.db");
        swapDatabase(first, false);
        Device.logIn(context, "del@example.com", "secret");
        sync(context);
        DatabaseAccessor.setRemovedList(context, Long.parseLong(column(context, "select _id from list where sync_id=?", goneSyncId)));
        sync(context);
        assertNull("a deleted list is purged after the sync", column(context, "select _id from list where sync_id=?", goneSyncId));

        swapDatabase(first, true);
        SyncServerDataContainer result = sync(context);
        // Arrays.binarySearch gives a defined result only on an ascending array, so this assertion
        // relies on getRemoved being sorted.
        assertTrue(java.util.Arrays.toString(result.getRemoved()), java.util.Arrays.binarySearch(result.getRemoved(), goneSyncId) >= 0);
        assertNull(column(context, "select _id from list where _id=?", gone));
        assertNotNull(column(context, "select _id from list where _id=?", kept));
        // The list deleted before it ever synced is also gone after the sync.
        assertNull(column(context, "select _id from list where _id=?", never));
    }

    @Test
    public void anErrorReplyLeavesLocalChangesToSend() throws Exception {
        Device.register(context, "err@example.com", "secret");
        long listId = newList(context, "Before", "Salt");
        sync(context);
        DatabaseAccessor.renameList(context, listId, "After");
        // Replaces the stored credentials with ones that make the next sync fail, as the
        // error-code assertion shows.
        UserAccountManager.createAccount(context, "err@example.com", "expired");
        assertTrue(sync(context).getErrorCode() != 0);
        // After the failed sync, changed is still 1, so the rename waits for the next successful
        // sync.
        assertEquals("the rename is still to be sent", "1", column(context, "select changed from list where _id=?", listId));
    }
}
