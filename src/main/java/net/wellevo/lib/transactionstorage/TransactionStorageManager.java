/*
 * Fills the local transaction storage database with past transactions kept by the monetization
 * server. Under a shared lock, restoreTransactionsFromServer first asks GoogleTransactionsReceiver
 * for transactions once per process. It then builds a transaction-list URL from the server host,
 * the account and the promotion id, and downloads it as JSON. Each returned entry goes to
 * saveOrUpdateJsonTransactionInDb, which inserts Google transactions it has not seen before and
 * marks known ones as informed. The two static flags are shared by every instance and decide what
 * a repeated call still does.
 */
package net.wellevo.lib.transactionstorage;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.HttpAdapter;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.googleinappv3.GoogleTransactionsReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionStorageManager {

 /**
  * The path ends with '?', so the first appended parameter makes a URL such as
  * "...get_transactions?&account=...".
  */
 final String URL_GET_TRANSACTION_LIST = "/api1/transaction_list/get_transactions?";

 private final Context context;

 public TransactionStorageManager(Context context) {
  this.context = context;
 }

 /**
  * A string literal is interned, so every instance synchronises on the same object.
  */
 private static final String RESTORE_TRANSACTIONS_MUTEX = "TransactionStorageManager.RESTORE_TRANSACTIONS_MUTEX";

 /**
  * This is set only after a response with error 0 has been processed; after any failure it stays
  * false, and a later call tries again.
  */
 private static boolean allTransactionsAreRestored = false;
 /**
  * This is public and static, so it can be set back to true from outside to force another Google
  * request.
  */
 public static boolean needToCallGoogleForTransactionRestoring = true;

 /**
  * Only entries with payment_method 2 are stored; other entries are ignored. A missing key throws,
  * which stops the caller's loop.
  */
 private void saveOrUpdateJsonTransactionInDb(JSONObject trans) throws JSONException, ParseException {
  String transactionId = trans.getString("transaction_id");

  int paymentMethodInt = trans.getInt("payment_method");
  if (paymentMethodInt == 2) { // 2 is google
   PaymentMethod paymentMethod = PaymentMethod.GOOGLE_APP_IN;

   String metaInfo = trans.getString("meta_info");
   String productName = trans.getString("product_name");
   String eventDate = trans.getString("event_date");
   boolean applicationServerInformed = trans.getBoolean("app_server_informed");

   TransactionStorageDbAdapter transactionStorageDbAdapter = new TransactionStorageDbAdapter(context);
   TransactionRecordInfo transactionRecordInfo = transactionStorageDbAdapter.findByTransactionId(transactionId);
   // A new record has its event_date parsed into a Date. A date that cannot be parsed throws
   // ParseException, and nothing is inserted.
   if (transactionRecordInfo == null) {
    // The transaction is not stored in the local DB
    // Let's insert
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    Date date = sdf.parse(eventDate);
    transactionStorageDbAdapter.addTransactionRecord(paymentMethod, transactionId, productName, metaInfo, true, true, applicationServerInformed, false, false, date);
    Log.d("MONETIZATION", "insert transaction from server with id " + transactionId);
   } else {
    // TODO: use real date from server there
    long id = transactionRecordInfo.getId().intValue();
    transactionStorageDbAdapter.monetizationServerInformed(id);
    // The application-server flag is only ever set on update, never cleared.
    if (applicationServerInformed) {
     transactionStorageDbAdapter.applicationServerInformed(id);
    }
    Log.d("MONETIZATION", "updated transaction from server with id " + transactionId);
   }
  }
 }

 public void restoreTransactionsFromServer() {
  // The whole restore runs under the lock, so a concurrent caller waits and then sees
  // allTransactionsAreRestored already set.
  synchronized (RESTORE_TRANSACTIONS_MUTEX) {
   if (needToCallGoogleForTransactionRestoring) {
    // Get information from the Google server
    GoogleTransactionsReceiver transactionsReceiver = new GoogleTransactionsReceiver(context);
    transactionsReceiver.getTransactions();
    // The flag is cleared once getTransactions returns, so later calls skip the Google step
    // whatever the server part does.
    needToCallGoogleForTransactionRestoring = false;
   }

   if (allTransactionsAreRestored) {
    Log.d("MONETIZATION", "restoreTransactionsFromServer: already all transactions are restored in this session");
   } else {
    Log.i("MONETIZATION", "Starting restoring info from the monetization server...");

    DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
    String urlGetMonetizationServerInfo = donateServiceUtils.getServerHost() + URL_GET_TRANSACTION_LIST;

    final String account = donateServiceUtils.getPrimaryAccountName(null);
    // The account is added only when it is non-null and not blank.
    if (account != null && account.trim().length() > 0) {
     urlGetMonetizationServerInfo += "&account=" + account;
    }

    // Let's add promotion id
    try {
     final String myPromotionId = donateServiceUtils.getPromotionId();
     urlGetMonetizationServerInfo += "&promotion=" + myPromotionId;
    } catch (PurchaseConfigurationException e) {
     Log.w("MONETIZATION", "updatePaymentMethods: unable to get promotion id", e);
     // Without a promotion id no download happens, and allTransactionsAreRestored stays false.
     return;
    }

    // i and len live outside the try so the error log shows how far the loop got: a failure on the
    // fourth of ten entries logs "for i=3 of 10".
    int i = 0;
    int len = 0;
    Log.d("MONETIZATION", "restoreTransactionsFromServer: url: " + urlGetMonetizationServerInfo);
    try {
     // First download information from monetization server
     HttpAdapter httpAdapter = new HttpAdapter();
     String responseJson = httpAdapter.readHttpContent(urlGetMonetizationServerInfo);
     if (responseJson != null) {
      JSONObject jsonObject = new JSONObject(responseJson);
      Object error = jsonObject.get("error");
      // Success requires "error" to be the Integer 0. A missing key throws into the catch below.
      if (Integer.valueOf(0).equals(error)) {
       // success
       JSONArray transactions = jsonObject.getJSONArray("transactions");
       len = transactions.length();

       // Let's load each transaction from the JSON array into the local transaction storage DB
       if (transactions.length() > 0) {
        for (i = 0; i < transactions.length(); i++) {
         saveOrUpdateJsonTransactionInDb((JSONObject) transactions.getJSONObject(i));
        }
       }
       // This is set even for an empty array. A failure partway through leaves it false, while the
       // entries already saved stay in the database.
       allTransactionsAreRestored = true;
      }
     }
    } catch (Exception ex) {
     Monetization.errorLog(context, "restoreTransactionsFromServer exception: " + ex.toString() + " for i=" + i + " of " + len, ex);
    }
    Log.i("MONETIZATION", "restoreTransactionsFromServer completed");
   }
  }
 }
}
