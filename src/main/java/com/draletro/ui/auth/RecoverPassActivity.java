/*
 * Shows the password-recovery fragment under the authorization title and copies the launching
 * intent's extras into its arguments.
 */
package com.draletro.ui.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.RecoverPassFragment;
import com.draletro.library.R;
import com.draletro.util.FragmentUtils;

public class RecoverPassActivity extends AuthActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBarHelper().setContentView(R.layout.activity_with_content);
		setTitle(R.string.authorization);
		getActionBarHelper().setBackShown(true);

		// The fragment is added only when there is no saved state. After a rotation or a process
		// restore the fragment manager brings back the earlier one, and a second add would
		// duplicate it.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment frag = new RecoverPassFragment();
			frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
			ft.add(R.id.fragment_content, frag);
			ft.commit();
		}
	}
}
