/*
 * Robolectric tests of the feature store screen and the purchase path behind it. openStore()
 * starts FeatureStoreActivity with the cloud feature expanded and returns the rows container.
 * buyCloud() taps that row's price, checks that a GoogleActivitySupport activity was started and
 * creates it. Each test then delivers the billing outcome by building BillingService with the
 * intent MonetizationTestSupport reports, and reads Features and the row visibility. setUp and
 * tearDown wrap every test in MonetizationTestSupport, and PaidBilling is bound only in the test
 * where a sale must succeed.
 */
package com.draletro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.ui.FeatureStoreActivity;

import net.wellevo.lib.BillingService;
import net.wellevo.lib.MonetizationTestSupport;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** F1: the store lists the features; buying goes through Monetization to the billing service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureStoreFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A Play billing service that sells: the only paid one, and it lives here among the tests. */
	static class PaidBilling extends IInAppBillingService.Stub {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			// FLAG_IMMUTABLE is set because newer Android releases reject a PendingIntent without
			// a mutability flag.
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			return null;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		MonetizationTestSupport.setUp();
		MonetizationTestSupport.useServer(true);
	}

	@After
	public void tearDown() throws Exception {
		MonetizationTestSupport.tearDown();
	}

	private LinearLayout openStore() {
		// Param_ExpandFeatureId opens the cloud row with its full description, which the first
		// test checks as VISIBLE against GONE for row 0.
		Intent intent = new Intent(app, FeatureStoreActivity.class).putExtra(FeatureStoreFragment.Param_ExpandFeatureId, Features.FeatureId_Cloud);
		Activity store = Robolectric.buildActivity(FeatureStoreActivity.class, intent).setup().get();
		// Idles the main looper so posted work that fills the rows has run before the container is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return (LinearLayout) store.findViewById(R.id.featuresContainer);
	}

	/** Taps the price of the cloud row and runs the billing activity that Monetization starts. */
	private GoogleActivitySupport buyCloud(LinearLayout rows) {
		// Row 1 is the cloud row, as the name check in the first test shows.
		rows.getChildAt(1).findViewById(R.id.priceContainer).performClick();
		Intent billing = shadowOf(app).getNextStartedActivity();
		assertEquals(GoogleActivitySupport.class.getName(), billing.getComponent().getClassName());
		// Only create() is run, and the test reads the outcome from this activity directly.
		GoogleActivitySupport activity = Robolectric.buildActivity(GoogleActivitySupport.class, billing).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void storeShowsFeaturesAndTheUnpaidBillingUnlocksNothing() throws Exception {
		LinearLayout rows = openStore();
		// Five feature rows are listed. With no paid billing service bound, the price reads "n/a".
		assertEquals(5, rows.getChildCount());
		View cloud = rows.getChildAt(1);
		assertEquals(app.getString(R.string.feature_title_cloud), ((TextView) cloud.findViewById(R.id.featureName)).getText().toString());
		assertEquals("n/a", ((TextView) cloud.findViewById(R.id.price)).getText().toString());
		assertEquals(View.VISIBLE, cloud.findViewById(R.id.descriptionFull).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.descriptionFull).getVisibility());

		GoogleActivitySupport billing = buyCloud(rows);
		// Without a seller the billing activity finishes at once and a cancel goes to
		// BillingService, which must leave the feature locked and the row visible.
		assertTrue(billing.isFinishing());
		Intent answer = MonetizationTestSupport.startedBillingService(app, BillingService.ACTION_CANCELLED);
		// startCommand(0, 1) delivers the intent as a system start would, with flags 0 and start
		// id 1.
		Robolectric.buildService(BillingService.class, answer).create().startCommand(0, 1);
		assertFalse(Features.isFeatureAvaibleNotTrial(app, Features.FeatureId_Cloud));
		assertEquals(View.VISIBLE, rows.getChildAt(1).getVisibility());
	}

	@Test
	public void paidPurchaseUnlocksTheFeatureAndTheStoreHidesIt() throws Exception {
		// Binding to this component name now yields PaidBilling, so getBuyIntent answers with code
		// 0 and a launchable intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), new PaidBilling());
		LinearLayout rows = openStore();
		GoogleActivitySupport billing = buyCloud(rows);
		// 1001 is the request code the buy intent was sent with, and the result below is fed back
		// under the same code.
		assertEquals(1001, shadowOf(billing).getLastIntentSenderRequest().requestCode);

		// The purchase JSON names the cloud feature in both productId and developerPayload, with
		// code 0 for success.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "signature")
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-1\",\"productId\":\"feature_cloud\",\"developerPayload\":\"FeatureId_Cloud\",\"purchaseToken\":\"token-1\"}");
		shadowOf(billing).callOnActivityResult(1001, Activity.RESULT_OK, result);
		Intent charged = MonetizationTestSupport.startedBillingService(app, BillingService.ACTION_MONEY_CHARGED);
		Robolectric.buildService(BillingService.class, charged).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(Features.isFeatureAvaibleNotTrial(app, Features.FeatureId_Cloud));
		// Once charged, the cloud row is hidden while row 0 stays visible.
		assertEquals(View.GONE, rows.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(0).getVisibility());
	}
}
