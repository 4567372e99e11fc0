/*
 * Robolectric tests that seed lists through DatabaseAccessor, start ShoppingListActivity (or
 * AllListsActivity alone) and drive the lists grid by tapping views and confirming dialogs. list()
 * inserts a list with its items. start() builds the activity and settles until the action bar
 * title is filled. tiles() opens the panel and flattens each grid child's visible texts into one
 * '|'-joined string, and tile() picks a child by the first of those texts. Each tap and confirm
 * calls TestDb.settle() before the caller checks anything. All the view helpers read the shared
 * activity field.
 */
package com.draletro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.draletro.db.DatabaseAccessor;
import com.draletro.db.PurchaseListItem;
import com.draletro.db.TestDb;
import com.draletro.draglists.DragLayer;
import com.draletro.library.R;
import com.draletro.list.ShopListItem;
import com.draletro.ui.AllListsActivity;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.util.ColorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A1-A4: the all-lists panel of the start screen, and AllListsActivity on its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1280dp")
public class AllListsTest {
    private Context context;
    /**
     * The screen under test. start() sets it, or a test builds it directly, and every view helper
     * reads from it.
     */
    private android.app.Activity activity;

    @Before
    public void setUp() throws Exception {
        TestDb.newUser();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts a list with language "en" and adds one item in category "Other" for each extra
     * argument, then returns the id the database assigned. With no extra arguments the list stays
     * empty.
     */
    private long list(String name, String... items) {
        ShopListItem list = new ShopListItem();
        list.setName(name);
        list.setLang("en");
        // Items are linked by setListId to this id, so the list must be inserted before any item.
        long id = DatabaseAccessor.insertList(context, list).getId();
        for (String itemName : items) {
            PurchaseListItem item = new PurchaseListItem();
            item.setName(itemName);
            item.setCategory("Other");
            item.setListId(id);
            DatabaseAccessor.insertItem(context, item);
        }
        return id;
    }

    private void start() {
        activity = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
        // The title can still be empty right after setup, so this settles up to 50 times until it
        // has text. After that it stops without failing, and a later title assertion fails
        // instead.
        for (int i = 0; i < 50 && title().length() == 0; i++) {
            settle();
        }
    }

    private void settle() {
        TestDb.settle();
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.grid_view);
    }

    /** Opens the lists panel; each tile's shown texts, joined by '|'. */
    private List<String> tiles() {
        // Only ShoppingListActivity needs the left action bar button tapped to show the panel.
        // AllListsActivity's grid is read as it is.
        if (activity instanceof ShoppingListActivity) {
            tap(activity.findViewById(R.id.actionbar_button_left));
        }
        List<String> tiles = new ArrayList<String>();
        // A GridView holds children only for laid-out positions, so only tiles that fit on the
        // tall screen from @Config are read.
        for (int i = 0; i < grid().getChildCount(); i++) {
            tiles.add(texts(grid().getChildAt(i), new StringBuilder()).toString());
        }
        return tiles;
    }

    /**
     * Depth-first walk that appends the text of each visible, non-empty TextView, separated by
     * '|'. A hidden view skips its whole subtree. For example, a tile showing "Week" over items
     * "Milk" and "Bread" gives "Week|Milk|Bread".
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // The delete control is left out so it never shows in tile strings. A separator is added
        // only when out already holds text.
        if (view instanceof TextView && !(view.getId() == R.id.delete) && ((TextView) view).length() > 0) {
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private View tile(String name) {
        tiles();
        for (int i = 0; i < grid().getChildCount(); i++) {
            View tile = grid().getChildAt(i);
            // Compares only the first '|'-separated text, the tile's name, so "Week" does not
            // match "Template: Week|Milk|Bread".
            if (texts(tile, new StringBuilder()).toString().split("\\|")[0].equals(name)) {
                return tile;
            }
        }
        // Building the failure message calls tiles() again, which taps the panel button once more
        // on ShoppingListActivity.
        throw new AssertionError("no tile " + name + " in " + tiles());
    }

    private void tap(View view) {
        // performClick runs the listener at once. settle() then lets follow-up work finish before
        // the caller asserts.
        view.performClick();
        settle();
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString();
    }

    /** A tile's name has a contrast of at least 4.5:1 with the colour drawn behind it. */
    private static void assertReadable(TextView name) {
        // Draws the name's background into a one-pixel bitmap to get the colour actually rendered,
        // which also works for drawables that are not plain colours.
        Bitmap behind = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        name.getBackground().setBounds(0, 0, 1, 1);
        name.getBackground().draw(new Canvas(behind));
        // Adds 0.05 to each relative luminance, giving the contrast ratio (L1+0.05)/(L2+0.05). For
        // example, white on black gives 1.05/0.05 = 21. Taking max over min makes the result the
        // same whichever side is lighter.
        float text = Color.luminance(name.getCurrentTextColor()) + 0.05f;
        float background = Color.luminance(behind.getPixel(0, 0)) + 0.05f;
        assertTrue(Integer.toHexString(behind.getPixel(0, 0)), Math.max(text, background) / Math.min(text, background) >= 4.5f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tilesPreviewListsAndTemplatesAndATapOpensOne() {
        long week = list("Week", "Milk", "Bread");
        // The template copies Week, so the grid shows the placeholder, the list and then its
        // template, each with Milk and Bread.
        DatabaseAccessor.createTemplateFromList(context, week);
        start();
        assertEquals(Arrays.asList("New list", "Week|Milk|Bread", "Template: Week|Milk|Bread"), tiles());
        TextView name = (TextView) tile("Week").findViewById(R.id.listName);
        assertReadable(name);
        // Sweeps 36 hues in steps of 10 (hue/360, e.g. 120 → 0.333) at saturation 0.8 and value
        // 0.95. The name's text colour must keep 4.5:1 against each of them.
        for (int hue = 0; hue < 360; hue += 10) {
            name.setBackgroundColor(ColorUtils.colorFromHSV(hue / 360f, 0.8f, 0.95f)); // a new list's colours
            assertReadable(name);
        }
        assertReadable((TextView) tile("Template: Week").findViewById(R.id.listName));

        // The template opens with its "Template: " prefix in the title, and the Week tile then
        // switches back.
        tap(tile("Template: Week"));
        assertEquals("Template: Week", title());
        tap(tile("Week"));
        assertEquals("Week", title());
    }

    @Test
    public void afterTheTrialOnlyTheLastOpenedListOpensWithoutTheFeature() {
        list("Week", "Milk");
        list("Party", "Juice");
        // Backdates the first start by 20 × 86400000 ms, which this test expects to be past the
        // trial.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("features_was_started", true)
                .putLong("features_first_start_time", System.currentTimeMillis() - 20 * 86400000L).commit();
        start();
        // Party, the list inserted second, is the one open at start, while Week's name is
        // disabled.
        assertEquals("Party", title());
        assertFalse("greyed out", tile("Week").findViewById(R.id.listName).isEnabled());

        // Tapping the disabled tile leaves Party open and shows the selling dialog instead.
        tap(tile("Week"));
        assertEquals("Party", title());
        assertEquals(context.getString(R.string.selling_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void placeholderMakesANewListAndDeletingAsksFirst() {
        list("Week", "Milk");
        start();
        // The "New list" tile creates and opens a list whose default name starts with "List ",
        // taking the count from 1 to 2.
        tap(tile("New list"));
        String fresh = title();
        assertTrue(fresh, fresh.startsWith("List "));
        assertEquals(2, DatabaseAccessor.getListsCount(context));

        // Delete only asks first: the count stays at 2 until the positive button is pressed.
        tap(tile("Week").findViewById(R.id.delete));
        assertEquals(2, DatabaseAccessor.getListsCount(context));
        confirm();
        assertEquals(Arrays.asList("New list", fresh), tiles());
        assertEquals(1, DatabaseAccessor.getListsCount(context));

        // Keeps the remaining list's id to show that deleting it leaves a different, new list
        // instead of none.
        long last = DatabaseAccessor.getFirstNotDeletedNotTemplateListId(context);
        tap(tile(fresh).findViewById(R.id.delete));
        confirm();
        assertEquals("the last list gives way to a new default list", 1, DatabaseAccessor.getListsCount(context));
        assertFalse(last == DatabaseAccessor.getFirstNotDeletedNotTemplateListId(context));
    }

    @Test
    public void templatesFromTheMenu() {
        list("Week", "Milk");
        start();
        // Saving as template opens the template, titled with the "Template: " prefix.
        tap(activity.findViewById(R.id.list_action_save_as_template));
        assertEquals("Template: Week", title());

        tap(activity.findViewById(R.id.list_action_create_from_template));
        // A list made from the template is named "Week - " plus a suffix and carries the
        // template's Milk item.
        assertTrue(title(), title().startsWith("Week - "));
        assertTrue(tiles().toString(), tiles().contains(title() + "|Milk"));

        tap(tile("Template: Week"));
        // Removing the template returns to Week. The panel then holds the placeholder, Week and
        // the list made from the template: 3 tiles and no template.
        tap(activity.findViewById(R.id.template_action_remove));
        confirm();
        assertEquals("Week", title());
        assertEquals(3, tiles().size());
        assertFalse(tiles().toString().contains("Template"));
    }

    @Test
    public void longPressOnAListTileDragsIt() {
        list("Week", "Milk");
        list("Party", "Juice");
        start();
        DragLayer layer = (DragLayer) activity.findViewById(R.id.drag_layer);
        // A move at (100,100) is not intercepted while nothing is dragged. After the long press
        // the layer takes it, and after the ACTION_UP at (300,100) it lets it pass again.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0);
        assertFalse(layer.onInterceptTouchEvent(move));

        assertTrue(tile("Week").performLongClick());
        assertTrue("the layer carries the tile", layer.onInterceptTouchEvent(move));
        layer.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0));
        assertFalse("dropped", layer.onInterceptTouchEvent(move));
    }

    @Test
    public void aTapInAllListsActivityOnItsOwnOpensTheList() {
        long week = list("Week", "Milk");
        // Without ShoppingListActivity around the grid, a tap must start ShoppingListActivity with
        // the list's id in "list_id". The default 0 of getLongExtra would fail the comparison.
        activity = Robolectric.buildActivity(AllListsActivity.class).setup().get();
        settle();
        tap(tile("Week"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShoppingListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(week, started.getLongExtra("list_id", 0));
    }
}
