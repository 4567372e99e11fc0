/*
 * Stands in for the platform menu so the usual inflater and onCreateOptionsMenu code can fill it.
 * Items are kept in one list sorted by their order value at insertion time, and lookups by id scan
 * that list. Group, sub menu and intent calls throw at once, while shortcut and action calls
 * quietly do nothing.
 */
package com.draletro.ui.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain list of menu items that the activity fills through its usual menu callbacks; the
 * compatibility action bar (ActionBarHelperBase) draws its buttons from it. Sub menus, shortcuts
 * and intent options are not supported.
 */
public class SimpleMenu implements Menu {

	private Context mContext;
	private Resources mResources;

	/**
	 * Sorted by order at every add, so getItem(i) and size() give display order directly.
	 */
	private ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();

	public SimpleMenu(Context context) {
		mContext = context;
		mResources = context.getResources();
	}

	public Context getContext() {
		return mContext;
	}

	public Resources getResources() {
		return mResources;
	}

	/**
	 * Items added without an id get id 0 and order 0; findItem(0) then returns the first of them
	 * in list order.
	 */
	public MenuItem add(CharSequence title) {
		return addInternal(0, 0, title);
	}

	public MenuItem add(int titleRes) {
		return addInternal(0, 0, mResources.getString(titleRes));
	}

	/**
	 * groupId is dropped: every item reports group 0, and the group methods below throw.
	 */
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return addInternal(itemId, order, title);
	}

	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return addInternal(itemId, order, mResources.getString(titleRes));
	}

	/**
	 * Keeps the items sorted by order; equal orders stay in the order they were added.
	 */
	private MenuItem addInternal(int itemId, int order, CharSequence title) {
		// Walks back from the end past larger orders, e.g. orders [0,1,1,3] plus a new 1 stops
		// before the 3 and gives [0,1,1,new 1,3]; adds in rising order insert at the end without
		// moving anything.
		final SimpleMenuItem item = new SimpleMenuItem(this, itemId, order, title);
		int index = mItems.size();
		while (index > 0 && mItems.get(index - 1).getOrder() > order)
			index--;
		mItems.add(index, item);
		return item;
	}

	/**
	 * Linear scan that returns the first match, so with duplicate ids the later items are never
	 * found or removed.
	 */
	public int findItemIndex(int id) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getItemId() == id)
				return i;
		}
		return -1;
	}

	public void removeItem(int itemId) {
		int index = findItemIndex(itemId);
		// An unknown id leaves the menu unchanged instead of failing.
		if (index >= 0)
			mItems.remove(index);
	}

	public void clear() {
		mItems.clear();
	}

	public MenuItem findItem(int id) {
		int index = findItemIndex(id);
		return index < 0 ? null : mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	/**
	 * The index is into display order; an index outside 0 to size()-1 throws from the list.
	 */
	public MenuItem getItem(int index) {
		return mItems.get(index);
	}

	/**
	 * Hidden items still count in size() and getItem, so callers must check isVisible themselves.
	 */
	public boolean hasVisibleItems() {
		for (SimpleMenuItem item : mItems) {
			if (item.isVisible())
				return true;
		}
		return false;
	}

	public void close() {
	}

	public SubMenu addSubMenu(CharSequence title) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
			Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	public void removeGroup(int groupId) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	public void setGroupVisible(int group, boolean visible) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	public void setGroupEnabled(int group, boolean enabled) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
	}

	/**
	 * Shortcut characters stored on items are never acted on, so every key reaches the activity
	 * unhandled by this menu.
	 */
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Returns false without running the item, so selection must be delivered by whoever draws the
	 * items.
	 */
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	public void setQwertyMode(boolean isQwerty) {
	}
}
