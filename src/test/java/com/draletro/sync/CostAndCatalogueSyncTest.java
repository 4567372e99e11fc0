/*
 * Robolectric tests of expense and catalogue sync through SyncLogic against the server, checked
 * with raw SQL via ListSyncTest.column. The expense test writes on one device, then uses
 * Device.switchDevice to wipe local data and log in again as a second device. It edits there and
 * switches back, checking that the costs sequence kept by UserAccountManager moves only when
 * something was sent. The catalogue test checks that a user category survives while the server's
 * rows are replaced.
 */
package com.draletro.sync;

import static com.draletro.sync.ListSyncTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draletro.db.DatabaseAccessor;
import com.draletro.settings.UserAccountManager;
import com.draletro.settings.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Y6 expense sync and Y7 catalogue sync against the server, with the expense sequence rule. */
@RunWith(RobolectricTestRunner.class)
public class CostAndCatalogueSyncTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Device.setUp();
    }

    private void syncCosts() throws InterruptedException {
        // Pauses 5 ms before every sync so the clock has moved on since the previous step.
        Thread.sleep(5);
        SyncLogic.syncCosts(context);
    }

    @Test
    public void expensesReachTheSecondDeviceAndFollowItsChanges() throws Exception {
        Device.register(context, "y6@example.com", "secret6");
        DatabaseAccessor.insertCost(context, "3.50", "coffee", "Food", "en");
        DatabaseAccessor.insertCost(context, "20.00", "taxi", "Transport", "en");
        syncCosts();
        // After the first sync, both inserted expenses hold a positive sync_id.
        assertEquals("0", column(context, "select count(*) from spent where sync_id<=0"));
        long sequence = UserAccountManager.getCostsSequence(context);
        assertTrue(sequence > 0);
        syncCosts();
        assertEquals("nothing sent, the sequence stays", sequence, UserAccountManager.getCostsSequence(context));

        Device.switchDevice(context, "y6@example.com", "secret6");
        syncCosts();
        assertEquals(3.5, Double.parseDouble(column(context, "select sum from spent where comment='coffee'")), 0.001);
        // The edit and the removal made on the second device must reach the first: coffee goes
        // from 3.50 to 4.00 and taxi disappears.
        DatabaseAccessor.updateCost(context, Long.parseLong(column(context, "select _id from spent where comment='coffee'")), "4.00", "coffee", "Food");
        DatabaseAccessor.removeSpentSum(context, Long.parseLong(column(context, "select _id from spent where comment='taxi'")));
        syncCosts();
        assertTrue(UserAccountManager.getCostsSequence(context) > sequence);

        Device.switchDevice(context, "y6@example.com", "secret6");
        syncCosts();
        assertEquals(4.0, Double.parseDouble(column(context, "select sum from spent where comment='coffee'")), 0.001);
        assertNull(column(context, "select _id from spent where comment='taxi'"));
    }

    @Test
    public void catalogueReplacesTheServerRowsOnceAVersionIsNewer() throws Exception {
        Device.register(context, "y7@example.com", "secret7");
        String lang = UserPreferences.getLanguage(context);
        // A user-added category must survive the catalogue replacement.
        DatabaseAccessor.addCategory(context, "My own", lang);
        SyncLogic.syncCatalog(context);
        assertTrue(UserPreferences.getCatalogueVersion(context, lang) > 0);
        assertEquals("Dairy", column(context, "select c.category from product_list p join product_cat c on p.category_id=c._id where p.name='Yogurt'"));
        assertEquals("My own", column(context, "select category from product_cat where category='My own'"));
        // Apart from Dairy, Bakery and Fruit and vegetables, no category with origin 0 is left in
        // this language.
        assertEquals("0", column(context, "select count(*) from product_cat where origin=0 and category not in ('Dairy','Bakery','Fruit and vegetables') and lang=?", lang));
    }
}
