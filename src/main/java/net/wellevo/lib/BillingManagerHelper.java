/*
 * Keeps a purchase's row in the transaction storage in step with the purchase flow.
 * saveTransactionToDatabase adds one row per order id with every flag false, and the setters find
 * that row by order id, or take its record id, and set single flags to true. A setter keyed by a
 * String does nothing when no row has that order id, so the row must be saved first.
 */
package net.wellevo.lib;

import android.content.Context;

import java.util.Date;

import net.wellevo.lib.transactionstorage.TransactionRecordInfo;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;

/**
 * Records a purchase and who was told about it in the transaction storage. The flags only ever
 * go from false to true: a false argument leaves its flag as it is.
 */
public class BillingManagerHelper {
	private final TransactionStorageDbAdapter transactionStorage;
	private final PaymentMethod paymentMethod;

	public BillingManagerHelper(Context context, PaymentMethod paymentMethod) {
		this.transactionStorage = new TransactionStorageDbAdapter(context);
		this.paymentMethod = paymentMethod;
	}

	/**
	 * @return id of the transaction's record; an order stored before keeps its record
	 */
	public int saveTransactionToDatabase(String orderId, String developerPayload, String sku) {
		// Looking the order up first means that saving the same order id again returns the
		// existing record id instead of adding a second row.
		TransactionRecordInfo record = transactionStorage.findByTransactionId(orderId);
		if (record != null) {
			return record.getId();
		}
		// The five false flags are, in order: money charged, monetization server informed,
		// application server informed, and the two application-informed flags; the row is dated
		// now.
		return transactionStorage.addTransactionRecord(paymentMethod, orderId, sku, developerPayload, false, false, false, false, false, new Date());
	}

	public void setMoneyCharged(String orderId) {
		TransactionRecordInfo record = transactionStorage.findByTransactionId(orderId);
		if (record != null) {
			transactionStorage.updateProperty(record.getId(), "money_charged", true);
		}
	}

	public void setApplicationInformed(String orderId, boolean aboutMoneyCharged, boolean aboutConfirmation) {
		TransactionRecordInfo record = transactionStorage.findByTransactionId(orderId);
		if (record != null) {
			setApplicationInformed(record.getId(), aboutMoneyCharged, aboutConfirmation);
		}
	}

	/**
	 * Taking the record id skips the lookup by order id; an id with no row changes nothing, and
	 * passing both flags as true makes two separate updates.
	 */
	public void setApplicationInformed(int recordId, boolean aboutMoneyCharged, boolean aboutConfirmation) {
		if (aboutMoneyCharged) {
			transactionStorage.updateProperty(recordId, "android_application_informed_about_money_charged", true);
		}
		if (aboutConfirmation) {
			transactionStorage.updateProperty(recordId, "android_application_informed_about_confirmation", true);
		}
	}

	public void setServerInformed(String orderId, boolean monetizationServer, boolean applicationServer) {
		TransactionRecordInfo record = transactionStorage.findByTransactionId(orderId);
		if (record != null) {
			setServerInformed(record.getId(), monetizationServer, applicationServer);
		}
	}

	/**
	 * Both server flags go through the storage's own helpers, each of which sets one column to 1
	 * on the row with this id.
	 */
	public void setServerInformed(int recordId, boolean monetizationServer, boolean applicationServer) {
		if (monetizationServer) {
			transactionStorage.monetizationServerInformed(recordId);
		}
		if (applicationServer) {
			transactionStorage.applicationServerInformed(recordId);
		}
	}
}
