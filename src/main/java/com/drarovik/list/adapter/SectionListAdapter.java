/*
 * Flattens groups of children into one list in which each group contributes an optional header row
 * followed by its children; subclasses supply the groups through the abstract accessors. getItem,
 * getView and getItemViewType map a flat position to a group and child with the same walk, so the
 * three must stay in step. Headers and children are built by a SectionListItemCreator and cached
 * as the row view's tag. Header rows are disabled, and only child rows forward clicks to their
 * item.
 */
package com.drarovik.list.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.drarovik.list.items.BaseListItem;
import com.drarovik.list.items.SectionListItemCreator;

import java.util.List;

public abstract class SectionListAdapter<D> extends BaseAdapter implements AdapterView.OnItemClickListener{
	
	/**
	 * View types must lie between 0 and VIEW_TYPES_COUNT minus one, as Android requires.
	 */
	public static final int ITEM_VIEW_TYPE = 0;
	public static final int SECTION_VIEW_TYPE = 1;
	public static final int VIEW_TYPES_COUNT = 2;

	private final SectionListItemCreator itemCreator;
	protected Handler mHandler;

	public SectionListAdapter(Context context, SectionListItemCreator itemCreator) {
		this.itemCreator = itemCreator;
		mHandler = new Handler();
	}
	
	public abstract void update(List<D> data);

	public abstract void clearData();

	public abstract int getGroupCount();

	public abstract int getChildrenCount(int groupPosition);

	public abstract Object getGroup(int groupPosition);

	public abstract Object getChild(int groupPosition, int childPosition);

	public abstract boolean isGroupHeaderPresent(int groupPosition);

	/**
	 * Example: one group with a header and 2 children, then one group without a header and 3
	 * children, gives 3 + 3 = 6 rows.
	 */
	@Override
	public int getCount() {
		int count = 0;
		int groupCount = getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			count += getChildrenCount(i);
			if (isGroupHeaderPresent(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Protected hooks, so subclasses can change what data a row is bound to.
	 */
	protected void updateGroup(BaseListItem item, int pos, int groupPosition){
		item.update(mHandler, getGroup(groupPosition), pos);
	}

	protected void updateChild(BaseListItem item, int pos, int groupPosition, int childPosition){
		item.update(mHandler, getChild(groupPosition, childPosition), pos);
	}

	/**
	 * Walks the groups, subtracting each header and each group's children from position. With the
	 * groups from the getCount example, position 4 becomes 3 after the first header, then 1 after
	 * its 2 children, and lands on child 1 of the second group. Returns null past the last row.
	 */
	@Override
	public Object getItem(int position) {
		int count = getGroupCount();
		for (int i = 0; i < count; i++) {
			int sectionSize = getChildrenCount(i);
			boolean hasHeader = isGroupHeaderPresent(i);
			// An empty group without a header has no rows and is skipped here.
			if (position == 0 && (hasHeader || sectionSize > 0)) {
				return hasHeader ? getGroup(i) : getChild(i, 0);
			}
			if (hasHeader) {
				position--;
			}
			if (position < sectionSize) {
				return getChild(i, position);
			}
			position = position - sectionSize;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The walk decrements position, so the original flat index is kept to pass to the item.
		int itemPos = position;
		int count = getGroupCount();
		for (int i = 0; i < count; i++) {
			int sectionSize = getChildrenCount(i);
			boolean hasHeader = isGroupHeaderPresent(i);
			if (position == 0 && (hasHeader || sectionSize > 0)) {
				return hasHeader ? getGroupView(itemPos, i, convertView, parent) : getChildView(itemPos, i, 0, convertView, parent);
			}
			if (hasHeader) {
				position--;
			}
			if (position < sectionSize) {
				return getChildView(itemPos, i, position, convertView, parent);
			}
			position = position - sectionSize;
		}
		return null;
	}
		
	public View getGroupView(int pos, int groupPosition, View convertView, ViewGroup parent){
		BaseListItem item = null;
		Object group = getGroup(groupPosition);
		if (convertView == null) {
			item = (BaseListItem) itemCreator.createHeader(group);
			item.getView().setTag(item);
		} else {
			final Object tag = convertView.getTag();
			if (tag instanceof BaseListItem) {
				item = (BaseListItem) tag;
			}
			// Both header and child rows share one view type each, so a recycled item is reused
			// only when its class matches what the creator would build; classes are compared by
			// name.
			if (item == null || !itemCreator.getHeaderClass(group).getName().equals(item.getClass().getName())) {
				item = (BaseListItem) itemCreator.createHeader(group);
				item.getView().setTag(item);
			}
		}
		updateGroup(item, pos, groupPosition);
		return item.getView();
	}
	
	public View getChildView(int pos, int groupPosition, int childPosition, View convertView, ViewGroup parent){
		BaseListItem item = null;
		Object child = getChild(groupPosition, childPosition);
		Object group = getGroup(groupPosition);
		if (convertView == null) {
			item = (BaseListItem) itemCreator.createItem(group, child);
			item.getView().setTag(item);
		} else {
			final Object tag = convertView.getTag();
			if (tag instanceof BaseListItem) {
				item = (BaseListItem) tag;
			}
			if (item == null || !itemCreator.getItemClass(group, child).getName().equals(item.getClass().getName())) {
				item = (BaseListItem) itemCreator.createItem(group, child);
				item.getView().setTag(item);
			}
		}
		updateChild(item, pos, groupPosition, childPosition);
		return item.getView();
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		int count = getGroupCount();
		for (int i = 0; i < count; i++) {
			int sectionSize = getChildrenCount(i);
			boolean hasHeader = isGroupHeaderPresent(i);
			if (position == 0 && (hasHeader || sectionSize > 0)) {
				return hasHeader ? SECTION_VIEW_TYPE : ITEM_VIEW_TYPE;
			}
			if (hasHeader) {
				position--;
			}
			if (position < sectionSize) {
				return ITEM_VIEW_TYPE;
			}
			position = position - sectionSize;
		}
		// Positions past the last row give -1.
		return -1;
	}

    @Override
    public boolean isEnabled(int position) {
        // Only header rows are disabled; -1 for an out-of-range position counts as enabled.
        return getItemViewType(position) != SECTION_VIEW_TYPE;
    }

    @SuppressWarnings("unchecked")
	protected void performClick(View view) {
		final Object tag = view.getTag();
		if (tag instanceof BaseListItem) {
			BaseListItem<D> item = (BaseListItem<D>) tag;
			item.onSelect();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on header rows are ignored.
		if (getItemViewType(position) == ITEM_VIEW_TYPE) {
			performClick(view);
		}
	}
}
