package net.wellevo.lib;

/**
 * State of a purchase as sent to the PurchaseListener; BillingService passes it as its ordinal.
 */
public enum PaymentState {
	MONEY_CHARGED,
	CANCELLED,
	PURCHASE_CONFIRMED,
	FAILED,
	UNABLE_TO_RECEIVE_CONFIRM;
}
