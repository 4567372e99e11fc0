/*
 * Holds the values the menu inflater sets on one item and hands them back to whoever draws the
 * menu. The owning SimpleMenu supplies the context and resources for title and icon resource ids.
 * Setters return the item so calls can chain, and calls needing action views, sub menus or
 * listeners throw or answer empty.
 */
package com.draletro.ui.menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of SimpleMenu, holding what the menu inflater sets on it. Action views, sub menus and
 * click listeners are not supported.
 */
public class SimpleMenuItem implements MenuItem {

	/**
	 * Used only to reach the context and resources when a title or icon is given as a resource id.
	 */
	private SimpleMenu mMenu;

	/**
	 * Id and order are final because SimpleMenu places the item by order once at insertion and
	 * never sorts again.
	 */
	private final int mId;
	private final int mOrder;
	private CharSequence mTitle;
	private CharSequence mTitleCondensed;
	private Drawable mIconDrawable;
	private int mIconResId = 0;
	private boolean mEnabled = true;
	private boolean mVisible = true;
	private boolean mCheckable;
	private boolean mChecked;
	private char mNumericShortcut;
	private char mAlphabeticShortcut;
	private Intent mIntent;

	public SimpleMenuItem(SimpleMenu menu, int id, int order, CharSequence title) {
		mMenu = menu;
		mId = id;
		mOrder = order;
		mTitle = title;
	}

	public int getItemId() {
		return mId;
	}

	public int getOrder() {
		return mOrder;
	}

	public MenuItem setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}

	public MenuItem setTitle(int titleRes) {
		// The string is resolved at once, so a later locale change does not update a title set
		// this way.
		return setTitle(mMenu.getContext().getString(titleRes));
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public MenuItem setTitleCondensed(CharSequence title) {
		mTitleCondensed = title;
		return this;
	}

	public CharSequence getTitleCondensed() {
		// Without a condensed title the full title is returned; setting null restores that
		// fallback.
		return mTitleCondensed != null ? mTitleCondensed : mTitle;
	}

	public MenuItem setIcon(Drawable icon) {
		// The two setIcon forms clear each other, so whichever was called last decides what
		// getIcon returns.
		mIconResId = 0;
		mIconDrawable = icon;
		return this;
	}

	public MenuItem setIcon(int iconResId) {
		mIconDrawable = null;
		mIconResId = iconResId;
		return this;
	}

	/**
	 * An icon given as a resource id is loaded only when asked for.
	 */
	public Drawable getIcon() {
		if (mIconDrawable != null)
			return mIconDrawable;
		if (mIconResId != 0)
			return mMenu.getResources().getDrawable(mIconResId);
		return null;
	}

	public MenuItem setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public MenuItem setVisible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * Always 0, matching SimpleMenu, which drops the groupId it is given.
	 */
	public int getGroupId() {
		return 0;
	}

	public MenuItem setIntent(Intent intent) {
		mIntent = intent;
		return this;
	}

	public Intent getIntent() {
		return mIntent;
	}

	/**
	 * Shortcuts are only stored; SimpleMenu never matches keys against them.
	 */
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		mNumericShortcut = numericChar;
		mAlphabeticShortcut = alphaChar;
		return this;
	}

	public MenuItem setNumericShortcut(char numericChar) {
		mNumericShortcut = numericChar;
		return this;
	}

	public char getNumericShortcut() {
		return mNumericShortcut;
	}

	public MenuItem setAlphabeticShortcut(char alphaChar) {
		mAlphabeticShortcut = alphaChar;
		return this;
	}

	public char getAlphabeticShortcut() {
		return mAlphabeticShortcut;
	}

	public MenuItem setCheckable(boolean checkable) {
		mCheckable = checkable;
		return this;
	}

	public boolean isCheckable() {
		return mCheckable;
	}

	/**
	 * Not tied to mCheckable, so an item can report checked even when it is not checkable.
	 */
	public MenuItem setChecked(boolean checked) {
		mChecked = checked;
		return this;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public boolean hasSubMenu() {
		return false;
	}

	public SubMenu getSubMenu() {
		return null;
	}

	/**
	 * Throws instead of storing the listener, so code that sets one fails at once rather than
	 * silently never firing.
	 */
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenuItem");
	}

	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	/**
	 * Accepted and dropped so that inflating items that carry a showAsAction value does not throw.
	 */
	public void setShowAsAction(int actionEnum) {
	}

	public MenuItem setShowAsActionFlags(int actionEnum) {
		return this;
	}

	/**
	 * Both setActionView forms throw, so getActionView always answers null.
	 */
	public MenuItem setActionView(View view) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenuItem");
	}

	public MenuItem setActionView(int resId) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenuItem");
	}

	public View getActionView() {
		return null;
	}

	public MenuItem setActionProvider(ActionProvider actionProvider) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenuItem");
	}

	public ActionProvider getActionProvider() {
		return null;
	}

	/**
	 * No action view exists to expand or collapse, so these three always answer false.
	 */
	public boolean expandActionView() {
		return false;
	}

	public boolean collapseActionView() {
		return false;
	}

	public boolean isActionViewExpanded() {
		return false;
	}

	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		throw new UnsupportedOperationException("This operation is not supported for SimpleMenuItem");
	}
}
