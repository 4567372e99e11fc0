/*
 * Base for the sign-in screens. Between a subclass's startProgress and endProgress calls, both the
 * back key and the action-bar home item are swallowed, so a running operation cannot be left
 * midway.
 */
package com.draletro.ui.auth;

import android.view.MenuItem;

import com.draletro.ui.ActionBarOverflowActivity;

public class AuthActivity extends ActionBarOverflowActivity {

	protected boolean	progress	= false;

	public boolean inProgress() {
		return progress;
	}

	public void startProgress() {
		progress = true;
	}

	public void endProgress() {
		progress = false;
	}

	public void onBackPressed() {
		if (progress)
			return;

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (progress)
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
