/*
 * Shows the profile fragment under the profile title with a back arrow and hands it the intent's
 * extras as arguments. Back navigation is blocked while a progress operation runs, through the
 * inherited AuthActivity behaviour.
 */
package com.draletro.ui.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.ProfileFragment;
import com.draletro.library.R;
import com.draletro.util.FragmentUtils;

public class ProfileActivity extends AuthActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBarHelper().setContentView(R.layout.activity_with_content);
		setTitle(R.string.profile);
		getActionBarHelper().setBackShown(true);

		// This is skipped on recreation, when the restored fragment is already attached to the
		// content container.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment frag = new ProfileFragment();
			frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
			ft.add(R.id.fragment_content, frag);
			ft.commit();
		}
	}
}
