package com.draletro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.draletro.db.S;
import com.draletro.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ListServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartCreatesAndShowsDefaultListWithBothPanels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ListServer.start(context.getFilesDir());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(ShoppingListActivity.class.getName(), launch.getComponent().getClassName());
        // the app asks for no runtime permission and posts its notification without a channel
        assertEquals(22, context.getApplicationInfo().targetSdkVersion);
        Activity activity = Robolectric.buildActivity(ShoppingListActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor lists = context.getContentResolver().query(S.uri.list, null, null, null, null);
        assertEquals(1, lists.getCount());
        lists.moveToFirst();
        String name = lists.getString(lists.getColumnIndexOrThrow("name"));
        lists.close();
        assertEquals(name, ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.name).isShown());

        activity.findViewById(R.id.actionbar_button_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView tiles = (GridView) activity.findViewById(R.id.grid_view);
        assertTrue(tiles.isShown());
        assertEquals(2, tiles.getAdapter().getCount()); // the "new list" tile and the default list

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.actionbar_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View settings = activity.findViewById(R.id.list_menu_item_settings);
        assertTrue(settings.isShown());
    }
}
