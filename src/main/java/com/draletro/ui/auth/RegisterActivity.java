/*
 * Hosts the registration fragment with a back arrow and passes the intent's extras to it as
 * arguments. Each visible period is bracketed by start and end calls to the statistics helper.
 */
package com.draletro.ui.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.RegisterFragment;
import com.draletro.library.R;
import com.draletro.statistics.Capptain;
import com.draletro.util.FragmentUtils;

public class RegisterActivity extends AuthActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBarHelper().setContentView(R.layout.activity_with_content);
		setTitle(R.string.registration);
		getActionBarHelper().setBackShown(true);

		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment frag = new RegisterFragment();
			frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
			ft.add(R.id.fragment_content, frag);
			ft.commit();
		}
	}

	/**
	 * This start call pairs with the end call in onPause, so each visit is reported under the
	 * registration screen tag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Capptain.startActivity(this, "REGISTRATION_SCREEN");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Capptain.endActivity(this);
	}
}
