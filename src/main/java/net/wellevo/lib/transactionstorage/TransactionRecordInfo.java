/*
 * Pairs a transaction_list row id with the transaction id and meta info of that row; only classes
 * in this package can create one.
 */
package net.wellevo.lib.transactionstorage;

import net.wellevo.lib.TransactionInfo;

/**
 * One row of transaction_list.
 */
public class TransactionRecordInfo {
	private final Integer id;
	private final TransactionInfo transactionInfo;

	TransactionRecordInfo(Integer id, TransactionInfo transactionInfo) {
		this.id = id;
		this.transactionInfo = transactionInfo;
	}

	public Integer getId() {
		return id;
	}

	public TransactionInfo getTransactionInfo() {
		return transactionInfo;
	}
}
