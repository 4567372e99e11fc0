package com.draletro.ui;

import android.content.Intent;
import android.view.MenuItem;

/**
 * Screen with an action bar: tells the subclasses when the app comes to the front, opens the
 * settings and leaves the screen on the home (up) item.
 */
public class ActionBarOverflowActivity extends BaseActivity {

	@Override
	protected void onStart() {
		super.onStart();
		if (AppStartHelper.onActivityStartAndCheckAppStart(this))
			onApplicationEnterForeground();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppStartHelper.onActivityStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppStartHelper.onUserLeaveHint(this);
	}

	/**
	 * Called from onStart when AppStartHelper counts it as a fresh start of the app.
	 */
	protected void onApplicationEnterForeground() {
	}

	public void showSettings() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
