/*
 * Restores in-app purchases that the Google Play account already owns. getTransactions binds the
 * billing service, and the connection callback starts a thread that pages through getPurchases
 * with continuation tokens. Each purchase is then stored, marked charged and handed to
 * TransactionInfoGetterForGoogle, the same steps as the success path in GoogleActivitySupport. The
 * service is unbound after every page has been processed.
 */
package net.wellevo.lib.googleinappv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.exception.PurchaseException;

import org.json.JSONException;

public class GoogleTransactionsReceiver {
	private IInAppBillingService mService;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Keys of the parallel lists in the getPurchases bundle; the same index in each list refers to
	 * the same purchase.
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	Context context;

	public GoogleTransactionsReceiver(Context context) {
		this.context = context;
	}

	/**
	 * The first call passes a null token. If the bundle returns token "X", the loop asks again
	 * with "X". It stops when the bundle holds no token or the call returns null.
	 */
	private void restoreAllTransactions(Context context, IInAppBillingService service) throws RemoteException, PurchaseException {
		Bundle transactions;
		String continuationToken = null;
		do {
			transactions = service.getPurchases(3, context.getPackageName(), "inapp", continuationToken);
			if (transactions == null) {
				break;
			}

			// Called only for its type check: an unexpected type throws RuntimeException, which
			// ends the restore and is logged by the calling thread.
			getResponseCodeFromBundle(transactions);
			ArrayList<String> purchaseItemList = transactions.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
			ArrayList<String> purchaseDataList = transactions.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = transactions.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			continuationToken = transactions.getString("INAPP_CONTINUATION_TOKEN");
			// The purchase data list sets the count; the signature and item lists are read at the
			// same index.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				Log.d("MONETIZATION", "sku of restored item: " + purchaseItemList.get(i));
				// A JSONException affects only this purchase and the loop moves on, while other
				// exceptions leave the method.
				try {
					Purchase purchase = new Purchase(purchaseData, signature);
					BillingManagerHelper billingManagerHelper = new BillingManagerHelper(context, PaymentMethod.GOOGLE_APP_IN);
					int dbId = billingManagerHelper.saveTransactionToDatabase(purchase.getOrderId(), purchase.getDeveloperPayload(), purchase.getSku());
					purchase.setTransactionStorageRecordId(dbId);
					billingManagerHelper.setMoneyCharged(purchase.getOrderId());
					Log.i("MONETIZATION", "Restored from google transaction with order id=" + purchase.getOrderId() + " and token=" + purchase.getToken());
					TransactionInfoGetterForGoogle transactionInfoGetter = new TransactionInfoGetterForGoogle(context, purchase);
					transactionInfoGetter.callHttpUntilTimeoutOrSuccess();
				} catch (JSONException e) {
					Log.e("MONETIZATION", "new Purchase failed: " + e.toString(), e);
				}

			}

		} while (continuationToken != null); // there are more transactions
	}

	ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);

			// The connection callback runs on the main thread, so paging and storing are moved to
			// a separate thread.
			new Thread() {
				@Override
				public void run() {
					try {
						restoreAllTransactions(context, mService);

						// Unbinding happens only after every page is processed; an exception skips
						// it.
						if (mServiceConn != null) {
							context.unbindService(mServiceConn);
						}
					} catch (Exception e) {
						Log.e("MONETIZATION", "GoogleTransactionsReceiver onServiceConnected failed " + e.toString(), e);
					}
				}
			}.start();

		}
	};

	/**
	 * Same rules as in GoogleActivitySupport: null means 0, a Long is narrowed, and any other type
	 * throws RuntimeException.
	 */
	int getResponseCodeFromBundle(Bundle bundle) {
		Object responseCode = bundle.get(RESPONSE_CODE);
		int response = 0;
		if (responseCode == null) {
			Log.e("MONETIZATION", "Bundle with null response code, assuming OK (known issue)");
		} else if (responseCode instanceof Integer) {
			response = ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			response = (int) ((Long) responseCode).longValue();
		} else {
			Log.e("MONETIZATION", "Unexpected type for bundle response code.");
			Log.e("MONETIZATION", responseCode.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
		}
		return response;
	}

	public void getTransactions() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Returns at once; the restore runs later, when the service connects.
		context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
}
