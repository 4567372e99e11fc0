/*
 * Opens the transaction storage database once, at construction, and runs every read and write on
 * the transaction_list table through it. All reads share one query helper, which maps the id,
 * transaction_id and meta_info columns into TransactionRecordInfo objects ordered by id. Writes
 * either set a single flag column by row id or insert a full row. Flags are stored as the integers
 * 1 and 0, which are the values the selections compare against.
 */
package net.wellevo.lib.transactionstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.TransactionInfo;

/**
 * Queries on the transaction_list table of TransactionStorageSQLHelper.
 */
public class TransactionStorageDbAdapter {
	private final SQLiteDatabase database;

	public TransactionStorageDbAdapter(Context context) {
		database = new TransactionStorageSQLHelper(context).getDatabase();
	}

	/**
	 * @param moneyCharged only transactions charged that the application was not told about
	 * @param informed only transactions confirmed by the server that the application was not told about
	 * @return all transactions when both are false
	 */
	public List<TransactionRecordInfo> getTransactions(boolean moneyCharged, boolean informed) {
		// Starting with 1=1 lets each filter be appended with AND; with both arguments true, a row
		// must meet all four conditions.
		String selection = "1=1";
		if (moneyCharged) {
			selection += " AND money_charged=1 AND android_application_informed_about_money_charged=0";
		}
		if (informed) {
			selection += " AND application_server_informed=1 AND android_application_informed_about_confirmation=0";
		}
		return query(selection, null);
	}

	public TransactionRecordInfo findByTransactionId(String transactionId) {
		// When one transaction id has several rows, the row with the lowest id is returned,
		// because the query orders by id.
		List<TransactionRecordInfo> records = query("transaction_id=?", new String[] {transactionId});
		return records.isEmpty() ? null : records.get(0);
	}

	private List<TransactionRecordInfo> query(String selection, String[] selectionArgs) {
		List<TransactionRecordInfo> result = new ArrayList<TransactionRecordInfo>();
		// The order of the columns here fixes the indexes 0, 1 and 2 read below.
		Cursor cursor = database.query(TransactionStorageSQLHelper.TRANSACTION_LIST, new String[] {"id", "transaction_id", "meta_info"}, selection, selectionArgs, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				result.add(new TransactionRecordInfo(cursor.getInt(0), new TransactionInfo(cursor.getString(1), cursor.getString(2))));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * The column name goes into the update as given, so it must name an existing column of
	 * transaction_list; an id with no row updates nothing.
	 */
	public void updateProperty(long id, String column, boolean value) {
		ContentValues values = new ContentValues();
		values.put(column, value ? 1 : 0);
		database.update(TransactionStorageSQLHelper.TRANSACTION_LIST, values, "id=?", new String[] {String.valueOf(id)});
	}

	public void monetizationServerInformed(long id) {
		updateProperty(id, "monetization_server_informed", true);
	}

	public void applicationServerInformed(long id) {
		updateProperty(id, "application_server_informed", true);
	}

	/**
	 * @return id of the new row
	 */
	public int addTransactionRecord(PaymentMethod paymentMethod, String transactionId, String productName, String metaInfo,
			boolean moneyCharged, boolean monetizationServerInformed, boolean applicationServerInformed,
			boolean applicationInformedAboutMoneyCharged, boolean applicationInformedAboutConfirmation, Date eventDate) {
		ContentValues values = new ContentValues();
		values.put("payment_method", paymentMethod.ordinal());
		values.put("transaction_id", transactionId);
		values.put("product_name", productName);
		values.put("meta_info", metaInfo);
		values.put("money_charged", moneyCharged ? 1 : 0);
		values.put("monetization_server_informed", monetizationServerInformed ? 1 : 0);
		values.put("application_server_informed", applicationServerInformed ? 1 : 0);
		values.put("android_application_informed_about_money_charged", applicationInformedAboutMoneyCharged ? 1 : 0);
		values.put("android_application_informed_about_confirmation", applicationInformedAboutConfirmation ? 1 : 0);
		// The date is formatted in the device's default time zone and locale.
		values.put("event_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(eventDate));
		// If the insert fails it returns -1, which the cast keeps as -1; a row id beyond the int
		// range would be cut short by the cast.
		return (int) database.insert(TransactionStorageSQLHelper.TRANSACTION_LIST, null, values);
	}
}
