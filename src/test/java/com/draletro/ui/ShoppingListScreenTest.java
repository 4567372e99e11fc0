/*
 * Robolectric tests that open the shopping list screen with the launcher's intent and work it as a
 * user does: typing, clicking, touching rows at window coordinates, swiping, long-press dragging
 * and opening Settings from the side menu. The results are read back two ways. rows() flattens
 * each row's visible texts into "|"-prefixed strings, and query() prints SQL results as
 * "|"-prefixed rows with comma-joined columns. Loaders and requests run on background threads, so
 * idle() pumps the main looper with short real sleeps after every action. Each test then checks
 * the rows shown and the item, list and category tables, including the soft-delete flag changed =
 * 2.
 */
package com.draletro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draletro.db.DatabaseConnection;
import com.draletro.db.TestDb;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.settings.UserAccountManager;
import com.draletro.settings.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;


import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** L1-L9 and P1: the shopping list screen as the launcher opens it, and the settings it opens, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListScreenTest {
    private Application app;
    /**
     * Set by launch(), or by the recreate test; every view helper reads it.
     */
    private ShoppingListActivity activity;

    /** A new user of the trial with a Google account on the device. */
    @Before
    public void startAsNewUser() throws Exception {
        // The new user has the trial and a Google account; amount, price and comments are switched
        // on before launch for the tests that type into those fields.
        TestDb.newUser();
        app = RuntimeEnvironment.getApplication();
        UserPreferences.setAmountActivated(app, true);
        UserPreferences.setPriceActivated(app, true);
        UserPreferences.setCommentsActivated(app, true);
    }

    private void launch() {
        // The package manager's launch intent gives the screen the same intent the launcher sends.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(ShoppingListActivity.class, launch).setup().get();
        // Window focus is reported to the window root, so whatever the screen does on gaining
        // focus runs before the test acts.
        ShadowViewRootImpl window = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        window.callWindowFocusChanged(true);
        // with a Google account the trial is open once the server has answered the trial check
        for (int i = 0; i < 100 && Features.getDateInstallTime(app) == 0
                && AccountManager.get(app).getAccounts().length > 0; i++) {
            // Each idle takes about 100 ms of real time, so this waits for the trial check for at
            // most about 10 seconds, and not at all without an account.
            idle();
        }
        // One more round, for work started once the trial has opened.
        idle();
    }

    /** Runs the main thread until the loaders' background work has come back to it. */
    private static void idle() {
        // Four runs with 25 ms real sleeps let background threads post back; the final idle runs
        // what the last sleep brought in.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that the helpers and tests need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        // The cast to T happens at the caller's assignment, so a wrong view type fails there with
        // ClassCastException.
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        TextView field = view(id);
        // Focus first, as a finger tap would give, so listeners that react to focus see the field
        // focused.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button without a handler
        // fails here.
        assertTrue(view(id).performClick());
        idle();
    }

    private static void select(Spinner spinner, String text) {
        // Every column of every row is checked for an exact match, since the shown text's column
        // is not fixed; the first matching row is chosen, and no match throws.
        for (int i = 0; i < spinner.getCount(); i++) {
            Cursor c = (Cursor) spinner.getItemAtPosition(i);
            for (int col = 0; col < c.getColumnCount(); col++) {
                if (text.equals(c.getString(col))) {
                    spinner.setSelection(i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError(text + " is not in the spinner");
    }

    private ListView list() {
        // The list lives in the list fragment's view, not directly in the activity's layout.
        return activity.getListFragment().getView().findViewById(android.R.id.list);
    }

    /** The texts of the list's rows as they show, "|" before each row. */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            // Rows with no visible text are left out, and trim drops the leading space that
            // texts() adds, e.g. "|Milk Dairy".
            if (row.length() > 0) {
                sb.append('|').append(row.toString().trim());
            }
        }
        return sb.toString();
    }

    /** The row that shows this text. */
    private View row(String text) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            // A substring match that picks the first row found, so row("Total") finds the totals
            // row, whose text begins "Total: ".
            if (row.toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not in " + rows());
    }

    /** A finger on the screen at (x, y) of this view. */
    private void touch(int action, View v, float x, float y) {
        int[] at = new int[2];
        // Offsets are turned into window coordinates and sent through the activity, so the list's
        // own interception of swipes and drags sees the touch as on a device.
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(e);
        // The event is returned to the pool once dispatched.
        e.recycle();
        idle();
    }

    /** The middle of the part of a row that the list shows. */
    private static int middle(View row) {
        // The row is clamped to the list's visible bounds, so a row cut off at an edge is still
        // hit inside the list. Example: top -40, bottom 60 and a list 500 high give (0 + 60) / 2 -
        // (-40) = 70, which is 30 px into the list.
        int top = Math.max(row.getTop(), 0);
        int bottom = Math.min(row.getBottom(), ((View) row.getParent()).getHeight());
        return (top + bottom) / 2 - row.getTop();
    }

    private void tap(View row) {
        touch(MotionEvent.ACTION_DOWN, row, 50, middle(row));
        touch(MotionEvent.ACTION_UP, row, 50, middle(row));
    }

    private void swipe(View row) {
        int y = middle(row);
        // Down at x 20, then moves at 60, 100, 140, 180 and 220, and up at 220: a 200 px swipe to
        // the right in 40 px steps.
        for (int x = 20; x <= 220; x += 40) {
            touch(x == 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, row, x, y);
        }
        touch(MotionEvent.ACTION_UP, row, 220, y);
    }

    /** Long press on a row, then move it onto another row and let go. */
    private void drag(View from, View onto) {
        touch(MotionEvent.ACTION_DOWN, from, 50, middle(from));
        // The looper clock moves 50 ms past the long-press timeout, so the long-press callback
        // fires and the drag starts before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_MOVE, onto, 50, middle(onto));
        touch(MotionEvent.ACTION_UP, onto, 50, middle(onto));
    }

    private void addItem(String name) {
        type(R.id.name, name);
        click(R.id.button_add);
    }

    private static void texts(View v, StringBuilder sb) {
        // Hidden and INVISIBLE subtrees add nothing, so an invisible price column is not part of a
        // row's text.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Each text is prefixed with a space, which is how the rows read "Milk fresh 2 kg
            // ...".
            sb.append(' ').append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private String query(String sql) {
        SQLiteDatabase db = DatabaseConnection.getOrCreate(app).getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        // The cursor is closed by try-with-resources; no rows give "", and a NULL column prints as
        // "null".
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                sb.append('|');
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i > 0 ? "," : "").append(c.getString(i));
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void L1_addsAnItemWithAmountPriceCommentAndGuessedCategory() throws Exception {
        launch();
        type(R.id.name, "Mil");
        AutoCompleteTextView name = view(R.id.name);
        // the catalogue's match; Robolectric filters at once, before the form opens, so the list
        // is shown again as the widget does when its filter is done
        Cursor match = (Cursor) name.getAdapter().getItem(0);
        assertEquals("Milk", match.getString(match.getColumnIndex("name")));
        name.showDropDown();
        // The drop-down's list is reached through AutoCompleteTextView's private popup, since the
        // widget does not expose it.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(name)).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Milk", name.getText().toString());
        // In the category spinner's cursor, column 1 holds the category name.
        assertEquals("Dairy", ((Cursor) ((Spinner) view(R.id.categories)).getSelectedItem()).getString(1));
        click(R.id.filledAmount);
        type(R.id.amount, "2");
        select(view(R.id.units), "kg");
        type(R.id.price, "1.5");
        type(R.id.comment, "fresh");
        click(R.id.button_add);

        // The row holds exactly what was typed and the category guessed from the catalogue match.
        assertEquals("|Milk,2,kg,1.5,fresh,Dairy", query("select name,amount,measure,spent,comment,category from item"));
        // The name field is cleared once the item is added.
        assertEquals("", ((TextView) view(R.id.name)).getText().toString());
        String rows = rows();
        assertTrue(rows, rows.contains("Milk fresh 2 kg $ 1.50 Dairy"));
        // 2 kg at 1.50 gives a total of 3.00, so the price is per unit and the total multiplies by
        // the amount.
        assertTrue(rows, rows.contains("Total: $ 3.00"));
    }

    @Test
    public void L2_editsAndDeletesAnItem() {
        launch();
        addItem("Milk");
        tap(row("Milk"));
        assertEquals("Milk", ((TextView) view(R.id.name)).getText().toString());
        type(R.id.name, "Oat milk");
        click(R.id.button_save);
        // changed becomes 1 for an edit; changed != 2 leaves out deleted rows.
        assertEquals("|Oat milk,1", query("select name,changed from item where changed != 2"));
        assertTrue(rows(), rows().contains("Oat milk"));

        tap(row("Oat milk"));
        click(R.id.button_delete);
        // Deleting keeps the row, marked changed = 2, and only removes it from the list shown.
        assertEquals("|Oat milk,2", query("select name,changed from item"));
        assertEquals("", rows());
    }

    @Test
    public void L3_swipesToMarkAndUnmarkThenRemovesAndRestoresCrossedItems() {
        launch();
        addItem("Milk");
        addItem("Bread");
        addItem("Apples");
        swipe(row("Milk"));
        // A swipe sets state 1 (crossed out); a second swipe clears it.
        assertEquals("|Milk,1", query("select name,state from item where state = 1"));
        swipe(row("Milk"));
        assertEquals("", query("select name,state from item where state = 1"));

        swipe(row("Milk"));
        swipe(row("Bread"));
        click(R.id.list_action_remove_crossed_items);
        // Removing crossed items soft-deletes both marked rows.
        assertEquals("|Milk,2|Bread,2", query("select name,changed from item where changed = 2"));
        swipe(row("Apples"));
        click(R.id.list_action_restore_crossed_items);
        // Restoring crossed items unmarks Apples, while Milk and Bread stay deleted.
        assertEquals("|Apples,0", query("select name,state from item where changed != 2"));
        assertEquals("|Apples Fruits and vegetables", rows());
    }

    @Test
    public void L4_dragsARowToANewPlaceAndOntoAnotherCategory() {
        launch();
        addItem("Milk");
        addItem("Yogurt");
        addItem("Cheese");
        addItem("Butter");
        addItem("Bread");
        tap(row("Yogurt"));
        click(R.id.button_delete);
        // A category header shows only on the first row of its group, so Cheese and Butter sit
        // under Dairy without one.
        assertEquals("|Bread Bakery|Milk Dairy|Cheese|Butter", rows());
        drag(row("Milk"), row("Cheese"));
        // Dropping Milk onto Cheese puts Milk after Cheese within Dairy.
        assertEquals("|Bread Bakery|Cheese Dairy|Milk|Butter", rows());
        drag(row("Bread"), row("Butter"));
        // Bread dropped onto Butter joins Dairy ahead of Butter, and the Bakery group disappears.
        assertEquals("|Cheese Dairy|Milk|Bread|Butter", rows());
        assertEquals("|Cheese,Dairy|Milk,Dairy|Bread,Dairy|Butter,Dairy", query("select name,category from item where changed != 2 order by sort_order"));
        assertEquals("a row deleted before the drags stays deleted", "|Yogurt", query("select name from item where changed = 2"));
    }

    @Test
    public void L5_renamesTheListFromTheTitleEditor() {
        launch();
        click(R.id.actionbar_title);
        type(R.id.actionbar_title_editor, "Party");
        ((TextView) view(R.id.actionbar_title_editor)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(View.GONE, view(R.id.actionbar_title_editor).getVisibility());
        assertEquals("Party", ((TextView) view(R.id.actionbar_title)).getText().toString());
        // The list row is renamed and flagged changed = 1.
        assertEquals("|Party,1", query("select name,changed from list"));
    }

    @Test
    public void L6_hidesAndShowsCategoriesAndKeepsTheScreenOn() {
        launch();
        addItem("Milk");
        assertEquals("|Milk Dairy", rows());
        Button categories = view(R.id.list_action_show_categories);
        categories.performClick();
        idle();
        assertEquals("|Milk", rows());
        // While headers are hidden, the button offers to turn categories back on.
        assertEquals(app.getString(R.string.list_menu_action_enable_categories), categories.getText().toString());
        categories.performClick();
        idle();
        assertEquals("|Milk Dairy", rows());

        tapPreference(openSettings(), R.string.pref_allways_on);
        // The always-on preference applies to the list fragment's view in the running screen.
        assertTrue(activity.getListFragment().getView().getKeepScreenOn());
    }

    /** Opens Settings from the side menu. */
    private SettingsActivity openSettings() {
        click(R.id.list_menu_item_settings);
        // Settings is built from the intent the side menu started.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    }

    private void tapPreference(SettingsActivity settings, int key) {
        ListView prefs = settings.getListView();
        // Every adapter position is checked, not just laid-out children, so an entry below the
        // fold is still found; a key with no match clicks nothing and raises no error.
        for (int i = 0; i < prefs.getCount(); i++) {
            Object pref = prefs.getItemAtPosition(i);
            if (pref instanceof Preference && app.getString(key).equals(((Preference) pref).getKey())) {
                prefs.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Taps a list preference and picks its entry at this position in the dialog it opens. */
    private void choose(SettingsActivity settings, int key, int entry) {
        tapPreference(settings, key);
        // The latest dialog is taken to be the one the preference just opened, and its entry is
        // picked by position.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        idle();
    }

    @Test
    public void P1_settingsTakeEffectOnTheListTheEditorAndTheAccount() throws Exception {
        launch();
        type(R.id.name, "Milk");
        type(R.id.price, "2");
        type(R.id.comment, "fresh");
        click(R.id.button_add);
        swipe(row("Milk"));
        SettingsActivity settings = openSettings();
        // Sync cannot be switched on before an account is logged in.
        assertFalse(settings.findPreference(app.getString(R.string.pref_sync_is_on)).isEnabled());
        choose(settings, R.string.pref_currency, 1);
        choose(settings, R.string.pref_item_font, 1);
        choose(settings, R.string.pref_bg, 1);
        tapPreference(settings, R.string.pref_product_comment_show);

        // A fresh launch builds a new screen, so the new settings are read at start.
        launch();
        // the euro, the big font, and the silk skin, which leaves out a marked item's comment
        assertEquals("|Milk 2.00 \u20ac|Total: 2.00 \u20ac Spent: 2.00 \u20ac", rows());
        // The big font is 24 sp, converted to pixels with the display's scaledDensity.
        assertEquals(24 * app.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) ((ViewGroup) row("Milk")).getChildAt(0)).getTextSize(), 0.01);
        type(R.id.name, "Bread");
        // With comments switched off in Settings, the editor hides the comment field.
        assertEquals(View.GONE, view(R.id.comment).getVisibility());

        // sync and its notifications, once an account is logged in
        com.draletro.sync.Device.register(app, "p1@example.com", "secret");
        settings = openSettings();
        tapPreference(settings, R.string.pref_sync_is_on);
        tapPreference(settings, R.string.pref_sync_notifications_is_on);
        // Both toggles turned off sync and its notifications.
        assertFalse(UserAccountManager.isAccountSyncEnabled(app));
        assertFalse(UserAccountManager.isAccountSyncNotificationsEnabled(app));
        tapPreference(settings, R.string.pref_sync_is_on);
        // A second tap on the sync entry turns sync on again.
        assertTrue(UserAccountManager.isAccountSyncEnabled(app));
    }

    @Test
    public void L7_voiceInputPutsTheRecognisedTextIntoTheName() {
        launch();
        click(R.id.mic);
        // The mic button asks for speech recognition and expects a result back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Bananas", "Banana")));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        // Only the first recognised text is used.
        assertEquals("Bananas", ((TextView) view(R.id.name)).getText().toString());
        click(R.id.button_add);
        assertEquals("|Bananas,Fruits and vegetables", query("select name,category from item"));
    }

    @Test
    public void L8_createsACategoryFromTheSpinnersLastRowAndSelectsIt() {
        launch();
        type(R.id.name, "Crisps");
        Spinner categories = view(R.id.categories);
        // The spinner's last row opens the dialog for a new category instead of selecting a
        // category.
        categories.setSelection(categories.getCount() - 1);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((TextView) dialog.getDialog().findViewById(R.id.name)).setText("snacks");
        dialog.getDialog().findViewById(R.id.ok).performClick();
        idle();
        // The typed "snacks" is stored capitalised and becomes the selected category.
        assertEquals("Snacks", ((Cursor) categories.getSelectedItem()).getString(1));
        click(R.id.button_add);
        assertEquals("|Crisps,Snacks", query("select name,category from item"));
        assertEquals("|Snacks,1", query("select category,origin from product_cat where category = 'Snacks'"));
    }

    @Test
    public void L9_sendsTheListAsText() {
        launch();
        addItem("Milk");
        addItem("Bread");
        click(R.id.list_action_share);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options).clickOnItem(1);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Milk") && text.contains("Bread"));
    }

    @Test
    public void aLockedFeatureShowsTheBuyDialog_theEleventhItemNeedsMultipleLists() {
        // With no account the trial never opens, and launch() does not wait for it.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        launch();
        for (int i = 1; i <= 11; i++) {
            addItem("Item " + i);
        }
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.selling_dialog_title), shadowOf(buy).getTitle().toString());
        // Only ten items are stored; substring(1) drops the query's leading '|'.
        assertEquals("10", query("select count(*) from item").substring(1));
        // The refused name stays in the field.
        assertEquals("Item 11", ((TextView) view(R.id.name)).getText().toString());
    }

    @Test
    public void aCategoryPickedForAProductIsGuessedForItNextTime() {
        launch();
        type(R.id.name, "Milk");
        // Drinks is picked over the catalogue's guess, and the next time Milk is typed it is
        // guessed again.
        select(view(R.id.categories), "Drinks");
        click(R.id.button_add);
        type(R.id.name, "Milk");
        assertEquals("Drinks", ((Cursor) ((Spinner) view(R.id.categories)).getSelectedItem()).getString(1));
    }

    @Test
    public void anEmptyNameIsNotAdded() {
        launch();
        click(R.id.button_add);
        // An empty name only sets an error on the field, and nothing is stored.
        assertEquals("fill the name", ((TextView) view(R.id.name)).getError().toString());
        assertEquals("", query("select * from item"));
    }

    @Test
    public void aRowDroppedOnTheTotalsGoesLast() {
        launch();
        type(R.id.name, "Milk");
        // Milk gets a price so the list shows a Total row to drop onto.
        type(R.id.price, "2");
        click(R.id.button_add);
        addItem("Cheese");
        addItem("Butter");
        drag(row("Milk"), row("Total"));
        assertEquals("|Cheese|Butter|Milk", query("select name from item order by sort_order"));
    }

    @Test
    public void anItemWithoutACategoryFromAnotherAppIsListedFirst() {
        launch();
        addItem("Milk");
        android.content.ContentValues soap = new android.content.ContentValues();
        // The screen's only list supplies list_id; the item is inserted through the content
        // provider with no category.
        soap.put("list_id", Long.parseLong(query("select _id from list").substring(1)));
        soap.put("name", "Soap");
        soap.put("state", 0);
        soap.put("changed", 0);
        app.getContentResolver().insert(com.draletro.db.S.uri.item, soap);
        idle();
        // An item without a category comes first and gets no header.
        assertEquals("|Soap|Milk Dairy", rows());
    }

    @Test
    public void aCategoryHeaderSitsBelowItsDividerAndARowWithoutAPriceKeepsThePriceColumn() throws Exception {
        launch();
        type(R.id.name, "Milk");
        type(R.id.price, "2");
        click(R.id.button_add);
        addItem("Bread");
        ViewGroup milk = (ViewGroup) row("Milk");
        View header = null, divider = null;
        for (int i = 0; i < milk.getChildCount(); i++) {
            View child = milk.getChildAt(i);
            if (child instanceof TextView && "Dairy".equals(((TextView) child).getText().toString())) {
                header = child;
            } else if (child.getClass() == View.class && child.getVisibility() == View.VISIBLE) {
                divider = child;
            }
        }
        assertTrue(header.getTop() + " < " + divider.getBottom(), header.getTop() >= divider.getBottom());

        // The rows are ProductListItem views, and the price view is read from the private field.
        Field price = com.draletro.list.ProductListItem.class.getDeclaredField("mPriceTextView");
        price.setAccessible(true);
        View breadPrice = (View) price.get(row("Bread"));
        // Bread has no price, so its price view is INVISIBLE, not GONE; it keeps its width and
        // lines up with Milk's price.
        assertEquals(View.INVISIBLE, breadPrice.getVisibility());
        assertEquals(((View) price.get(milk)).getLeft(), breadPrice.getLeft());
        assertTrue(breadPrice.getWidth() > 0);
    }

    @Test
    public void L5_theKeyboardClosesWithTheTitleEditorOnATouchElsewhere() {
        launch();
        click(R.id.actionbar_title);
        android.view.inputmethod.InputMethodManager keyboard = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A touch near the list's top left corner counts as a touch elsewhere.
        touch(MotionEvent.ACTION_DOWN, list(), 5, 5);
        touch(MotionEvent.ACTION_UP, list(), 5, 5);
        assertEquals(View.GONE, view(R.id.actionbar_title_editor).getVisibility());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void theNameKeepsItsAutocompleteWhenTheScreenIsRecreated() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The controller is kept so the screen can be recreated as on a configuration change.
        org.robolectric.android.controller.ActivityController<ShoppingListActivity> screen =
                Robolectric.buildActivity(ShoppingListActivity.class, launch).setup();
        idle();
        activity = screen.recreate().get();
        idle();
        assertTrue(((AutoCompleteTextView) view(R.id.name)).getAdapter() != null);
        // the next test's start counts as the app's start again
        org.robolectric.util.ReflectionHelpers.setStaticField(AppStartHelper.class, "lastUserLeaveMillis", 0L);
    }

    @Test
    public void anEditedItemKeepsItsStoredCategory() {
        launch();
        addItem("Milk");
        // The stored category is changed behind the screen's back to something other than the
        // guess for Milk.
        DatabaseConnection.getOrCreate(app).getWritableDatabase().execSQL("update item set category = 'Drinks'");
        tap(row("Milk"));
        // Editing shows the stored category, not the guess.
        assertEquals("Drinks", ((Cursor) ((Spinner) view(R.id.categories)).getSelectedItem()).getString(1));
        click(R.id.button_save);
        assertEquals("|Milk,Drinks", query("select name,category from item"));
    }

    @Test
    public void anItemOpenedWhileANewOneIsTypedShowsSaveAndDelete() {
        launch();
        addItem("Milk");
        type(R.id.name, "Bread");
        tap(row("Milk"));
        assertEquals("Milk", ((TextView) view(R.id.name)).getText().toString());
        assertTrue(view(R.id.save_delete_controls).isShown());
    }

    @Test
    public void theScreenOpenedForANewItemCanBeLeftAtOnce() {
        // The extra asks the screen to open with the keyboard up for a new item.
        Intent newItem = new Intent(app, ShoppingListActivity.class).putExtra("Param_ShowKeyboardOnStart", true);
        Robolectric.buildActivity(ShoppingListActivity.class, newItem).setup().pause().stop().destroy();
        // Two seconds of delayed tasks run after destroy, so any posted work that still touches
        // the finished screen runs, and throws, within this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the next test's start counts as the app's start again
        org.robolectric.util.ReflectionHelpers.setStaticField(AppStartHelper.class, "lastUserLeaveMillis", 0L);
    }
}
