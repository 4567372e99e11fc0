/*
 * A purchase failure whose error code is kept only at the start of the message, for example
 * "UNDEFINED: text".
 */
package net.wellevo.lib.exception;

public class PurchaseException extends Exception {

	public enum ErrorCode {
		NO_INTERNET_CONNECTION,
		GOOGLE_IS_NOT_AVAILABLE,
		MARKET_LICENSE_IS_NOT_ACCEPTED,
		UNDEFINED
	}

	public PurchaseException(ErrorCode errorCode, String message) {
		super(errorCode + ": " + message);
	}
}
