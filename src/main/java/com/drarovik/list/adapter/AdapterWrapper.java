/*
 * Sends count, items, ids, views, enabled state and view types to the adapter given at
 * construction. A subclass can override some of these calls to add rows and still reach the
 * original adapter through getWrappedAdapter.
 */
package com.drarovik.list.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Adapter that hands every call on to a wrapped adapter, so subclasses can add rows around it.
 */
public class AdapterWrapper extends BaseAdapter {
	/**
	 * Must not be null, because every delegating method dereferences it.
	 */
	private ListAdapter wrapped;

	public AdapterWrapper(ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	/**
	 * The wrapped adapter's type count is reported unchanged, so a subclass whose added rows use a
	 * type of their own must raise this count.
	 */
	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}
}
