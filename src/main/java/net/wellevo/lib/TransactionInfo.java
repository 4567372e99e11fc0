package net.wellevo.lib;

/**
 * One stored transaction as the application sees it; the meta info is the developer payload of the purchase.
 */
public class TransactionInfo {
	private final String transactionId;
	private final String metaInfo;

	public TransactionInfo(String transactionId, String metaInfo) {
		this.transactionId = transactionId;
		this.metaInfo = metaInfo;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getMetaInfo() {
		return metaInfo;
	}
}
