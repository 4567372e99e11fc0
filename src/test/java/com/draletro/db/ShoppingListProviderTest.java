/*
 * Acts as another app working on the content provider through raw URIs and a ContentResolver. One
 * test inserts a list and an item, then queries, updates and deletes the item, and checks the
 * order of the change notifications. The other checks the values the provider fills in itself: a
 * cost's date in seconds, the prefilled product catalogue, and an e-mail that is stored once even
 * when inserted twice. Each test starts from a fresh database.
 */
package com.draletro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** O1: another app reads and writes through content://com.listick/... */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListProviderTest {
    private static final Uri LIST = Uri.parse("content://com.listick/list");
    /**
     * Items are queried and changed through this table URI, with the row chosen by a selection.
     */
    private static final Uri ITEM = Uri.parse("content://com.listick/item");
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void otherAppInsertsQueriesUpdatesAndDeletesWithNotifications() {
        ContentValues list = new ContentValues();
        list.put("name", "Party");
        list.put("changed", 0);
        list.put("is_template", 0);
        // The returned URI ends with the new row's id, which parseId reads.
        Uri listUri = resolver.insert(LIST, list);
        long listId = ContentUris.parseId(listUri);

        // The cursor is opened before the insert, so the observer registered on it can hear the
        // change.
        Cursor items = resolver.query(ITEM, null, "list_id=?", new String[] { "" + listId }, null);
        final boolean[] changed = { false };
        items.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ContentValues item = new ContentValues();
        item.put("name", "Milk");
        item.put("list_id", listId);
        item.put("state", 0);
        Uri itemUri = resolver.insert(ITEM, item);
        // The flag is checked straight after insert, so the observer must already have been told.
        assertTrue("an open cursor on item hears the insert", changed[0]);

        String[] byId = { "" + ContentUris.parseId(itemUri) };
        Cursor c = resolver.query(ITEM, null, "_id=?", byId, null);
        assertTrue(c.moveToFirst());
        assertEquals("Milk", Utils.DatabaseUtils.getString(c, "name"));
        // The provider gives a new item a timestamp and a sync id on insert.
        assertTrue(Utils.DatabaseUtils.getLong(c, "timestamp") > 0);
        // The sync id is the negative of the row id, so row 5 gets -5.
        assertEquals(-ContentUris.parseId(itemUri), Utils.DatabaseUtils.getLong(c, "sync_id"));
        c.close();

        ContentValues mark = new ContentValues();
        mark.put("state", 1);
        // update returns the number of rows changed; one row matches this id.
        assertEquals(1, resolver.update(ITEM, mark, "_id=?", byId));
        c = resolver.query(ITEM, null, "_id=?", byId, null);
        assertEquals(1, Utils.DatabaseUtils.getInt(c, "state"));
        c.close();

        assertEquals(1, resolver.delete(ITEM, "_id=?", byId));
        c = resolver.query(ITEM, null, "_id=?", byId, null);
        assertEquals(0, c.getCount());
        c.close();

        List<Uri> notified = new ArrayList<Uri>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            notified.add(n.uri);
        }
        // Each insert notifies the new row's URI, while the update and the delete each notify the
        // item table URI; four notices in this order.
        assertEquals(listOf(listUri, itemUri, ITEM, ITEM), notified);
    }

    @Test
    public void costsGetDateInSecondsCatalogueIsPrefilledAndRepeatedEmailIsKeptOnce() {
        // The current time in seconds, so it can be compared with costdate.
        long before = System.currentTimeMillis() / 1000;
        ContentValues cost = new ContentValues();
        cost.put("sum", 12.5);
        Uri spent = Uri.parse("content://com.listick/spent");
        resolver.insert(spent, cost);
        Cursor c = resolver.query(spent, null, null, null, null);
        long date = Utils.DatabaseUtils.getLong(c, "costdate");
        // The stored date is in seconds and must fall within five seconds of the insert.
        assertTrue(date >= before && date <= before + 5);
        c.close();

        c = resolver.query(Uri.parse("content://com.listick/products_view"), null, "name=? AND lang=?",
                new String[] { "Milk", "en" }, null);
        // The catalogue is filled on creation, so Milk already has a category in English.
        assertEquals("Dairy", Utils.DatabaseUtils.getString(c, "category"));
        c.close();
        // The row with origin -1 is the fallback category of each language; this checks the
        // Russian one.
        c = resolver.query(Uri.parse("content://com.listick/product_cat"), null, "origin=-1 AND lang=?",
                new String[] { "ru" }, null);
        assertEquals("Другое", Utils.DatabaseUtils.getString(c, "category"));
        c.close();

        Uri emails = Uri.parse("content://com.listick/used_emails");
        ContentValues email = new ContentValues();
        email.put("email", "ann@example.com");
        Uri first = resolver.insert(emails, email);
        // A second insert of the same e-mail adds no row and returns the URI of the row already
        // stored.
        assertEquals("a repeated e-mail answers the stored row", first, resolver.insert(emails, email));
    }

    private static List<Uri> listOf(Uri... uris) {
        List<Uri> list = new ArrayList<Uri>();
        for (Uri uri : uris) {
            list.add(uri);
        }
        return list;
    }
}
