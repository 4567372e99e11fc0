/*
 * Stand-in for Google Play's in-app billing service interface (billing v3), which cannot be had
 * here. Only the calls the app makes. Stub.asInterface gives the service a binder holds under
 * DESCRIPTOR (as a real bound service does) and otherwise the unpaid answers below: no buy intent,
 * no purchases, nothing to consume. Nothing in the app turns it to paid.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface service = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return service instanceof IInAppBillingService ? (IInAppBillingService) service : new Unpaid();
		}
	}

	/** Answers as Play does for a user who has bought nothing and cannot buy. */
	class Unpaid extends Stub {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		}
	}
}
