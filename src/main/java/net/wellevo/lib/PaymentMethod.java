package net.wellevo.lib;

public enum PaymentMethod {
	/**
	 * For Google In-App
	 */
	GOOGLE_APP_IN;

}
