package com.draletro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draletro.db.DatabaseConnection;
import com.draletro.db.TestDb;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.settings.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.ListServer;

import java.time.Duration;

/** L1-L9: the shopping list screen as the launcher opens it, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListScreenTest {
    private Application app;
    private ShoppingListActivity activity;

    /** A new user of the trial with a Google account on the device. */
    @Before
    public void startAsNewUser() throws Exception {
        TestDb.reset();
        Features.daysFromFirstStartByServer = 0;
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListServer.start(Environment.getExternalStorageDirectory());
        shadowOf(AccountManager.get(app)).addAccount(new Account("new.user@gmail.com", "com.google"));
        UserPreferences.setAmountActivated(app, true);
        UserPreferences.setPriceActivated(app, true);
        UserPreferences.setCommentsActivated(app, true);
    }

    private void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(ShoppingListActivity.class, launch).setup().get();
        idle();
    }

    /** Runs the main thread until the loaders' background work has come back to it. */
    private static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        TextView field = view(id);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        idle();
    }

    private static void select(Spinner spinner, String text) {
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
        return activity.getListFragment().getView().findViewById(android.R.id.list);
    }

    /** The texts of the list's rows as they show, "|" before each row. */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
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
            if (row.toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not in " + rows());
    }

    /** A finger on the screen at (x, y) of this view. */
    private void touch(int action, View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** The middle of the part of a row that the list shows. */
    private static int middle(View row) {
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
        for (int x = 20; x <= 220; x += 40) {
            touch(x == 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, row, x, y);
        }
        touch(MotionEvent.ACTION_UP, row, 220, y);
    }

    /** Long press on a row, then move it onto another row and let go. */
    private void drag(View from, View onto) {
        touch(MotionEvent.ACTION_DOWN, from, 50, middle(from));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_MOVE, onto, 50, middle(onto));
        touch(MotionEvent.ACTION_UP, onto, 50, middle(onto));
    }

    private void addItem(String name) {
        type(R.id.name, name);
        click(R.id.button_add);
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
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
    public void L1_addsAnItemWithAmountPriceCommentAndGuessedCategory() {
        launch();
        type(R.id.name, "Milk");
        assertEquals("Dairy", ((Cursor) ((Spinner) view(R.id.categories)).getSelectedItem()).getString(1));
        click(R.id.filledAmount);
        type(R.id.amount, "2");
        select(view(R.id.units), "kg");
        type(R.id.price, "1.5");
        type(R.id.comment, "fresh");
        click(R.id.button_add);

        assertEquals("|Milk,2,kg,1.5,fresh,Dairy", query("select name,amount,measure,spent,comment,category from item"));
        assertEquals("", ((TextView) view(R.id.name)).getText().toString());
        String rows = rows();
        assertTrue(rows, rows.contains("Milk fresh 2 kg $ 1.50 Dairy"));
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
        assertEquals("|Oat milk,1", query("select name,changed from item where changed != 2"));
        assertTrue(rows(), rows().contains("Oat milk"));

        tap(row("Oat milk"));
        click(R.id.button_delete);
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
        assertEquals("|Milk,1", query("select name,state from item where state = 1"));
        swipe(row("Milk"));
        assertEquals("", query("select name,state from item where state = 1"));

        swipe(row("Milk"));
        swipe(row("Bread"));
        click(R.id.list_action_remove_crossed_items);
        assertEquals("|Milk,2|Bread,2", query("select name,changed from item where changed = 2"));
        swipe(row("Apples"));
        click(R.id.list_action_restore_crossed_items);
        assertEquals("|Apples,0", query("select name,state from item where changed != 2"));
        assertEquals("|Apples Fruits and vegetables", rows());
    }

    @Test
    public void L4_dragsARowToANewPlaceAndOntoAnotherCategory() {
        launch();
        addItem("Milk");
        addItem("Cheese");
        addItem("Butter");
        addItem("Bread");
        assertEquals("|Bread Bakery|Milk Dairy|Cheese|Butter", rows());
        drag(row("Milk"), row("Cheese"));
        assertEquals("|Bread Bakery|Cheese Dairy|Milk|Butter", rows());
        drag(row("Bread"), row("Butter"));
        assertEquals("|Cheese Dairy|Milk|Bread|Butter", rows());
        assertEquals("|Cheese,Dairy|Milk,Dairy|Bread,Dairy|Butter,Dairy", query("select name,category from item order by sort_order"));
    }
}
