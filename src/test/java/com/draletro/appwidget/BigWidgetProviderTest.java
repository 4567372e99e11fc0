/*
 * Tests BigWidgetProvider by playing the widget host itself. addWidget has the shadow
 * AppWidgetManager create a widget and stores its id in widgetId. runStartedWidgetService runs
 * every WidgetService the provider started and reads back the view drawn for that id. tap clicks a
 * view, idles the main looper so the click's broadcast reaches the provider, and then runs the
 * service again, so each step returns the widget as it now looks. Each test starts from a fresh
 * database and a running list server.
 */
package com.draletro.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draletro.db.DatabaseAccessor;
import com.draletro.db.PurchaseListItem;
import com.draletro.db.S;
import com.draletro.db.TestDb;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.ui.FeatureStoreActivity;
import com.draletro.ui.ShoppingListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ListServer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BigWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by addWidget; runStartedWidgetService reads it, so a widget must be added before any
     * tap.
     */
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // The database is reset first, so the app opens this test's data folder and not a database
        // left over from an earlier test.
        TestDb.reset();
        ListServer.start(app.getFilesDir());
    }

    /** The user opens the app once (the launcher); the first start makes the default list. */
    private void startApp() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(ShoppingListActivity.class, launch).setup();
        // Waits at most 200 rounds of 50 ms, about 10 s, for the install time to be recorded. With
        // no account on the device the condition is false at once and the loop never runs.
        for (int i = 0; i < 200 && Features.getDateInstallTime(app) == 0 && AccountManager.get(app).getAccounts().length > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle(); // the trial check with the server answers on the main thread
            Thread.sleep(50);
        }
    }

    /** The user puts the widget on the home screen. */
    private View addWidget() {
        // The provider's update is expected to start WidgetService, which the next call runs; the
        // returned view is the widget after that service has drawn it.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BigWidgetProvider.class, R.layout.appwidget_big_layout);
        return runStartedWidgetService();
    }

    /** Plays the host: runs the WidgetService the provider started and returns the widget as shown. */
    private View runStartedWidgetService() {
        Intent service;
        // Every queued start is taken off the queue, including those for other services, so a
        // later call sees only starts made after this one.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(BigWidgetProvider.WidgetService.class.getName())) {
                // handleIntent runs the service's work on the test thread, so the widget is
                // updated before getViewFor reads it.
                Robolectric.buildIntentService(BigWidgetProvider.WidgetService.class, service).create().handleIntent();
            }
        }
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    /** Taps a view of the widget; Android delivers the broadcast it carries to the provider. */
    private View tap(View widget, int id) {
        // The order matters: click, deliver the broadcast on the main looper, then run the service
        // the provider started. Skipping the idle would return the widget unchanged.
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return runStartedWidgetService();
    }

    private static List<String> rows(View widget) {
        ViewGroup content = (ViewGroup) widget.findViewById(R.id.widget_content);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Each row must contain a TextView with id name; a row without one makes this line
            // throw.
            names.add(((TextView) content.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Lays the widget out at the size its provider info asks for; the rows that fit whole. */
    private int rowsShownAtMinimumSize(View widget) {
        // The same minimum dimension is used for width and height, so the widget is laid out as a
        // square.
        int size = View.MeasureSpec.makeMeasureSpec(app.getResources().getDimensionPixelSize(R.dimen.widget_min_4), View.MeasureSpec.EXACTLY);
        widget.measure(size, size);
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        ViewGroup content = (ViewGroup) widget.findViewById(R.id.widget_content);
        int shown = 0;
        // Adds up the row heights and stops at the first row that would cross the content's bottom
        // edge. With a 300 px content area and 56 px rows, five rows use 280 px, the sixth brings
        // the total to 336 and the loop stops, giving 5.
        for (int used = 0; shown < content.getChildCount(); shown++) {
            View row = content.getChildAt(shown);
            // Each row is measured at the content's width with no height limit, so its own wanted
            // height counts even if the layout squeezed it.
            row.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            used += row.getMeasuredHeight();
            if (used > content.getHeight()) {
                break;
            }
        }
        return shown;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheListsUnmarkedItemsAndItsButtonsWork() throws Exception {
        // An account lets the trial check with the server run, so startApp waits until the install
        // time is set and the widget feature is open.
        shadowOf(AccountManager.get(app)).addAccount(new Account("new.user@gmail.com", "com.google"));
        startApp();

        PurchaseListItem[] items = new PurchaseListItem[7];
        for (int i = 0; i < items.length; i++) {
            items[i] = new PurchaseListItem();
            // Names count down, so items[0] is Item 7 and is the only item with an amount and
            // measure.
            items[i].setName("Item " + (items.length - i));
            items[i].setCategory("Dairy");
            items[i].setComment("note");
        }
        items[0].setAmount("2");
        items[0].setMeasure("l");
        // The id of this second list is kept to check the list id that the new-item button sends.
        long secondList = DatabaseAccessor.insertList(app, "en", items).getId();

        View widget = addWidget();
        String firstList = text(widget, R.id.list_name);
        // The widget opens on the default list that startApp made, which has no unmarked rows.
        assertEquals(0, rows(widget).size());
        widget = tap(widget, R.id.next_list);
        assertEquals("[Item 1, Item 2, Item 3, Item 4, Item 5, Item 6, Item 7]", rows(widget).toString());
        ViewGroup content = (ViewGroup) widget.findViewById(R.id.widget_content);
        // Row 6 is Item 7, which is items[0], so it shows its amount and measure as "2 l".
        assertEquals("2 l", text(content.getChildAt(6), R.id.measure));

        widget = tap(widget, R.id.move_down);
        assertEquals("Item 2", rows(widget).get(0));
        widget = tap(tap(widget, R.id.move_down), R.id.move_down);
        // Three steps down from Item 1 leave the window starting at Item 3 with five rows, and
        // five rows is what the minimum size fits.
        assertEquals("[Item 3, Item 4, Item 5, Item 6, Item 7]", rows(widget).toString());
        assertEquals("the widget at its minimum size shows five rows", 5, rowsShownAtMinimumSize(widget));
        widget = tap(tap(widget, R.id.move_up), R.id.move_up);
        assertEquals("Item 1", rows(widget).get(0));

        // The tap starts from the first row, so findViewById finds that row's mark button, the one
        // for Item 1.
        widget = tap(((ViewGroup) widget.findViewById(R.id.widget_content)).getChildAt(0), R.id.mark);
        assertEquals("[Item 2, Item 3, Item 4, Item 5, Item 6, Item 7]", rows(widget).toString());
        // Marking is checked in the database too: Item 1 must be stored with state 1, not just
        // hidden from the widget.
        Cursor marked = app.getContentResolver().query(S.uri.item, null, "name = ? and state = 1", new String[]{"Item 1"}, null);
        assertEquals(1, marked.getCount());
        marked.close();

        tap(widget, R.id.new_item);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(secondList, open.getLongExtra("list_id", 0));
        // The opened activity gets the current list's id and a flag to show the keyboard at once.
        assertEquals(true, open.getBooleanExtra("Param_ShowKeyboardOnStart", false));
        tap(widget, R.id.new_list);
        // The new-list tap only starts an activity, so that activity is built here; doing so adds
        // the third list counted below.
        Robolectric.buildActivity(ShoppingListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(3, DatabaseAccessor.getListsCount(app));

        widget = tap(widget, R.id.next_list);
        // From the second list, next_list brings back the name the widget showed first.
        assertEquals(firstList, text(widget, R.id.list_name));
    }

    @Test
    public void withoutTheWidgetFeatureShowsTheStoreMessage() throws Exception {
        startApp(); // no Google account: the trial cannot be checked, features stay closed
        View widget = addWidget();
        // Without the feature the item area is hidden and a message with a store button is shown
        // in its place.
        assertEquals(View.GONE, widget.findViewById(R.id.widget_content).getVisibility());
        assertEquals(app.getString(R.string.widget_unavaible_text), text(widget, R.id.widget_message));
        tap(widget, R.id.widget_button_ok);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(FeatureStoreActivity.class.getName(), store.getComponent().getClassName());
        // The store opens with the widget feature's entry expanded.
        assertEquals("FeatureId_Widget", store.getStringExtra("Param_ExpandFeatureId"));
    }

    @Test
    public void theNextListOpensAtItsFirstItem() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("new.user@gmail.com", "com.google"));
        startApp();
        for (String list : new String[] { "A", "B" }) {
            PurchaseListItem[] items = new PurchaseListItem[6];
            for (int i = 0; i < items.length; i++) {
                items[i] = new PurchaseListItem();
                items[i].setName(list + (items.length - i));
                items[i].setCategory("Dairy");
            }
            // Each list gets six items inserted in reverse order, so A1 and B1 are at the top of
            // their lists.
            DatabaseAccessor.insertList(app, "en", items);
        }
        // After the default list comes list A, and one step down leaves A2 at the top.
        View widget = tap(tap(addWidget(), R.id.next_list), R.id.move_down);
        assertEquals("A2", rows(widget).get(0));
        widget = tap(widget, R.id.next_list);
        // Switching lists drops the scroll position: list B starts at B1, not at its second row.
        assertEquals("B1", rows(widget).get(0));
    }
}
