package com.draletro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

import com.draletro.ui.menu.ActionBarHelper;

/**
 * Base of every screen: owns the action bar helper for this API level and forwards the lifecycle,
 * options menu, title and menu inflater calls to it.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Made with the activity, so subclasses can use it right after super.onCreate.
	 */
	protected final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	public ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBarHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = mActionBarHelper.onCreateOptionsMenu(menu);
		result |= super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}
}
