/*
 * Hosts FeatureStoreFragment under an action bar with a back button, passing the intent's extras
 * as fragment arguments. It reports an analytics session named FEATURE_STORE_SCREEN between resume
 * and pause. SellingDialog opens this screen with an extra naming the feature to expand.
 */
package com.draletro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.FeatureStoreFragment;
import com.draletro.library.R;
import com.draletro.statistics.Capptain;
import com.draletro.util.FragmentUtils;

public class FeatureStoreActivity extends ActionBarOverflowActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBarHelper().setContentView(R.layout.activity_with_content);
		setTitle(R.string.menu_feature_store);
        getActionBarHelper().setBackShown(true);

		// Added only on a fresh start so that a restored fragment is not duplicated.
		if (savedInstanceState == null) {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			final Fragment frag = new FeatureStoreFragment();
			frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
			ft.add(R.id.fragment_content, frag);
			ft.commit();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Capptain.startActivity(this,"FEATURE_STORE_SCREEN");
	}
	@Override
	protected void onPause() {
		super.onPause();
		Capptain.endActivity(this);
	}
}
