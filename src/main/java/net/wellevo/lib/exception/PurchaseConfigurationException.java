package net.wellevo.lib.exception;

/**
 * The application is not set up for the library: a missing promotion id, manifest entry or class.
 */
public class PurchaseConfigurationException extends PurchaseException {

	public PurchaseConfigurationException(String message) {
		super(ErrorCode.UNDEFINED, message);
	}
}
