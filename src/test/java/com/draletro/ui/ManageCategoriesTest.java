/*
 * Robolectric tests that open the category editor through its Settings entry and drive it as a
 * user would: typing a name and pressing add, save or delete, and tapping rows. Each list row is
 * flattened into its visible texts joined by '|', so assertions compare strings such as "Herbs|My
 * categories". After every action TestDb.settle() is called, so the list and the database have
 * caught up before anything is checked. Items and costs are read back from the database to check
 * that a rename reaches stored records and that a delete moves them to "Other".
 */
package com.draletro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draletro.db.DatabaseAccessor;
import com.draletro.db.PurchaseListItem;
import com.draletro.db.S;
import com.draletro.db.TestDb;
import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.list.ShopListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** C1, C2: the categories screen as Settings opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1280dp")
public class ManageCategoriesTest {
    private Context context;
    /**
     * Set only by openFromSettings, and read by every view helper, so each test must call
     * openFromSettings before touching the screen.
     */
    private ManageCategoriesActivity activity;

    @Before
    public void setUp() throws Exception {
        // The database is prepared for a new user before each test, and the application context is
        // taken after that.
        TestDb.newUser();
        context = RuntimeEnvironment.getApplication();
    }

    /** Taps the categories entry of Settings and opens the screen it starts. */
    private void openFromSettings(int preferenceKey) {
        // Settings is built and set up in full so that findPreference can resolve the entry's key.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference entry = settings.findPreference(context.getString(preferenceKey));
        // The entry's click listener is called directly rather than through the preference list;
        // the activity it starts is recorded by the shadow.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        // The categories screen is built from exactly the intent that entry started, so the
        // product and expense entries each open their own category set.
        activity = Robolectric.buildActivity(ManageCategoriesActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Rows load asynchronously, so this settles at most 50 times and stops as soon as the list
        // has a child; if the list never fills, rows() stays empty and the first get(0) fails.
        for (int i = 0; i < 50 && rows().isEmpty(); i++) {
            TestDb.settle();
        }
    }

    /** Each row's shown texts (name, then the header of a group it starts), joined by '|'. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // getChildCount counts only laid-out rows, not every adapter entry, so contains() checks
        // only what is on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i), new StringBuilder()).toString());
        }
        return rows;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // A view that is not VISIBLE hides itself and its whole subtree, so a GONE group header
        // adds nothing, e.g. "Herbs" rather than "Herbs|My categories".
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                // The separator goes in only when text is already there, so the result never
                // starts with '|', and empty TextViews add neither text nor separator.
                out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private void tapRow(String name) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // split takes a regex, so the bar is escaped; only the first text (the name) is
            // compared, so a header with the same words cannot match.
            if (texts(row, new StringBuilder()).toString().split("\\|")[0].equals(name)) {
                // Both events go straight to the row at (10, 10) in the row's own coordinates,
                // without the ListView's hit testing.
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
                TestDb.settle();
                return;
            }
        }
        // The failure lists the rows that were shown, to make a missing or renamed category easy
        // to see.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private EditText name() {
        return (EditText) activity.findViewById(R.id.name);
    }

    private void type(String text, int button) {
        // The text is set before the click so that the button's handler reads it.
        name().setText(text);
        activity.findViewById(button).performClick();
        TestDb.settle();
    }

    private void press(int button) {
        activity.findViewById(button).performClick();
        TestDb.settle();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private String itemCategory(long listId) {
        // The list made by itemIn holds one item, so the cursor holds only that item's row; it is
        // closed once the category is read.
        Cursor c = DatabaseAccessor.getListItems(context, listId);
        String category = Utils.DatabaseUtils.getString(c, "category");
        c.close();
        return category;
    }

    @Test
    public void productCategoriesAddRenameAndDeleteMovingItemsToOther() {
        openFromSettings(R.string.pref_edit_product_categories);
        // Before anything is added, standard categories come first under their header.
        assertEquals("Bakery|Standard categories", rows().get(0));
        assertTrue(rows().toString(), rows().contains("Other"));

        // Typed in lower case but shown capitalised, and a custom category sorts above every
        // standard one.
        type("herbs", R.id.button_add);
        assertEquals("Herbs|My categories", rows().get(0));
        assertEquals("Bakery|Standard categories", rows().get(1));
        // The item is created after the category exists, so its stored category is "Herbs".
        long listId = itemIn("Herbs");

        tapRow("Dairy");
        assertEquals("a prefilled category is not edited", "", name().getText().toString());
        tapRow("Herbs");
        assertEquals("Herbs", name().getText().toString());
        assertTrue(shown(activity.findViewById(R.id.save_delete_controls)));
        // Renaming the category must also rewrite the stored item's category.
        type("spices", R.id.button_save);
        assertEquals("Spices|My categories", rows().get(0));
        assertEquals("Spices", itemCategory(listId));

        tapRow("Spices");
        press(R.id.button_delete);
        // With no custom category left, the list starts with the standard group again.
        assertEquals("Bakery|Standard categories", rows().get(0));
        // Deleting a category moves its items to "Other" rather than leaving them without a
        // category.
        assertEquals("Other", itemCategory(listId));
        assertFalse(shown(activity.findViewById(R.id.save_delete_controls)));
    }

    private long itemIn(String category) {
        ShopListItem list = new ShopListItem();
        list.setName("Week");
        list.setLang("en");
        // A new list named "Week" in English holds the item, and its id is what itemCategory reads
        // back.
        long listId = DatabaseAccessor.insertList(context, list).getId();
        PurchaseListItem item = new PurchaseListItem();
        item.setName("Basil");
        item.setCategory(category);
        item.setListId(listId);
        DatabaseAccessor.insertItem(context, item);
        return listId;
    }

    @Test
    public void expenseCategoriesAddRenameAndDeleteMovingCostsToOther() {
        openFromSettings(R.string.pref_edit_costs_categories);
        assertEquals("Entertainment|Standard categories", rows().get(0));

        type("pets", R.id.button_add);
        assertEquals("Pets|My categories", rows().get(0));
        // A cost recorded under Pets, whose category must follow the rename and the delete.
        DatabaseAccessor.insertCost(context, "12", "food", "Pets", "en");

        tapRow("Pets");
        type("animals", R.id.button_save);
        assertEquals("Animals|My categories", rows().get(0));
        assertEquals("Animals", costCategory());

        tapRow("Animals");
        press(R.id.button_delete);
        assertEquals("Entertainment|Standard categories", rows().get(0));
        assertEquals("Other", costCategory());
    }

    private String costCategory() {
        // The query has no projection, selection or order; the test records one cost, so that is
        // the row read.
        Cursor c = context.getContentResolver().query(S.uri.spent, null, null, null, null);
        String category = Utils.DatabaseUtils.getString(c, "category");
        c.close();
        return category;
    }

    @Test
    public void aCategoryOpenedWhileANewOneIsTypedShowsSaveAndDelete() {
        openFromSettings(R.string.pref_edit_product_categories);
        type("herbs", R.id.button_add);
        // The new name is typed but never added; opening an existing category must still show its
        // save and delete controls.
        name().setText("nuts");
        tapRow("Herbs");
        assertTrue(shown(activity.findViewById(R.id.save_delete_controls)));
    }
}
