/*
 * Full-screen host for the intro fragment, with the action bar hidden. The fragment receives the
 * intent's extras as its arguments, which is how the remaining trial days reach it.
 */
package com.draletro.ui.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.library.R;
import com.draletro.ui.ActionBarOverflowActivity;
import com.draletro.ui.AppStartHelper;
import com.draletro.util.FragmentUtils;

public class IntroActivity extends ActionBarOverflowActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBarHelper().setContentView(R.layout.activity_with_content);
		getActionBarHelper().setShown(false);

		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment frag = new IntroFragment();
			frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
			ft.add(R.id.fragment_content, frag);
			ft.commit();
		}
	}

	/**
	 * This runs when the user sends the screen to the background themselves, for example with the
	 * home key. It then hands this activity to the start helper.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		AppStartHelper.onActivityStart(this);
	}

}
