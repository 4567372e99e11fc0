/*
 * Sends one Google in-app purchase to the monetization server for checking and passes the answer
 * on to BillingService. prepare builds the request URL from the purchase JSON and signature, the
 * promotion id read in the constructor, the primary account name and an optional product name.
 * doOneStep sends that URL through tryToInformServer. On a confirmed answer, tryToInformServer
 * consumes the purchase, marks the order as informed and starts the service. It queues a retry
 * through AsyncHttpTaskManager on an unavailable-server or unrecognised answer. onTimeout reports
 * UNABLE_TO_RECEIVE_CONFIRM instead.
 */
package net.wellevo.lib.googleinappv3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.wellevo.lib.BillingManagerHelper;
import net.wellevo.lib.BillingService;
import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.asynchttptask.AsyncHttpTaskManager;
import net.wellevo.lib.base64.Base64;
import net.wellevo.lib.exception.PurchaseConfigurationException;

public class TransactionInfoGetterForGoogle extends TransactionInfoGetter {

 Purchase purchase;
 String url;
 String promotionId;

 /**
  * The promotion id is read here, so a PurchaseConfigurationException stops construction rather
  * than surfacing later in prepare.
  */
 public TransactionInfoGetterForGoogle(Context context, Purchase transactionInfo) throws PurchaseConfigurationException {
  super(context, transactionInfo.getOrderId());
  this.purchase = transactionInfo;
  DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
  promotionId = donateServiceUtils.getPromotionId();
 }

 private boolean tryToInformServer(String url) {
  Intent schemaIntent = new Intent("wellevo.NOTIFIED_SDK_SERVER");
  schemaIntent.setClass(getContext(), BillingService.class);
  try {
   // -1 is sent when the purchase has no transaction storage record id.
   int tsrId = -1;
   if (purchase.getTransactionStorageRecordId() != null) {
    tsrId = purchase.getTransactionStorageRecordId();
   }

   String paymentConfirmationAnswer = null;
   try {
    // A failed fetch is only logged and leaves the answer null, which falls to the last branch and
    // queues a retry.
    paymentConfirmationAnswer = AsyncHttpTaskManager.getInstance(getContext()).getUrlDirectrly(getContext(), url, getClassToNotify(), tsrId, startDelayForHttpTasks);
   } catch (Exception e) {
    Log.w("MONETIZATION", "tryToInformServer (google) error: " + e.toString());
   }
   BillingManagerHelper billingManagerHelper = new BillingManagerHelper(getContext(), getPaymentMethod());
   // The answer is compared with its double quotes, as a JSON string: a body of "confirmed" in
   // quotes matches, a bare confirmed does not.
   if ("\"confirmed\"".equals(paymentConfirmationAnswer)) {
    // consume the purchase once the server has confirmed it
    GoogleTransactionConsumer transactionConsumer = new GoogleTransactionConsumer(getContext(), purchase);
    // Consumption happens only after the server has confirmed, so an unconfirmed purchase is not
    // consumed here.
    transactionConsumer.consume();

    schemaIntent.putExtra("paymentState", PaymentState.PURCHASE_CONFIRMED.ordinal());
    schemaIntent.putExtra("successful", true);
    billingManagerHelper.setServerInformed(purchase.getOrderId(), true, true);
    schemaIntent.putExtra("purchase", purchase);
    getContext().startService(schemaIntent);
    // This is the only path that returns true; every other answer falls through to return false.
    return true;
   } else if ("\"fraud\"".equals(paymentConfirmationAnswer)) {
    // For a fraud answer no retry is queued and the intent is not started.
    schemaIntent.putExtra("false", true);
    schemaIntent.putExtra("paymentState", PaymentState.FAILED);
    schemaIntent.putExtra("description", "FRAUD");
   } else if ("\"unavailable_app_server\"".equals(paymentConfirmationAnswer)) {
    schemaIntent.putExtra("paymentState", PaymentState.UNABLE_TO_RECEIVE_CONFIRM.ordinal());
    schemaIntent.putExtra("false", true);
    schemaIntent.putExtra("description", "Invalid server answer: " + paymentConfirmationAnswer);
    // The same URL and record id are queued again for a later attempt, and the order is marked
    // with false as the last setServerInformed flag.
    AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), url, tsrId, getClassToNotify(), startDelayForHttpTasks);
    billingManagerHelper.setServerInformed(purchase.getOrderId(), true, false);
   } else {
    // Any other answer, including null from a failed fetch, only queues a retry.
    AsyncHttpTaskManager.getInstance(getContext()).addAsyncTask(getContext(), url, tsrId, getClassToNotify(), startDelayForHttpTasks);
   }
  } catch (Exception e) {
   // Failures in consuming, updating the order or starting the service are logged here, and the
   // method then returns false.
   Monetization.errorLog(getContext(), "ServerConfirmationThread error: " + e, e);
  }

  return false;
 }

 @Override
 protected boolean doOneStep() {
  // url stays null until prepare has run.
  final String theUrl = url;
  return tryToInformServer(theUrl);
 }

 @Override
 public Class getClassToNotify() {
  return GoogleInAppBillingManagerV3.class;
 }

 @Override
 public PaymentMethod getPaymentMethod() {
  return PaymentMethod.GOOGLE_APP_IN;
 }

 @Override
 protected void onTimeout() {
  // The timeout report carries the purchase and the state, but sets no success flag.
  Intent schemaIntent = new Intent("wellevo.NOTIFIED_SDK_SERVER");
  schemaIntent.setClass(getContext(), BillingService.class);
  schemaIntent.putExtra("purchase", purchase);
  schemaIntent.putExtra("paymentState", PaymentState.UNABLE_TO_RECEIVE_CONFIRM.ordinal());
  getContext().startService(schemaIntent);
 }

 @Override
 protected void prepare() {
  DonateServiceUtils dsu = new DonateServiceUtils(getContext());

  // The raw purchase JSON and the signature are sent Base64-encoded from the platform's default
  // byte encoding.
  final String signedData = Base64.encode(purchase.mOriginalJson.getBytes());
  final String signature = Base64.encode(purchase.getSignature().getBytes());

  // URL for the monetization server to check the validity of the purchase
  final String account = dsu.getPrimaryAccountName("");
  Log.i("MONETIZATION", "purchase.mOriginalJson=" + purchase.mOriginalJson);
  // The order id, signature, signed data, promotion id and account name are all passed as query
  // parameters.
  url = Monetization.getServerHost() + "/api1/notifier/in_app_notification?transaction_id=" + purchase.getOrderId() + "&signature="
   + signature + "&signed_data=" + signedData + "&promotion_id=" + promotionId
   + "&android_account=" + account;
  // The product name is added only when the shared GoogleActivitySupport.productName is non-null
  // and not blank, so a value of "  " is skipped.
  if (GoogleActivitySupport.productName != null && GoogleActivitySupport.productName.trim().length() > 0) {
   String base64ProductName = Base64.encode(GoogleActivitySupport.productName.getBytes());
   url += "&product_name=" + base64ProductName;
  }
 }
}
