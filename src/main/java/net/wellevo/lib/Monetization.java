/*
 * Entry point an app creates to buy in-app products and read back stored transactions. The
 * constructors run init, which runs a self-diagnostic, builds DonateServiceUtils and the in-app
 * billing manager, refreshes the static server host and, outside unit-test mode, starts an
 * AsyncHttpSynchronizer. Purchases go through googleInAppPay, which checks billing availability
 * and connectivity before delegating to the manager. Transaction queries read
 * TransactionStorageDbAdapter and convert each record to TransactionInfo. Static state
 * (serverHost, hasErrors, the forced promotion id) is shared by every instance.
 */
package net.wellevo.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.wellevo.lib.db.DonateDatabaseHelper;
import net.wellevo.lib.exception.PurchaseException;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;
import net.wellevo.lib.googleinappv3.GoogleInAppBillingManagerV3;
import net.wellevo.lib.transactionstorage.TransactionRecordInfo;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;

public class Monetization {
	public static final int MONETIZATION_VERSION = 28;
	public static final String TAG = "MONETIZATION";
	/**
	 * Lazily filled by getServerHost and overwritten on each init, so the value from the latest
	 * instance wins.
	 */
	private static String serverHost = null;
	private Context context;
	GoogleInAppBillingManagerV3 googleInAppBillingManagerV3;
	private DonateServiceUtils donateServiceUtils;
	private String channelAdvance;
	private PurchaseListener listener;
	/**
	 * Set by errorLog; nothing here sets it back to false.
	 */
	public static boolean hasErrors = false;
	
	public Monetization(String promotionId, PurchaseListener listener, Context context) throws PurchaseException {
		// Static assignment before init: it affects every later DonateServiceUtils use, not just
		// this instance.
		DonateServiceUtils.forcedPromotionId = promotionId;
		init(listener, context);
	}
	
	public Monetization(PurchaseListener listener, Context context) throws PurchaseException {
		init(listener, context);
	}
	
	private void checkInternetConnection(PaymentMethod paymentMethod) throws PurchaseException {
		if(!donateServiceUtils.hasInternetConnection()) {
			Log.w(TAG, paymentMethod + " cancelled because internet connection is not available");
			throw new PurchaseException(PurchaseException.ErrorCode.NO_INTERNET_CONNECTION, "no internet connection, " + paymentMethod + " cannot work without internet connection");
		}
	}
	
	public static void errorLog(Context context, String errorText) {
		errorLog(context, errorText, null);
	}

	public static void errorLog(Context context, String errorText, Throwable e) {
		if(null != e) {	
			Log.e(TAG, errorText, e);
		} else {
			Log.e(TAG, errorText);
		}
		hasErrors = true;
		// In unit-test mode any logged error fails the test by throwing, carrying the cause when
		// one was given.
		if(MonetizationConfiguration.unitTestMode) {
			throw new RuntimeException("Monetization.errorLog called with message: " + errorText, e);
		}
	}

	public static String getServerHost() {
		if(serverHost == null) {
			serverHost = DonateServiceUtils.getDefaultServerHost();
		}
		return serverHost;
	}

	/**
	 * Copies each stored record's TransactionInfo into a new list, so the caller gets its own
	 * list; the two flags are passed straight to the adapter query.
	 */
	private List<TransactionInfo> getTransactions(boolean moneyCharged, boolean informed) {
		TransactionStorageDbAdapter transactionStorageDbAdapter =  new TransactionStorageDbAdapter(context);
		List<TransactionRecordInfo> transactionRecordInfoList = transactionStorageDbAdapter.getTransactions(moneyCharged, informed);
		List<TransactionInfo> result = new ArrayList<TransactionInfo>();
		for (TransactionRecordInfo transactionRecordInfo : transactionRecordInfoList) {
			result.add(transactionRecordInfo.getTransactionInfo());
		}
		return result;
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
		
	}
	
	private void init(PurchaseListener listener, Context context) throws PurchaseException {
		this.listener = listener;
		SelfDiagnostician.selfDiagnostic(context, getClass().getClassLoader());
		this.context = context;
		donateServiceUtils = new DonateServiceUtils(context);
		// init runs only from a constructor, where this field is still null, so a new manager is
		// created for every instance.
		if(googleInAppBillingManagerV3 == null) {
			googleInAppBillingManagerV3 = new GoogleInAppBillingManagerV3(context, listener);
		}
		serverHost = new DonateServiceUtils(context).getServerHost();
		if(!MonetizationConfiguration.unitTestMode) {
			new AsyncHttpSynchronizer(context);
		}
	}
	
	public boolean confirmTransaction(String transactionId) {
		boolean res = true;
		TransactionStorageDbAdapter transactionStorageDbAdapter =  new TransactionStorageDbAdapter(context);
		TransactionRecordInfo transaction = transactionStorageDbAdapter.findByTransactionId(transactionId);
		// Both informed flags are set together; an unknown transaction id changes nothing and
		// returns false.
		if(transaction != null) {
			transactionStorageDbAdapter.updateProperty(transaction.getId(), "android_application_informed_about_money_charged", true);
			transactionStorageDbAdapter.updateProperty(transaction.getId(), "android_application_informed_about_confirmation", true);
		} else {
			res = false;
		}
		return res;
	}
	
	public SuperTariff findTariffByGoogleId(String googleProductId) {
		DonateDatabaseHelper donateDatabaseHelper =  new DonateDatabaseHelper(context);
		try {
			return donateDatabaseHelper.findSuperTariffByGoogleId(googleProductId);
		} finally {
			// The helper is closed even when the lookup throws.
			donateDatabaseHelper.close();
		}
	}
	
	/**
	 * Return all transactions
	 * @return all transactions
	 */
	public List<TransactionInfo> getAllTransactions() {
		// Passes false, false to the storage query; getLostConfirmations and getLostMoneyCharged
		// pass the other two combinations.
		return getTransactions(false, false);
	}

	public Set<PaymentMethod> getAvailablePaymentMethods() {
		Set<PaymentMethod> availablePaymentMethods = new HashSet<PaymentMethod>();
		if(isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN)) {
			availablePaymentMethods.add(PaymentMethod.GOOGLE_APP_IN);
		}
		return availablePaymentMethods;
	}
	
	public List<TransactionInfo> getLostConfirmations() {
		return getTransactions(false, true);
	}
	
	public List<TransactionInfo> getLostMoneyCharged() {
		return getTransactions(true, false);
	}

	/**
	 * @return empty string if the purchase was requested, "failed" otherwise
	 */
	public String googleInAppPay(String billingProductId, String developerPayload,
			String type, Activity activity) throws PurchaseException {
		// Registered before the checks, so the activity support sees this instance even when the
		// purchase is then rejected.
		GoogleActivitySupport.setMonetization(this);
		if(!googleInAppBillingManagerV3.isBillingAvailable(context)) {
			throw new PurchaseException(PurchaseException.ErrorCode.GOOGLE_IS_NOT_AVAILABLE, "Google In-App payment method is not available");
		}
		checkInternetConnection(PaymentMethod.GOOGLE_APP_IN);
		try{
		boolean result = googleInAppBillingManagerV3.requestPurchase(billingProductId,
				developerPayload, type, activity);
		return result ? "" : "failed";
		} catch(NullPointerException e) {
			Log.e(TAG, "NPE. Perhaps you do not accept license. This is a bug in google market", e);
			PurchaseException purchaseException = new PurchaseException(PurchaseException.ErrorCode.MARKET_LICENSE_IS_NOT_ACCEPTED, "Perhaps you do not accept licence. This is a bug in google market");
			purchaseException.initCause(e);
			throw purchaseException;
		}
	}
	
	public boolean isPaymentMethodAvailable(PaymentMethod paymentMethod) {
		// Short-circuits: any method other than GOOGLE_APP_IN is false without querying billing,
		// and the configuration's marketUnavailable flag can veto an otherwise available service.
		return PaymentMethod.GOOGLE_APP_IN.equals(paymentMethod) && 
				googleInAppBillingManagerV3.isBillingAvailable(context) && 
				!MonetizationConfiguration.marketUnavailable;
	}

	public boolean unregisterListener(PurchaseListener listener) {
		Log.i(TAG, "unregisterListener called, your application will be not receive future events for current transaction");
		return googleInAppBillingManagerV3.unregisterListener(listener);
	}
}
