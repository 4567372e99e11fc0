/*
 * Android service that receives purchase-state intents and forwards them to a single registered
 * PurchaseListener. Each of three actions reads a serialized Purchase and/or a payment-state
 * ordinal from the intent and calls onPurchaseEventReceive. For charged or server-notified
 * purchases it then records through BillingManagerHelper that the application was informed. The
 * listener is held only weakly, so events arriving after it is collected are logged and dropped.
 */
package net.wellevo.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.wellevo.lib.googleinappv3.Purchase;

public class BillingService extends Service
{
	public static boolean testMode = false;
	public static Class<?> testMarketService = null;
	public static final String BILLING_SERVICE_REQUEST_PURCHASE = "BILLING_SERVICE_REQUEST_PURCHASE";
	public static final String ACTION_CANCELLED = "ACTION_CANCELLED";
	public static final String ACTION_MONEY_CHARGED = "wellevo.MONEY_CHARGED";
	public static final String ACTION_NOTIFIED_SDK_SERVER = "wellevo.NOTIFIED_SDK_SERVER";
	/**
	 * Static and weak: one listener serves all instances and is not kept alive by this reference,
	 * so callers must hold their own strong reference.
	 */
	static WeakReference<PurchaseListener> purchaseListenerWeakReference = new WeakReference<PurchaseListener>(null);
	static int instanceCounter = 0;
	int instanceNumber = 0; // local instance for debug
	
	/**
	 * Replaces any previous listener; passing null clears it.
	 */
	static public void setListener(PurchaseListener purchaseListener) {
		purchaseListenerWeakReference = new WeakReference<PurchaseListener>(purchaseListener);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is driven only through start
		// intents.
		return null;
	}
	
	public BillingService() {
		// Each instance must have it's number for debugging
		instanceNumber = instanceCounter++;
		Log.i(Monetization.TAG, "instanceCounter=" + instanceNumber);
	}
	
	@Override
	public void onCreate() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent, which is logged
		// and ignored.
		if (intent == null) {
			Log.w(Monetization.TAG, "BillingService received null intent");
		}
		else {
			try {
				String action = intent.getAction();
				Log.i(Monetization.TAG, "BillingService onStart action: " + action);
			 	if (ACTION_MONEY_CHARGED.equals(action)) {
					Purchase purchase = (Purchase) intent.getSerializableExtra("purchase");
					// A missing extra defaults to ordinal 0, the first PaymentState constant; an
					// out-of-range ordinal throws and is caught by the outer catch.
					Integer ordinal = intent.getIntExtra("paymentState", 0);
					PaymentState paymentState = PaymentState.values()[ordinal];
					
					PurchaseListener listener = purchaseListenerWeakReference.get();
					if(listener != null) {
						try{
							listener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, paymentState, purchase.getOrderId(), purchase.getDeveloperPayload());
							
							// Marked only after the listener returns without throwing; the flags
							// passed here are true, false, while the server-notified branch below
							// passes false, true.
							if(purchase.getOrderId() != null) {
								new BillingManagerHelper(getApplicationContext(), PaymentMethod.GOOGLE_APP_IN).setApplicationInformed(purchase.getOrderId(), true, false);
							}
						} catch(Exception e){
							Log.e(Monetization.TAG, "InApp, listener.onPurchaseEventReceive for " + paymentState + " for order id: " + purchase.getOrderId() + ": " + e.toString());
						}
					} else {
						Log.w(Monetization.TAG, "PurchaseListener is empty, so notification server will not be informed");
					}
				} else if (ACTION_CANCELLED.equals(action)) {
					PurchaseListener listener = purchaseListenerWeakReference.get();
					Integer ordinal = intent.getIntExtra("paymentState", 0);
					PaymentState paymentState = PaymentState.values()[ordinal];

					if(listener != null) {
						try{
							// Cancellation carries no purchase, so order id and payload are null.
							listener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, paymentState, null, null);
						} catch(Exception e){
							Log.e(Monetization.TAG, "InApp, listener.onPurchaseEventReceive for " + paymentState);
						}
					} else {
						Log.w(Monetization.TAG, "PurchaseListener is empty, so notification server will not be informed");
					}
				} else if (ACTION_NOTIFIED_SDK_SERVER.equals(action)) {
					// Server informed about money charged
					Purchase purchase = (Purchase) intent.getSerializableExtra("purchase");
					Integer ordinal = intent.getIntExtra("paymentState", 0);
					PaymentState paymentState = PaymentState.values()[ordinal];
					Log.d(Monetization.TAG, "paymentState=" + paymentState);

					PurchaseListener listener = purchaseListenerWeakReference.get();
					if(listener != null) {
						try{
							listener.onPurchaseEventReceive(PaymentMethod.GOOGLE_APP_IN, paymentState, purchase.getOrderId(), purchase.getDeveloperPayload());
							
							if(purchase.getOrderId() != null) {
								new BillingManagerHelper(getApplicationContext(), PaymentMethod.GOOGLE_APP_IN).setApplicationInformed(purchase.getOrderId(), false, true);
							}
						} catch(Exception e){
							Log.d(Monetization.TAG, "InApp, listener.onPurchaseEventReceive for " + paymentState + " for order id: " + purchase.getOrderId() + ": " + e.toString());
						}
					} else {
						Log.w(Monetization.TAG, "PurchaseListener is empty, so notification server will not be informed");
					}

				}
			} catch(Exception e) {
				Log.e(Monetization.TAG, "onStart: ", e);
			}
			
		}
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

}
