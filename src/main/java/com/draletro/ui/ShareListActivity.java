/*
 * Shows a ShareListFragment inside the shared content layout under a back-enabled action bar,
 * passing the launching intent's data to the fragment as its arguments.
 */
package com.draletro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.ShareListFragment;
import com.draletro.library.R;
import com.draletro.util.FragmentUtils;

public class ShareListActivity extends ActionBarOverflowActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBarHelper().setContentView(R.layout.activity_with_content);
		setTitle(R.string.title_share_list);
		getActionBarHelper().setBackShown(true);

		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment frag = new ShareListFragment();
			frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
			ft.add(R.id.fragment_content, frag);
			ft.commit();
		}
	}

}
