/*
 * Abstract binder that supplies a row layout, the cursor-to-view column mapping and row binding,
 * with default string conversion and filtering hooks that subclasses may override.
 */
package com.draletro.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

public abstract class AdapterItemViewBinder extends BaseAdapterViewBinder {
	public AdapterItemViewBinder(Activity context) {
		super(context);
	}

	public abstract int getLayout();

	public abstract void bindView(View view, Context context, Cursor cursor);

	public String convertToString(Cursor cursor) {
		return "";
	}
	
	/**
	 * Returns null unless overridden, so no filter cursor is provided by default.
	 */
	public Cursor getFilterCursor(CharSequence constraint) {
		return null;
	}

	public abstract String[] getFrom();
	public abstract int[] getTo();
}
