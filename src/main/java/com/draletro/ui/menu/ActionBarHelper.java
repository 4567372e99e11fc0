/*
 * Chooses an action-bar implementation by platform version and gives activities one set of calls
 * for content, title, menu and visibility. The defaults here do nothing or pass the call straight
 * through, so a subclass overrides only what its platform needs. Every subclass must implement
 * setBackShown.
 */
package com.draletro.ui.menu;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class ActionBarHelper {

	protected Activity mActivity;

	/**
	 * Versions are checked newest first: 14 and up get the ICS helper, 11 to 13 the Honeycomb one,
	 * and anything older the base helper, which draws its own bar.
	 */
	public static ActionBarHelper createInstance(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return new ActionBarHelperICS(activity);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return new ActionBarHelperHoneycomb(activity);
		else
			return new ActionBarHelperBase(activity);
	}

	protected ActionBarHelper(Activity activity) {
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onPostCreate(Bundle savedInstance) {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		System.out.println("onCreateOptionsMenu helper");
		return true;
	}

	public void onTitleChanged(CharSequence title, int color) {
	}

	public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
		return superMenuInflater;
	}

	public void setContentView(int layoutResId) {
		mActivity.setContentView(layoutResId);
	}

	public void invalidateOptionsMenu() {
	}

	public void setCustomView(View view, boolean fillWidth) {
	}

	public void setCustomView(View view) {
		setCustomView(view, false);
	}

	public void setShown(boolean show) {
	}

	public abstract void setBackShown(boolean show);
}
