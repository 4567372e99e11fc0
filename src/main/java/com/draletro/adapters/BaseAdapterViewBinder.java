/*
 * Holds the Activity given at construction and a removal id in which zero means none: setRemovalId
 * marks one, clearRemovalId resets it and hasRemovalId tests for non-zero.
 */
package com.draletro.adapters;

import android.app.Activity;
import android.content.Context;

public abstract class BaseAdapterViewBinder {
	private Activity context;
	private long removalId;
	
	public BaseAdapterViewBinder(Activity context){
		this.context = context;
	}
	
	protected Context getContext() {
		return context;
	}
	
	public long getRemovalId() {
		return removalId;
	}

	public void setRemovalId(long removalId) {
		this.removalId = removalId;
	}
	
	public void clearRemovalId() {
		removalId = 0;
	}
	
	public boolean hasRemovalId() {
		return removalId != 0;
	}

}
