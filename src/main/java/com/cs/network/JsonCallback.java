/*
 * Turns a string response into a typed result by parsing it as a JSON object into the single
 * entity given at construction; any parse failure goes to onError.
 */
package com.cs.network;

import org.json.JSONObject;

public abstract class JsonCallback<T extends JsonEntity> extends StringCallback {

	private T mEntity;

	public JsonCallback(final T entity) {
		this.mEntity = entity;
	}

	@Override
	public void onResult(String result) {
		try {
			mEntity.parse(new JSONObject(result));
			onResult(mEntity);
		} catch (Exception e) {
			onError(e);
		}
	}

	public abstract void onResult(T result);

}
