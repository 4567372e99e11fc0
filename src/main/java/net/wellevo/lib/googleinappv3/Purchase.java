/*
 * Parses orderId, productId, developerPayload and purchaseToken from a Play purchase JSON into
 * fields. The raw JSON and the signature are kept alongside, together with a transaction storage
 * record id that is set later.
 */
package net.wellevo.lib.googleinappv3;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play in-app purchase: its JSON as Play signed it and the signature.
 */
public class Purchase implements Serializable {
	String mOriginalJson;
	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final String token;
	private final String signature;
	/**
	 * Stays null until setTransactionStorageRecordId is called.
	 */
	private Integer transactionStorageRecordId;

	public Purchase(String purchaseJson, String signature) throws JSONException {
		mOriginalJson = purchaseJson;
		JSONObject json = new JSONObject(purchaseJson);
		// Because optString has a null fallback, a field stays null when its key is absent; a
		// malformed JSON string makes the constructor throw JSONException.
		orderId = json.optString("orderId", null);
		sku = json.optString("productId", null);
		developerPayload = json.optString("developerPayload", null);
		token = json.optString("purchaseToken", null);
		this.signature = signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getSignature() {
		return signature;
	}

	public Integer getTransactionStorageRecordId() {
		return transactionStorageRecordId;
	}

	public void setTransactionStorageRecordId(int transactionStorageRecordId) {
		this.transactionStorageRecordId = transactionStorageRecordId;
	}
}
