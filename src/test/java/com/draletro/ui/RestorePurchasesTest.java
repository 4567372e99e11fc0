/*
 * Robolectric tests of purchases coming back when the shopping list screen starts. In one, a
 * feature is saved to the app server, the default preferences are wiped, and a fresh start must
 * restore only that feature. In the other, the server is switched off and a transaction saved and
 * marked charged in the local store must unlock its feature, leaving no lost charges. A third test
 * checks that a second helper opening the store's database finds a transaction saved through the
 * billing helper. MonetizationTestSupport is set up before and torn down after each test, and a
 * Google account is added before each one.
 */
package com.draletro.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

import com.draletro.db.TestDb;
import com.draletro.settings.Features;
import com.draletro.settings.UserPreferences;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.MonetizationTestSupport;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;
import net.wellevo.lib.transactionstorage.TransactionStorageSQLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** F3: purchases come back when the app starts, from the app server or else from the local transaction store. */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest {
	/**
	 * JUnit makes a new instance for each test, so this is the running test's Robolectric
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The store is reset before monetization support is set up, so no earlier test's data is
		// seen.
		TestDb.reset();
		MonetizationTestSupport.setUp();
		shadowOf(AccountManager.get(app)).addAccount(new Account("buyer@example.com", "com.google"));
	}

	@After
	public void tearDown() throws Exception {
		// Runs even when a test fails, so the next test does not inherit the support's server
		// setting.
		MonetizationTestSupport.tearDown();
	}

	@Test
	public void featuresRecordedOnTheServerComeBackOnANewInstall() throws Exception {
		MonetizationTestSupport.useServer(true);
		Features.setFeatureAvailable(app, Features.FeatureId_Cloud, true);
		// The save runs in the background; the wait ends once the call is no longer flagged as
		// failed.
		ShoppingListActivity.savePurchasedFeaturesToServer(app);
		MonetizationTestSupport.waitFor(() -> !UserPreferences.isAddFeaturesCallFailed(app));
		// Clearing the default preferences stands for the new install, so the start has to fetch
		// what it restores.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();

		Robolectric.buildActivity(ShoppingListActivity.class).setup();
		MonetizationTestSupport.waitFor(() -> Features.isFeatureAvaibleNotTrial(app, Features.FeatureId_Cloud));
		assertTrue(Features.isFeatureAvaibleNotTrial(app, Features.FeatureId_Cloud));
		// Only what was recorded on the server comes back; Widget stays locked.
		assertFalse(Features.isFeatureAvaibleNotTrial(app, Features.FeatureId_Widget));
	}

	@Test
	public void chargedPurchaseInTheTransactionStoreUnlocksWhenTheServerFails() throws Exception {
		MonetizationTestSupport.useServer(false);
		BillingManagerHelper transactions = new BillingManagerHelper(app, PaymentMethod.GOOGLE_APP_IN);
		// The order id is the key that setMoneyCharged and any later lookup use.
		transactions.saveTransactionToDatabase("order-7", Features.FeatureId_Widget, "feature_widget");
		transactions.setMoneyCharged("order-7");

		Robolectric.buildActivity(ShoppingListActivity.class).setup();
		MonetizationTestSupport.waitFor(() -> Features.isFeatureAvaibleNotTrial(app, Features.FeatureId_Widget));
		assertTrue(Features.isFeatureAvaibleNotTrial(app, Features.FeatureId_Widget));
		assertFalse(Features.isFeatureAvaibleNotTrial(app, Features.FeatureId_Cloud));
		// Once restored, the charged order no longer counts as money taken without a feature.
		assertTrue(new Monetization(null, app).getLostMoneyCharged().isEmpty());
	}

	@Test
	public void theTransactionStoreReopensItsOwnFile() {
		new BillingManagerHelper(app, PaymentMethod.GOOGLE_APP_IN).saveTransactionToDatabase("order-8", Features.FeatureId_Widget, "feature_widget");
		// A separate helper opens the database, and the adapter must still find the saved order
		// there, so both read the same file.
		new TransactionStorageSQLHelper(app).openDataBase();
		assertNotNull(new TransactionStorageDbAdapter(app).findByTransactionId("order-8"));
	}
}
