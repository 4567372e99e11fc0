/*
 * Binds to the Google Play billing service. Once it connects, consumePurchase with API version 3
 * runs on a new thread, because ServiceConnection callbacks arrive on the main thread. The thread
 * then logs the response code and unbinds.
 */
package net.wellevo.lib.googleinappv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Consumes a purchase at Google Play once the monetization server has confirmed it.
 */
public class GoogleTransactionConsumer {
	private final Context context;
	private final Purchase purchase;

	public GoogleTransactionConsumer(Context context, Purchase purchase) {
		this.context = context;
		this.purchase = purchase;
	}

	public void consume() {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				final IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
				// Inside the callback, this is the anonymous connection; it is kept so that the
				// worker thread unbinds the same connection that was bound.
				final ServiceConnection connection = this;
				new Thread() {
					@Override
					public void run() {
						try {
							int response = billingService.consumePurchase(3, context.getPackageName(), purchase.getToken());
							Log.i("MONETIZATION", "consumePurchase for order " + purchase.getOrderId() + ": " + GoogleActivitySupport.getResponseDesc(response));
							// Reached whenever consumePurchase returns, whatever its response
							// code; if the call throws, the unbind is skipped.
							context.unbindService(connection);
						} catch (Exception e) {
							Log.e("MONETIZATION", "consumePurchase failed for order " + purchase.getOrderId(), e);
						}
					}
				}.start();
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the implicit bind intent to the Play Store app.
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}
}
