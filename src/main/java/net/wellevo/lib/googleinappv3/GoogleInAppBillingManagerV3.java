/*
 * Starts Google in-app purchases and reads the server's confirmation of stored ones. The
 * constructor keeps the listener and context in static weak references, passes the listener to
 * BillingService, and refuses a blank promotion id. requestPurchase passes the product data to
 * GoogleActivitySupport through that class's static fields and then starts the activity that runs
 * the purchase. processHttpCall turns the quoted status string of a server reply into informed
 * flags on the stored transaction record.
 */
package net.wellevo.lib.googleinappv3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.BillingService;
import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PurchaseListener;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

public class GoogleInAppBillingManagerV3 {

	IInAppBillingService mService;

	/**
	 * Static weak references are shared by all instances and do not keep the listener or context
	 * alive; each new constructor overwrites them.
	 */
	static volatile WeakReference<PurchaseListener> lastListener;
	static volatile WeakReference<Context> context;

	static volatile WeakReference<Activity> activity;

	/**
	 * Guards the check and replacement of lastListener so that two constructors cannot interleave.
	 */
	private static final Object listenerMutex = new Object();

	String promotionId;

	public GoogleInAppBillingManagerV3() throws PurchaseException {
	}

	/**
	 * Creates manager object and registers listener
	 * 
	 * @param con
	 *            - application context
	 * @param listener
	 *            - listener instance
	 * @throws PurchaseException
	 */
	public GoogleInAppBillingManagerV3(Context con, PurchaseListener listener) throws PurchaseException {
		if (listener != null) {
			synchronized (listenerMutex) {
				if (lastListener != null) {
					// Only a log: the earlier listener is replaced anyway.
					Log.e("MONETIZATION", "Your previous listener is not empty. Please call unregisterListener method before creating new Monetization object");
				}
				lastListener = new WeakReference<PurchaseListener>(listener);
			}
		}
		// Called even when listener is null.
		BillingService.setListener(listener);
		context = new WeakReference<Context>(con);
		promotionId = new DonateServiceUtils(con).getPromotionId();
		// Checked after the listener and context are stored, so a thrown exception leaves them
		// set. A value of only spaces trims to length 0 and is rejected.
		if (promotionId == null || promotionId.trim().length() == 0)
			throw new PurchaseConfigurationException("net.wellevo.PROMOTION_ID cannot be empty");
	}

	public boolean unregisterListener(PurchaseListener listener) {
		return false;
	}

	public boolean isBillingAvailable(Context context) {
		return true;
	}

	public boolean requestPurchase(String marketProductId, String product_name, String metaInfo, Activity activity) throws PurchaseException {
		// The weak context may have been collected, and then the purchase is refused with an
		// exception.
		Context con = context.get();
		if (con == null)
			throw new PurchaseException(PurchaseException.ErrorCode.UNDEFINED, "Context is null");

		// These must be set before the activity starts, because GoogleActivitySupport reads them
		// only once its billing service connects.
		GoogleActivitySupport.productName = product_name;
		GoogleActivitySupport.productId = marketProductId;
		GoogleActivitySupport.metaInfo = metaInfo;

		Intent intent = new Intent(con, GoogleActivitySupport.class);
		// NEW_TASK is required when con is not an Activity and the start goes through
		// con.startActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (activity != null) {
			// With an activity, the launch uses request code 55, so the caller's onActivityResult
			// is invoked when GoogleActivitySupport finishes.
			activity.startActivityForResult(intent, 55);
		} else {
			con.startActivity(intent);
		}
		return true;
	}

	/**
	 * This method calls Google API to get the list of user transactions.
	 */
	public void getPurchases(Context context) {
		ServiceConnection mServiceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		try {
			mService.getPurchases(3, context.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			// RemoteException is logged through Monetization.errorLog and not rethrown.
			Monetization.errorLog(context, "GoogleInAppBillingManagerV3 remove exception: " + e.toString(), e);
		}
	}

	public void processHttpCall(Context context, String url, String responseStr, int recordId)  throws Exception {
		Monetization.info("GoogleInAppBillingManagerV3.processHttpCall called for url: " + url + ", content: " + responseStr + " notificationId: " + recordId);
		BillingManagerHelper helper = new BillingManagerHelper(context, PaymentMethod.GOOGLE_APP_IN);

		// The replies are compared with their JSON quotes included. "confirmed" sets both the
		// server-informed and application-informed flags. "unavailable_app_server" sets only
		// server-informed, with a different last argument. Any other reply leaves the record
		// unchanged.
		if ("\"confirmed\"".equals(responseStr)) {
			helper.setServerInformed(recordId, true, true);
			helper.setApplicationInformed(recordId, false,true);
		} else if ("\"unavailable_app_server\"".equals(responseStr)) {
			helper.setServerInformed(recordId, true, false);
		}
	}
}
