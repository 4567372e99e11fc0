/*
 * Wraps another ListAdapter. While more data is expected, it adds one extra row after the rows of
 * super that shows a loading view and starts cacheInBackground the first time that row is drawn.
 * Subclasses supply the loading and error views and do the loading. They then call onDataRetrieved
 * or onError, which post list refreshes to the given handler.
 */
package com.drarovik.list.adapter;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends AdapterWrapper {
	private View pendingView = null;
	/**
	 * Atomic so that loaders on other threads can flip it safely.
	 */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(false);
	private Handler handler;

	public EndlessAdapter(ListAdapter wrapped, Handler handler) {
		super(wrapped);
		this.handler = handler;
	}

	@Override
	public boolean isEnabled(int position) {
		// The extra loading row cannot be clicked.
		if (position == super.getCount() && keepOnAppending.get()) {
			return false;
		}
		return super.isEnabled(position);
	}

	@Override
	public int getCount() {
		if (keepOnAppending.get()) {
			return super.getCount() + 1;
		}
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A non-null pendingView means a load is already running, so repeated draws of the last
		// row start only one load.
		if (position == super.getCount() && keepOnAppending.get()) {
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				cacheInBackground();
			}
			view = pendingView;
		} else {
			view = super.getView(position, convertView, parent);
		}
		return view;
	}

	public void setHasNext(boolean hasNext) {
		keepOnAppending.set(hasNext);
	}

	protected void onStartLoading(ViewGroup parent) {
		this.pendingView = getPendingView(parent);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
		cacheInBackground();
	}

	public void onError() {
		this.pendingView = getErrorRetryView();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Clearing pendingView on the handler thread lets the next draw of the extra row start a new
	 * load.
	 */
	public void onDataRetrieved(final boolean hasNext) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				pendingView = null;
				setHasNext(hasNext);
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the extra row out of view recycling.
		return (position == getWrappedAdapter().getCount() ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position));
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return (super.getWrappedAdapter());
	}

	@Override
	public int getViewTypeCount() {
		// One more type is reserved for the extra row.
		return (super.getViewTypeCount() + 1);
	}

	protected abstract boolean cacheInBackground();

	protected abstract View getPendingView(ViewGroup parent);

	protected abstract View getErrorRetryView();

}
