/*
 * Checks DatabaseAccessor's list rules against a fresh database for each test. setUp stores a list
 * named Week and keeps its id in listId, which the helpers share. item builds an unsaved item and
 * looks up its category id in the English catalogue. names lists a list's rows as name/state, and
 * itemId finds a row of Week by name. assertTotals polls the totals loader until it delivers a new
 * cursor.
 */
package com.draletro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.draletro.list.ShopListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** DatabaseAccessor's rules under the list jobs, on the real DbOpenHelper and its catalogue. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAccessorTest {
    private Context context;
    /**
     * The Week list made in setUp; item and itemId work on this list only.
     */
    private long listId;

    @Before
    public void setUp() throws Exception {
        // Drops the open helper first, so the insert below goes into this test's database.
        TestDb.reset();
        context = RuntimeEnvironment.getApplication();
        ShopListItem list = new ShopListItem();
        list.setName("Week");
        list.setLang("en");
        listId = DatabaseAccessor.insertList(context, list).getId();
    }

    private PurchaseListItem item(String name, String category, String amount, String price) {
        PurchaseListItem item = new PurchaseListItem();
        item.setName(name);
        item.setCategory(category);
        item.setAmount(amount);
        item.setPrice(price);
        item.setListId(listId);
        // If no catalogue category matches, setCategoryId is never called and the item keeps
        // whatever id it started with.
        Cursor c = DatabaseAccessor.getCategoryCursor(context, "en");
        while (c.moveToNext()) {
            if (Utils.DatabaseUtils.getString(c, "category").equals(category)) {
                item.setCategoryId(Utils.DatabaseUtils.getLong(c, "_id"));
            }
        }
        c.close();
        return item;
    }

    private List<String> names(long list) {
        List<String> names = new ArrayList<String>();
        Cursor c = DatabaseAccessor.getListItems(context, list);
        while (c.moveToNext()) {
            // A row reads as name/state, for example "Milk/1" for a marked item.
            names.add(Utils.DatabaseUtils.getString(c, "name") + "/" + Utils.DatabaseUtils.getInt(c, "state"));
        }
        c.close();
        return names;
    }

    /**
     * Returns 0 when no row has the name; with two rows of the same name, the later row's id wins.
     */
    private long itemId(String name) {
        Cursor c = DatabaseAccessor.getListItems(context, listId);
        long id = 0;
        while (c.moveToNext()) {
            if (name.equals(Utils.DatabaseUtils.getString(c, "name"))) {
                id = Utils.DatabaseUtils.getLong(c, "_id");
            }
        }
        c.close();
        return id;
    }

    @Test
    public void itemWithCategoryIsStoredAndCataloguedItemWithoutIsDropped() {
        DatabaseAccessor.insertItem(context, item("Kiwi", "Fruits and vegetables", "2", "1.5"));
        // An item with an empty category is not stored, as the single row in the next assertion
        // shows.
        DatabaseAccessor.insertItem(context, item("Nameless category", "", "0", "0"));
        assertEquals(listOf("Kiwi/0"), names(listId));
        // The catalogue lookup matches "kiwi" to the product stored as "Kiwi".
        assertEquals("Fruits and vegetables", DatabaseAccessor.getCategoryByName(context, "kiwi"));
    }

    @Test
    public void markAndSoftDeleteReloadTheTotals() {
        DatabaseAccessor.insertItem(context, item("Milk", "Dairy", "3", "2"));
        DatabaseAccessor.insertItem(context, item("Bread", "Bakery", "0", "5"));
        // A one-element array lets the anonymous listener hand the delivered cursor back to the
        // test.
        final Cursor[] totals = new Cursor[1];
        Loader<Cursor> loader = DatabaseAccessor.getListTotalLoader(context, listId);
        loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(Loader<Cursor> l, Cursor data) {
                totals[0] = data;
            }
        });
        loader.startLoading();
        // Milk gives 3 × 2 = 6 and Bread adds its price of 5 with amount 0, for 11 in total;
        // nothing is marked, so nothing is spent yet.
        assertTotals(totals, 11, 0);

        DatabaseAccessor.markItem(context, itemId("Milk"), 1);
        assertTotals(totals, 11, 6);
        // Marking Milk moves its 6 into the spent total, and it now comes after the unmarked
        // Bread.
        assertEquals(listOf("Bread/0", "Milk/1"), names(listId));

        // The old cursor is kept to check that the loader closes it once a new one arrives.
        Cursor before = totals[0];
        DatabaseAccessor.setRemovedItem(context, itemId("Bread"));
        // Taking Bread out drops its 5 from the total, leaving 6, all of it spent.
        assertTotals(totals, 6, 6);
        assertTrue("the replaced cursor is closed", before.isClosed());
        assertEquals(listOf("Milk/1"), names(listId));
        DatabaseAccessor.removeMarkedItems(context, listId);
        // Only Milk was left, and removing marked items takes it out, so the count is 0.
        assertEquals(0, DatabaseAccessor.getListItemsCount(context, listId));
    }

    private static void assertTotals(Cursor[] totals, double total, double spent) {
        Cursor last = totals[0];
        // Polls up to 500 times, idling the main looper so the load result is delivered and
        // sleeping 10 ms between tries, about 5 s at most. Each change under test must deliver a
        // new cursor; otherwise the loop runs out and the old cursor is checked.
        for (int i = 0; i < 500 && (totals[0] == null || totals[0] == last); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (totals[0] == null || totals[0] == last) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Totals are compared as doubles with a tolerance of 0.001.
        assertEquals(total, Utils.DatabaseUtils.getDouble(totals[0], "total"), 0.001);
        assertEquals(spent, Utils.DatabaseUtils.getDouble(totals[0], "total_spent"), 0.001);
    }

    @Test
    public void templateAndListFromTemplateCopyLiveItemsUnmarked() {
        DatabaseAccessor.insertItem(context, item("Milk", "Dairy", "1", "0"));
        DatabaseAccessor.insertItem(context, item("Tea", "Drinks", "1", "0"));
        DatabaseAccessor.insertItem(context, item("Soap", "Household", "1", "0"));
        DatabaseAccessor.markItem(context, itemId("Tea"), 1);
        // Week now has live Milk, marked Tea and soft-deleted Soap. The template keeps the first
        // two, unmarked, and leaves Soap out.
        DatabaseAccessor.setRemovedItem(context, itemId("Soap"));

        long template = DatabaseAccessor.createTemplateFromList(context, listId);
        assertTrue(DatabaseAccessor.getListById(context, template).isTemplate());
        assertEquals(listOf("Milk/0", "Tea/0"), names(template));

        long copy = DatabaseAccessor.createListFromTemplate(context, template);
        ShopListItem list = DatabaseAccessor.getListById(context, copy);
        assertFalse(list.isTemplate());
        // The copy's name starts with the template's name followed by " - ".
        assertTrue(list.getName().startsWith("Week - "));
        assertEquals(listOf("Milk/0", "Tea/0"), names(copy));

        // A drag in the copy moves Tea before Milk.
        Cursor c = DatabaseAccessor.getListItems(context, copy);
        // Reads the copy's first two rows, Milk then Tea; a missing row gives id 0.
        long milk = c.moveToNext() ? Utils.DatabaseUtils.getLong(c, "_id") : 0;
        long tea = c.moveToNext() ? Utils.DatabaseUtils.getLong(c, "_id") : 0;
        c.close();
        // Moving Tea onto Milk's place puts Tea first.
        DatabaseAccessor.changeItemOrder(context, "en", tea, milk);
        assertEquals(listOf("Tea/0", "Milk/0"), names(copy));
    }

    @Test
    public void upgradeAddsSeveralColumnsAtOnce() {
        SQLiteDatabase db = DatabaseConnection.getOrCreate(context).getWritableDatabase();
        // Columns are given as name and type pairs, so this adds note as TEXT and rank as INTEGER
        // in one call.
        com.draletro.util.DatabaseUtils.addTableColumns(db, "measure", "note", "TEXT", "rank", "INTEGER");
        // The query fails if either column is missing, so two columns back means both were added.
        Cursor c = db.query("measure", new String[] { "note", "rank" }, null, null, null, null, null);
        assertEquals(2, c.getColumnCount());
        c.close();
    }

    @Test
    public void deletedCategoriesFallBackToOther() {
        DatabaseAccessor.insertItem(context, item("Kiwi", "Fruits and vegetables", "1", "0"));
        // item() is used here only to look up the category id; this item is never stored.
        long fruits = item("x", "Fruits and vegetables", "0", "0").getCategoryId();
        // Deleting fails when the given language has no Other category to move products into.
        assertFalse("no 'other' in this language", DatabaseAccessor.deleteCategory(context, fruits, "Fruits and vegetables", "xx"));
        assertTrue(DatabaseAccessor.deleteCategory(context, fruits, "Fruits and vegetables", "en"));
        assertEquals("Other", DatabaseAccessor.getCategoryByName(context, "Kiwi"));
        // Both the stored item and the catalogue product Bananas now fall back to Other.
        assertEquals("Other", DatabaseAccessor.getCategoryByName(context, "Bananas"));
        Cursor c = DatabaseAccessor.getListItems(context, listId);
        assertEquals("Other", Utils.DatabaseUtils.getString(c, "category"));
        c.close();

        DatabaseAccessor.insertCost(context, "3", "", "Transport", "en");
        // Spent categories follow the same rule: the cost in Transport moves to Other.
        assertTrue(DatabaseAccessor.deleteSpentCategory(context, "Transport", "en"));
        c = context.getContentResolver().query(S.uri.spent, null, null, null, null);
        assertEquals("Other", Utils.DatabaseUtils.getString(c, "category"));
        c.close();
    }

    /**
     * Builds an ArrayList, so equals can compare it with the list that names returns.
     */
    private static List<String> listOf(String... values) {
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            list.add(value);
        }
        return list;
    }
}
