package net.wellevo.lib;

/**
 * Receives the events of a purchase: money charged, cancelled, confirmed by the server and so on.
 */
public interface PurchaseListener {
	void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState paymentState, String purchaseId, String customData);
}
