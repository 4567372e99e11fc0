/*
 * Runs one Google Play in-app purchase inside a short-lived Activity. Callers set the static
 * productId and metaInfo before starting it. onCreate binds the billing service, and the
 * connection callback asks for a buy intent with metaInfo as the payload, then launches it with
 * request code 1001. The result arrives in onActivityResult. On success, a background thread
 * parses the purchase, stores it through BillingManagerHelper, marks it charged, sends the charged
 * state to BillingService and starts TransactionInfoGetterForGoogle. A cancel sends the cancelled
 * state instead, and the activity finishes straight away while that thread goes on.
 */
package net.wellevo.lib.googleinappv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.BillingService;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.transactionstorage.TransactionStorageManager;

public class GoogleActivitySupport extends Activity {
	private IInAppBillingService mService;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public static final int IABHELPER_ERROR_BASE = -1000;

	/**
	 * Static fields are set by the caller before the activity starts and are read when the billing
	 * service connects.
	 */
	public static String productId;
	public static String productName;

	public static String metaInfo;

	public static WeakReference<Monetization> weakMonetization;

	/**
	 * Codes at or below -1000 index the helper table by distance from -1000, so -1003 gives index
	 * 3, "-1003:Purchase signature verification failed", and -1009 gives index 9, past the end, so
	 * "-1009:Unknown IAB Helper Error". Codes from 0 to 8 index the billing table, so 7 gives
	 * "7:Item Already Owned", while 9 or -5 give "9:Unknown" or "-5:Unknown".
	 */
	public static String getResponseDesc(int code) {
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" + "3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/" + "8:Item not owned").split("/");
		String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" + "-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/" + "-1004:Send intent failed/" + "-1005:User cancelled/" + "-1006:Unknown purchase response/"
				+ "-1007:Missing token/" + "-1008:Unknown error").split("/");

		if (code <= IABHELPER_ERROR_BASE) {
			int index = IABHELPER_ERROR_BASE - code;
			return (index >= 0 && index < iabhelper_msgs.length) ? iabhelper_msgs[index] : String.valueOf(code) + ":Unknown IAB Helper Error";
		} else if (code < 0 || code >= iab_msgs.length)
			return String.valueOf(code) + ":Unknown";
		else
			return iab_msgs[code];
	}

	public static void setMonetization(Monetization monetization) {
		weakMonetization = new WeakReference<Monetization>(monetization);
	}

	/**
	 * A missing code is treated as 0, which is OK, and a Long is narrowed to int. Any other type
	 * throws RuntimeException, which the thread in onActivityResult catches and logs.
	 */
	int getResponseCodeFromIntent(Intent i) {
		Object responseCode = i.getExtras().get(RESPONSE_CODE);
		int response = 0;
		if (responseCode == null) {
			Log.e("MONETIZATION", "Intent with no response code, assuming OK (known issue)");
		} else if (responseCode instanceof Integer) {
			response = ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			response = (int) ((Long) responseCode).longValue();
		} else {
			Log.e("MONETIZATION", "Unexpected type for intent response code.");
			Log.e("MONETIZATION", responseCode.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
		}
		return response;
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		// 1001 matches the request code passed to startIntentSenderForResult in the service
		// callback.
		if (requestCode == 1001) {
			// The storing and notifying work runs off the main thread and uses only the
			// application context, so it can keep going after finish ends this activity.
			new Thread() {
				@Override
				public void run() {
					try {
						int responseCode = getResponseCodeFromIntent(data);

						if (resultCode == RESULT_OK) {

							int response = responseCode;
							// A RESULT_OK from the activity can still carry a non-zero billing
							// code, and then nothing is stored.
							if (response == BILLING_RESPONSE_RESULT_OK) {

								String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
								String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

								Purchase purchase = new Purchase(purchaseData, signature);
								BillingManagerHelper billingManagerHelper = new BillingManagerHelper(getApplicationContext(), PaymentMethod.GOOGLE_APP_IN);
								// The returned row id is attached to the purchase so later steps
								// can find its stored record.
								int dbId = billingManagerHelper.saveTransactionToDatabase(purchase.getOrderId(), purchase.getDeveloperPayload(), purchase.getSku());
								purchase.setTransactionStorageRecordId(dbId);
								billingManagerHelper.setMoneyCharged(purchase.getOrderId());

								Intent serviceIntent = new Intent("wellevo.MONEY_CHARGED");
								serviceIntent.setClass(getApplicationContext(), BillingService.class);
								serviceIntent.putExtra("purchase", purchase);
								// The state travels as an enum ordinal, so BillingService must
								// decode it with the same PaymentState order.
								serviceIntent.putExtra("paymentState", PaymentState.MONEY_CHARGED.ordinal());
								getApplicationContext().startService(serviceIntent);

								TransactionInfoGetterForGoogle transactionInfoGetter = new TransactionInfoGetterForGoogle(getApplicationContext(), purchase);
								transactionInfoGetter.callHttpUntilTimeoutOrSuccess();

							} else {
								Log.e("MONETIZATION", "Result code was OK but in-app billing response was not OK: " + getResponseDesc(response));
							}
						} else if (resultCode == RESULT_CANCELED) {
							Log.i("MONETIZATION", "Purchase canceled - Response: " + getResponseDesc(responseCode));

							Intent intent2 = new Intent("ACTION_CANCELLED");
							intent2.setClass(getApplicationContext(), BillingService.class);
							intent2.putExtra("paymentState", PaymentState.CANCELLED.ordinal());

							getApplicationContext().startService(intent2);
						}
					} catch (Exception e) {
						Log.e("MONETIZATION", "Error processing purchase: " + e.toString());
					}
				}
			}.start();
		}
		finish();
	}

	ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// API version 3 and type "inapp"; metaInfo is passed as the developer payload that the
			// purchase later reports back.
			try {Bundle buyIntentBundle;buyIntentBundle = mService.getBuyIntent(3, getApplicationContext().getPackageName(), productId, "inapp",metaInfo);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

				// A null intent ends the flow as a cancellation, so BillingService still gets a
				// final state.
				if (pendingIntent == null) {
					Log.w("MONETIZATION", "Unable to start purchase (pendingIntent is null). Maybe you have already bought this item?");
					Intent serviceIntent = new Intent("ACTION_CANCELLED");
					serviceIntent.setClass(getApplicationContext(), BillingService.class);
					serviceIntent.putExtra("paymentState", PaymentState.CANCELLED.ordinal());
					getApplicationContext().startService(serviceIntent);
					finish();
				} else {
					// Request code 1001 routes the result to the branch in onActivityResult; the
					// flag is set after the flow launches.
					startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
					// subsequently onActivityResult method is called
					TransactionStorageManager.needToCallGoogleForTransactionRestoring = true;
				}
			} catch (Exception e) {
				// A failure here finishes the activity without sending any payment state.
				Log.e("MONETIZATION", "GoogleActivitySupport payment failed " + e.toString(), e);
				finish();
			}

		}
	};

	boolean showInAppDialog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showInAppDialog = true;
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The purchase starts only when onServiceConnected fires; this call returns before that.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null) {
			// Pairs with the bind in onCreate, so the connection does not outlive the activity.
			this.unbindService(mServiceConn);
		}
	}
}
