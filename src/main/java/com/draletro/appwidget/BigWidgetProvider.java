/*
 * Home-screen widget showing one shopping list's unmarked items, with buttons to mark an item,
 * scroll, switch to the next list and open the app. onUpdate only hands each widget id to
 * WidgetService, an IntentService that queries the data and builds the RemoteViews on its worker
 * thread. Taps come back as broadcasts with the three action strings; onReceive marks an item or
 * stores a new list id or start offset in the widget_pref preferences and then re-renders every
 * instance. Because list id and offset live in one shared preference file, all instances show the
 * same list at the same offset. The SyncService observer is registered on enable and on every
 * render, and unregistered once the last instance is deleted.
 */
package com.draletro.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.draletro.db.DatabaseAccessor;
import com.draletro.db.DatabaseConnection;
import com.draletro.db.S;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.settings.UserPreferences;
import com.draletro.sync.SyncService;
import com.draletro.ui.FeatureStoreActivity;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.util.DeviceUtils;
import com.draletro.util.PriceFormatter;

public class BigWidgetProvider extends AppWidgetProvider {
    /**
     * Custom broadcast actions; WidgetService puts them on the pending intents it builds, and
     * onReceive matches them.
     */
    public static final String NEXT_LIST_ACTION = "show_next_list";

    public static final String CHANGE_ITEM_ACTION = "show_item";
    public static final String MARK_ACTION = "mark_item";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Only the widget id travels in the intent; the service reads skin, list id and offset itself.
     */
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                   int appWidgetId) {
        System.out.println("updateAppWidget " + appWidgetId);
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("widgetId", appWidgetId);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDeleted; custom actions match none of them and fall to the checks below.
        super.onReceive(context, intent);
        System.out.println("onReceive " + intent);

        if (MARK_ACTION.equals(intent.getAction())) {
            // A missing extra yields 0, which skips marking but still refreshes; state 1 is the
            // marked value.
            long id = intent.getLongExtra("_id", 0);

            if (id != 0) {
                DatabaseAccessor.markItem(context, id, 1);
            }

            updateWidget(context);
        } else if (CHANGE_ITEM_ACTION.equals(intent.getAction())) {
            // pos is an absolute offset, already computed by the service as the current offset
            // plus or minus one.
            int pos = intent.getIntExtra("pos", 0);

            setStartPos(context, pos);

            updateWidget(context);

        } else if (NEXT_LIST_ACTION.equals(intent.getAction())) {
            // _id of the list the service found after the current one, in ascending _id order.
            long id = intent.getLongExtra("_id", 0);

            BigWidgetProvider.setListId(context, id);
            // The next list opens at its first item.
            setStartPos(context, 0);

            updateWidget(context);
        }
    }

    /**
     * Re-renders every instance of this provider, not only the tapped one, since they share one
     * list id and offset.
     */
    private void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, BigWidgetProvider.class));
        onUpdate(context, appWidgetManager, ids);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        System.out.println("onEnabled");

        setContentObserver(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, BigWidgetProvider.class));

        // The observer is dropped only when the manager reports no remaining instance.
        if (ids.length == 0) {
            clearContentObserver(context);
        }

        System.out.println("onDeleted");
    }

    static void clearContentObserver(Context context) {
        Intent intent = new Intent(context, SyncService.class);

        intent.setAction("unregister_observer");

        context.startService(intent);
    }

    static void setContentObserver(Context context) {
        Intent intent = new Intent(context, SyncService.class);

        intent.setAction("register_observer");

        context.startService(intent);
    }

    /**
     * A list id of 0 means none chosen, and the service then takes the first list; the offset
     * defaults to 0.
     */
    public static int getStartPos(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        return prefs.getInt("start_pos", 0);
    }

    public static void setStartPos(Context context, int pos) {
        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putInt("start_pos", pos);

        prefEditor.commit();
    }

    public static long getListId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        return prefs.getLong("list_id", 0);
    }

    public static void setListId(Context context, long listId) {
        SharedPreferences prefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putLong("list_id", listId);

        prefEditor.commit();
    }

    /**
     * IntentService runs onHandleIntent for one intent at a time on a worker thread, so the
     * database queries here stay off the main thread.
     */
    public static class WidgetService extends IntentService {
        public WidgetService() {
            super("Widget");
        }

        @Override
        protected void onHandleIntent(final Intent intent) {
            PriceFormatter pf = new PriceFormatter(this);
            int appWidgetId = intent.getIntExtra("widgetId", 0);

            String skin = UserPreferences.getSkin(this);
            boolean useThemeMin = getString(R.string.pref_bg_default).equals(skin);
            int startWithItem = getStartPos(this);

            int layoutId;

            // Four layouts: TouchWiz launcher or not, crossed with the minimal theme or not.
            if (DeviceUtils.isLauncherTouchWiz(this)) {
                if (useThemeMin) {
                    layoutId = R.layout.appwidget_big_layout_touchwiz_min;
                } else {
                    layoutId = R.layout.appwidget_big_layout_touchwiz;
                }
            } else {
                if (useThemeMin) {
                    layoutId = R.layout.appwidget_big_layout_min;
                } else {
                    layoutId = R.layout.appwidget_big_layout;
                }
            }

            RemoteViews views = new RemoteViews(getPackageName(), layoutId);

            long savedListId = BigWidgetProvider.getListId(this);

            // Without the widget feature, the content is hidden and a message with a button into
            // the feature store is shown instead.
            if (Features.isFeatureAvailable(this, "FeatureId_Widget")) {
                views.setViewVisibility(R.id.widget_content, View.VISIBLE);
                views.setViewVisibility(R.id.widget_message_container, View.GONE);

                // Lists not deleted and not templates, in ascending _id order; this order also
                // defines which list counts as next.
                Cursor listCursor = getContentResolver().query(S.uri.list, S.List.COLUMNS_ALL_LISTS, "changed != ? and is_template= ?",
                        new String[]{Integer.toString(S.SyncColumns.CHANGE_DEL), Integer.toString(0)}, "_id ASC");

                long listId = 0;
                long nextListId = 0;

                // The break leaves the cursor on the chosen list, which the next-list step below
                // depends on; a saved id of 0 takes the first row.
                while (listCursor.moveToNext()) {
                    long cursorListId = listCursor.getLong(listCursor.getColumnIndex("_id"));

                    if (savedListId == 0 || savedListId == cursorListId) {
                        views.setTextViewText(R.id.list_name, listCursor.getString(listCursor.getColumnIndex("name")));
                        listId = listCursor.getLong(listCursor.getColumnIndex("_id"));
                        break;
                    }
                }

                // If the saved list is gone, the loop has run off the end, so fall back to the
                // first list; with no lists at all, listId stays 0.
                if (listId == 0) {
                    if (listCursor.moveToFirst()) {
                        views.setTextViewText(R.id.list_name, listCursor.getString(listCursor.getColumnIndex("name")));
                        listId = listCursor.getLong(listCursor.getColumnIndex("_id"));
                    }
                }

                // Next list is the row after the chosen one, wrapping to the first: with lists 3,
                // 7, 9 and list 9 chosen, moveToNext fails and 3 is taken. With one list, next
                // equals current.
                if (listCursor.moveToNext()) {
                    nextListId = listCursor.getLong(listCursor.getColumnIndex("_id"));
                } else if (listCursor.moveToFirst()) {
                    nextListId = listCursor.getLong(listCursor.getColumnIndex("_id"));
                }

                listCursor.close();

                // Yields list_id = ? AND changed != ? AND state = ?, with state bound to 0 so only
                // unmarked, undeleted items of the chosen list are read.
                StringBuilder selectionItemByListId = new StringBuilder("list_id");
                selectionItemByListId.append(" = ? AND ").append("changed").append(" != ? AND ").append("state").append(" = ?");

                SQLiteDatabase db = DatabaseConnection.getOrCreate(this).getReadableDatabase();
                // The offset skips rows scrolled past: with 10 matching items and startWithItem 3,
                // seven rows come back and itemCount is 7.
                Cursor cursor = db.rawQuery("select * from item where " + selectionItemByListId + "LIMIT 1000 OFFSET " + startWithItem,
                        new String[]{Long.toString(listId), Integer.toString(S.SyncColumns.CHANGE_DEL), Integer.toString(0)});
                // Clears rows from the previous render before adding the current ones.
                views.removeAllViews(R.id.widget_content);

                int itemCount = cursor.getCount();

                // An offset past the end, for instance after marking the last items shown, resets
                // the stored offset to 0; this render still shows no rows and the next one starts
                // from the top.
                if (itemCount == 0) {
                    BigWidgetProvider.setStartPos(this, 0);
                }

                while (cursor.moveToNext()) {
                    String comment = cursor.getString(cursor.getColumnIndex("comment"));

                    RemoteViews commentView = new RemoteViews(getPackageName(), R.layout.appwidget_item_comment);

                    // An empty or null comment hides the comment view.
                    if (TextUtils.isEmpty(comment)) {
                        commentView.setViewVisibility(R.id.comment, View.GONE);
                    } else {
                        commentView.setTextViewText(R.id.comment, comment);
                    }
                    commentView.setTextViewText(R.id.name, cursor.getString(cursor.getColumnIndex("name")));

                    double amount = cursor.getDouble(cursor.getColumnIndex("amount"));

                    // Amounts of 0 or below leave the measure view unset.
                    if (amount > 0) {
                        commentView.setTextViewText(R.id.measure, pf.formatWithText(amount, cursor.getString(cursor.getColumnIndex("measure"))));
                    }

                    long itemId = cursor.getLong(cursor.getColumnIndex("_id"));

                    // Each row's mark button gets its own broadcast carrying that item's _id.
                    commentView.setOnClickPendingIntent(R.id.mark, createItemMarkListener(this, itemId));
                    views.addView(R.id.widget_content, commentView);
                }

                cursor.close();

                Intent clickIntent = new Intent(this, ShoppingListActivity.class);

                clickIntent.putExtra("list_id", listId);
                // PendingIntents match on action, data and component but not extras, and all share
                // request code 0; putting the intent's own URI in its data keeps each distinct, so
                // FLAG_UPDATE_CURRENT does not overwrite another button's extras.
                clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.list_name, pendingIntent);

                Intent newItemIntent = new Intent(this, ShoppingListActivity.class);

                newItemIntent.putExtra("list_id", listId);
                // Same list as the title click, but also asks the activity to show the keyboard on
                // start.
                newItemIntent.putExtra("Param_ShowKeyboardOnStart", true);
                newItemIntent.setData(Uri.parse(newItemIntent.toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent newItemPendingIntent = PendingIntent.getActivity(this, 0, newItemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.new_item, newItemPendingIntent);

                Intent newListIntent = new Intent(this, ShoppingListActivity.class);

                newListIntent.putExtra("create_list", true);
                newListIntent.setData(Uri.parse(newListIntent.toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent newListPendingIntent = PendingIntent.getActivity(this, 0, newListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.new_list, newListPendingIntent);

                // itemCount counts rows from the offset, so moving down is offered while more
                // than the five rows shown remain.
                if (itemCount > 5) {
                    Intent moveNextItemIntent = new Intent(this, BigWidgetProvider.class);
                    moveNextItemIntent.setAction(CHANGE_ITEM_ACTION);
                    moveNextItemIntent.putExtra("pos", (startWithItem + 1));
                    moveNextItemIntent.setData(Uri.parse(moveNextItemIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    PendingIntent moveDownPendingIntent = PendingIntent.getBroadcast(this, 0, moveNextItemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.move_down, moveDownPendingIntent);
                }

                // Moving up is offered whenever the list is scrolled.
                if (startWithItem > 0) {
                    Intent movePrevItemIntent = new Intent(this, BigWidgetProvider.class);
                    movePrevItemIntent.setAction(CHANGE_ITEM_ACTION);
                    movePrevItemIntent.putExtra("pos", (startWithItem - 1));
                    movePrevItemIntent.setData(Uri.parse(movePrevItemIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    PendingIntent moveUpPendingIntent = PendingIntent.getBroadcast(this, 0, movePrevItemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.move_up, moveUpPendingIntent);
                }

                // No next-list button when there are no lists (nextListId 0) or only one (it
                // equals listId).
                if (nextListId != listId && nextListId > 0) {
                    Intent moveLeftIntent = new Intent(this, BigWidgetProvider.class);
                    moveLeftIntent.setAction(NEXT_LIST_ACTION);
                    moveLeftIntent.putExtra("_id", nextListId);
                    moveLeftIntent.setData(Uri.parse(moveLeftIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    PendingIntent nextListPendingIntent = PendingIntent.getBroadcast(this, 0, moveLeftIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.next_list, nextListPendingIntent);
                }
            } else {
                views.setViewVisibility(R.id.widget_content, View.GONE);
                views.setViewVisibility(R.id.widget_message_container, View.VISIBLE);
                views.setTextViewText(R.id.widget_title, getString(R.string.widget_unavaible_title));
                views.setTextViewText(R.id.widget_message, getString(R.string.widget_unavaible_text));
                views.setTextViewText(R.id.widget_button_ok, getString(R.string.widget_unavaible_ok));

                Intent clickIntent = new Intent(this, FeatureStoreActivity.class);
                clickIntent.putExtra("Param_ExpandFeatureId", "FeatureId_Widget");
                // Opens the feature store with the widget feature expanded.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clickIntent, 0);
                views.setOnClickPendingIntent(R.id.widget_button_ok, pendingIntent);
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetService.this);

            // Pushes the views to the single widget id this intent named.
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // Requests observer registration on every render, not only from onEnabled.
            setContentObserver(this);
        }

        private PendingIntent createItemMarkListener(Context context, long id) {
            Intent intent = new Intent(context, BigWidgetProvider.class);
            intent.setAction(MARK_ACTION);
            intent.putExtra("_id", id);
            // The data URI makes each item's pending intent distinct, as with the list-name click
            // above.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
