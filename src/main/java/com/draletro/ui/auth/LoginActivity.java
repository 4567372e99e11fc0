/*
 * Hosts the login fragment in the shared content layout with a back arrow and passes the launching
 * intent's extras to it as arguments. It also reports the screen to the statistics helper between
 * resume and pause.
 */
package com.draletro.ui.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.LoginFragment;
import com.draletro.library.R;
import com.draletro.statistics.Capptain;
import com.draletro.util.FragmentUtils;

public class LoginActivity extends AuthActivity {

	/**
	 * Extra key for a list id. This class only carries it to the fragment, inside the arguments
	 * copied from the intent.
	 */
	public static final String	Param_ShareAfterLoginListId	= "Param_ShareAfterLoginListId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBarHelper().setContentView(R.layout.activity_with_content);
		setTitle(R.string.authorization);
		getActionBarHelper().setBackShown(true);

		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the earlier one, and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment frag = new LoginFragment();
			frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
			ft.add(R.id.fragment_content, frag);
			ft.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Capptain.startActivity(this, "LOGIN_SCREEN");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Capptain.endActivity(this);
	}
}
