/*
 * Drives CostsActivity, which is opened either from the list screen's costs menu item or from its
 * spent total. openCosts checks and follows the intent, row builds list rows straight from the
 * adapter, addCost enters a cost through the edit fragment, storeCost inserts a cost through the
 * content provider, and month formats a month header. The tests cover adding, editing with
 * validation, deleting, creating a category from the spinner, grouping by date with month sums,
 * grouping by category remembered across openings, the switch to edit mode, and categories stored
 * in another language.
 */
package com.draletro.ui;

import static com.draletro.ui.NewUser.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draletro.db.S;
import com.draletro.db.Utils;
import com.draletro.fragments.CategoryEditFragment;
import com.draletro.library.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * E1: expenses are added, edited and deleted, and opened from the list's spent total. E2: they are
 * shown by date and by category under month headers with month sums.
 */
@RunWith(RobolectricTestRunner.class)
public class CostsTest {

    /**
     * The click only records the intent to start an activity. The activity is built from that
     * recorded intent, after a check that it targets CostsActivity, and idle lets its pending work
     * finish.
     */
    static CostsActivity openCosts(ShoppingListActivity list) throws Exception {
        list.findViewById(R.id.list_menu_item_costs).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(CostsActivity.class.getName(), intent.getComponent().getClassName());
        CostsActivity costs = Robolectric.buildActivity(CostsActivity.class, intent).setup().get();
        idle();
        return costs;
    }

    static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Asks the adapter for a fresh view with no recycled one, so the row can be read whether or
     * not the list has laid it out.
     */
    static View row(CostsActivity costs, int position) {
        ListView list = (ListView) costs.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void addEditDeleteAndNewCategory() throws Exception {
        CostsActivity costs = openCosts(NewUser.start());
        EditText price = (EditText) costs.findViewById(R.id.price);
        Spinner categories = (Spinner) costs.findViewById(R.id.categories);
        ListView list = (ListView) costs.findViewById(android.R.id.list);

        price.setText("12.5");
        assertTrue(costs.findViewById(R.id.button_add).isShown());
        ((EditText) costs.findViewById(R.id.comment)).setText("lunch ");
        // For a new user, position 1 of the categories spinner is "Transport", as the row check
        // below shows.
        categories.setSelection(1);
        costs.findViewById(R.id.button_add).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        View row = row(costs, 0);
        assertEquals("Transport", text(row, R.id.category).getText().toString());
        // 12.5 is shown as "$ 12.50". The trailing space of the comment is dropped, and the month
        // sum equals this single cost.
        assertEquals("$ 12.50", text(row, R.id.price).getText().toString());
        assertEquals("lunch", text(row, R.id.comment).getText().toString());
        assertEquals("$ 12.50", text(row, R.id.month_price).getText().toString());
        // After adding, the price field is cleared for the next cost.
        assertEquals("", price.getText().toString());

        // Clicking a row loads the cost back into the editor and shows the save and delete
        // controls.
        list.performItemClick(row, 0, 0);
        assertEquals("12.5", price.getText().toString());
        assertTrue(costs.findViewById(R.id.save_delete_controls).isShown());
        price.setText("");
        costs.findViewById(R.id.button_save).performClick();
        // Saving an empty price sets an error on the field instead of saving.
        assertEquals(costs.getString(R.string.edit_cost_empty_text), price.getError().toString());
        price.setText("15");
        costs.findViewById(R.id.button_save).performClick();
        idle();
        // 15 is stored and shown as "$ 15.00".
        assertEquals("$ 15.00", text(row(costs, 0), R.id.price).getText().toString());

        list.performItemClick(row(costs, 0), 0, 0);
        costs.findViewById(R.id.button_delete).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());

        // The spinner's last row asks for a new category, which is then selected.
        categories.setSelection(categories.getAdapter().getCount() - 1);
        idle();
        // The new-category dialog is found under the fragment tag "dialog".
        CategoryEditFragment dialog = (CategoryEditFragment) costs.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.name)).setText("snacks");
        dialog.getView().findViewById(R.id.ok).performClick();
        idle();
        // The typed name "snacks" comes back capitalised as "Snacks" and is selected in the
        // spinner.
        assertEquals("Snacks", Utils.DatabaseUtils.getString((Cursor) categories.getSelectedItem(), "name"));
    }

    @Test
    public void openedFromTheSpentTotalWithTheSum() throws Exception {
        ShoppingListActivity list = NewUser.start();
        ContentValues item = new ContentValues();
        item.put("name", "Milk");
        item.put("list_id", list.getListFragment().getListId());
        item.put("category", "Dairy");
        item.put("spent", 12);
        item.put("amount", 0);
        // The item is inserted as bought (state 1) with 12 spent, which the list's spent total
        // then shows.
        item.put("state", 1);
        item.put("changed", 0);
        list.getContentResolver().insert(S.uri.item, item);
        idle();

        list.findViewById(R.id.total_price2).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        CostsActivity costs = Robolectric.buildActivity(CostsActivity.class, intent).setup().get();
        // Opening costs from the spent total fills the price with the total, here "12".
        assertEquals("12", ((EditText) costs.findViewById(R.id.price)).getText().toString());
    }

    static void addCost(CostsActivity costs, String sum, int category) throws Exception {
        ((EditText) costs.getEditFragment().getView().findViewById(R.id.price)).setText(sum);
        ((Spinner) costs.findViewById(R.id.categories)).setSelection(category);
        costs.findViewById(R.id.button_add).performClick();
        idle();
    }

    /** A cost of 7 stored as another device's sync or app would store it. */
    static void storeCost(CostsActivity costs, String category, String lang, long dateSeconds) throws Exception {
        // The date is stored in seconds, along with the category name, the language and changed =
        // 0.
        ContentValues cost = new ContentValues();
        cost.put("category", category);
        cost.put("sum", 7);
        cost.put("changed", 0);
        cost.put("lang", lang);
        cost.put("costdate", dateSeconds);
        costs.getContentResolver().insert(S.uri.spent, cost);
        idle();
    }

    static String month(CostsActivity costs, Calendar date) {
        // Calendar.MONTH counts from 0, which matches the index into the months array. The header
        // reads as that month's name, a comma and the year.
        return costs.getResources().getStringArray(R.array.months)[date.get(Calendar.MONTH)] + ", " + date.get(Calendar.YEAR);
    }

    @Test
    public void byDateAndByCategoryWithMonthSums() throws Exception {
        ShoppingListActivity list = NewUser.start();
        CostsActivity costs = openCosts(list);
        // Costs of 10 and 5 go in category 0 and 2.5 goes in category 1, all in the current month.
        addCost(costs, "10", 0);
        addCost(costs, "5", 0);
        addCost(costs, "2.5", 1);
        // A cost of an earlier month, as another device's sync or app would store it.
        Calendar earlier = Calendar.getInstance();
        // Forty days back is always in an earlier month, since no month has more than 31 days.
        earlier.add(Calendar.DAY_OF_MONTH, -40);
        storeCost(costs, "Home", "en", earlier.getTimeInMillis() / 1000);

        ListView rows = (ListView) costs.findViewById(android.R.id.list);
        assertEquals(4, rows.getAdapter().getCount());
        View first = row(costs, 0);
        assertEquals(month(costs, Calendar.getInstance()), text(first, R.id.month).getText().toString());
        // The first row carries the current month's header with 10 + 5 + 2.5 = 17.50.
        assertEquals("$ 17.50", text(first, R.id.month_price).getText().toString());
        assertEquals(View.VISIBLE, text(first, R.id.date).getVisibility());
        // The second row is in the same month, so its month header is hidden.
        assertEquals(View.GONE, row(costs, 1).findViewById(R.id.month_container).getVisibility());
        View last = row(costs, 3);
        assertEquals(month(costs, earlier), text(last, R.id.month).getText().toString());
        // The last row opens the earlier month, whose sum is only the stored 7.
        assertEquals("$ 7.00", text(last, R.id.month_price).getText().toString());

        costs.findViewById(R.id.btn_costs_by_category).performClick();
        idle();
        assertTrue(costs.findViewById(R.id.btn_costs_by_category).isSelected());
        // Grouping by category gives three rows: category 0 with 10 + 5 = 15.00, Transport with
        // 2.50, and Home with 7.00 last.
        assertEquals(3, rows.getAdapter().getCount());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            View row = row(costs, i);
            shown.append(text(row, R.id.category).getText()).append(' ').append(text(row, R.id.price).getText()).append(';');
        }
        assertTrue(shown.toString(), shown.toString().contains("Food $ 15.00;"));
        assertTrue(shown.toString(), shown.toString().contains("Transport $ 2.50;"));
        assertTrue(shown.toString(), shown.toString().endsWith("Home $ 7.00;"));

        // The chosen grouping is kept for the next visit.
        CostsActivity again = openCosts(list);
        assertTrue(again.findViewById(R.id.btn_costs_by_category).isSelected());
    }

    @Test
    public void aCostOpenedWhileANewOneIsTypedShowsSaveAndDelete() throws Exception {
        CostsActivity costs = openCosts(NewUser.start());
        addCost(costs, "10", 0);
        // A new price is typed and then a saved cost is clicked. The click replaces the typed
        // value with the saved one and switches to edit mode.
        EditText price = (EditText) costs.getEditFragment().getView().findViewById(R.id.price);
        price.setText("3");
        ((ListView) costs.findViewById(android.R.id.list)).performItemClick(row(costs, 0), 0, 0);
        assertEquals("10", price.getText().toString());
        assertTrue(costs.findViewById(R.id.save_delete_controls).isShown());
        assertTrue(!costs.findViewById(R.id.button_add).isShown());
    }

    @Test
    public void aCostOfAnotherLanguageShowsItsCategory() throws Exception {
        CostsActivity costs = openCosts(NewUser.start());
        // The cost is stored with the "ru" language. Opening it must select the same category name
        // in the spinner.
        storeCost(costs, "\u0422\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442", "ru", System.currentTimeMillis() / 1000);
        ((ListView) costs.findViewById(android.R.id.list)).performItemClick(row(costs, 0), 0, 0);
        idle();
        Spinner categories = (Spinner) costs.findViewById(R.id.categories);
        assertEquals("\u0422\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442", Utils.DatabaseUtils.getString((Cursor) categories.getSelectedItem(), "name"));
    }
}
