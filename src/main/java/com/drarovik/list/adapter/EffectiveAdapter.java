/*
 * Backs an Android list with a list of data items and delegates view creation and binding to a
 * ListItemCreator. Clicks are routed to the item wrapper stored as each row view's tag. The
 * adapter also filters by word prefix. The first filter run snapshots the current rows into
 * mOriginal; from then on, update writes into that snapshot while mData holds the filtered rows.
 * update posts its changes to the Handler made in the constructor. Filtering runs on the Filter's
 * worker thread and copies mOriginal under mLock.
 */
package com.drarovik.list.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.drarovik.list.items.BaseListItem;
import com.drarovik.list.items.ListItemCreator;

import java.util.ArrayList;
import java.util.List;

public class EffectiveAdapter<D> extends BaseAdapter implements ContinuosAdapter, AdapterView.OnItemClickListener, Filterable {

	/**
	 * Rows currently shown. After filtering, this is the list published by ArrayFilter rather than
	 * the master list.
	 */
	List<D> mData;
	/**
	 * Null until the first filter run; after that it is the unfiltered master list that update
	 * modifies.
	 */
	List<D> mOriginal;
	private ListItemCreator<D> itemCreator;
	/**
	 * Built with the no-argument constructor, so the adapter must be created on a thread with a
	 * Looper, normally the UI thread, and update posts to that thread.
	 */
	private Handler handler;
	private Filter mFilter;
	/** Guards mOriginal, and mData until a filter has run, against the filter's worker thread. */
	private final Object mLock = new Object();

	public EffectiveAdapter(Context context, ListItemCreator<D> itemCreator) {
		this.itemCreator = itemCreator;
		this.mData = new ArrayList<D>();
		this.handler = new Handler();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever rows are added, removed or
		// filtered.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// getType must return a value from 0 up to, but not including, getTypeCount(), or the
		// list's view recycling breaks.
		return itemCreator.getType(mData.get(position));
	}

	@Override
	public int getViewTypeCount() {
		return itemCreator.getTypeCount();
	}

	/**
	 * Reuses the BaseListItem kept in a recycled view's tag; if there is none, it creates one and
	 * tags its view so later recycling finds it. Either way the item is rebound to this row's data
	 * and position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseListItem<D> item = null;
		final D data = mData.get(position);
		if (convertView == null) {
			item = itemCreator.create(data);
			item.getView().setTag(item);
		} else {
			final Object tag = convertView.getTag();
			if (tag instanceof BaseListItem) {
				item = (BaseListItem) tag;
			}
			if (item == null) {
				item = itemCreator.create(data);
				item.getView().setTag(item);
			}
		}
		item.update(handler, data, position);
		return item.getView();
	}
	
	@SuppressWarnings("unchecked")
	public boolean performLongClick(View view) {
		final Object tag = view.getTag();
		if (tag instanceof BaseListItem) {
			BaseListItem<D> item = (BaseListItem<D>) tag;
			return item.onLongClick();
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public void performClick(View view) {
		final Object tag = view.getTag();
		if (tag instanceof BaseListItem) {
			BaseListItem<D> item = (BaseListItem<D>) tag;
			item.onSelect();
		}
	}

	@Override
	public void update(final List data, boolean isAppend) {
		final boolean append = isAppend;
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					// Once a filter has run, updates go to the master list, and the shown rows
					// only change on the next filter run.
					final List<D> list = mOriginal != null ? mOriginal : mData;
					if (!append) {
						list.clear();
					}
					list.addAll(data);
				}
				notifyDataSetChanged();
			}
		});
	}

	public int getPosition(D obj) {
		// Matches by equals within the shown, possibly filtered, rows and returns -1 if the object
		// is absent.
		return mData.indexOf(obj);
	}

	public List<D> getData() {
		// Returns the live list, not a copy.
		return mData;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the clicked view's tag, not the position, to find the item.
		performClick(view);
	}
	
	@Override
	public Filter getFilter() {
		// Created lazily, and the same instance is reused afterwards.
		if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
	}
	
	private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            
            ArrayList<D> original;
            synchronized (mLock) {
                if (mOriginal == null) {
                    // Snapshot taken on the first filter run; later runs always filter this list.
                    mOriginal = new ArrayList<D>(mData);
                }
                // Filters a private copy so the lock is released before the loop and update can
                // run in the meantime.
                original = new ArrayList<D>(mOriginal);
            }

            // An empty or null prefix restores the whole master list.
            if (prefix == null || prefix.length() == 0) {
                results.values = original;
                results.count = original.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();
                final int count = original.size();

                ArrayList<D> newValues = new ArrayList<D>(count);

                for (int i = 0; i < count; i++) {
                    final D value = original.get(i);
                    // Matching uses each item's lowercase toString. For example, "Green apples"
                    // matches the prefix "app" through its second word, but not the prefix "ples".
                    final String valueText = value.toString().toLowerCase();

                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Splits on single spaces only, so other separators do not start a new
                        // word.
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and swaps in the filtered copy. With zero matches the list is
            // invalidated rather than just notified.
            mData = (List<D>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
