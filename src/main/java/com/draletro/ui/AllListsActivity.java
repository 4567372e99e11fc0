/*
 * Hosts AllListsFragment in the content container with the action bar hidden, passing the
 * launching intent's extras to the fragment as arguments.
 */
package com.draletro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.AllListsFragment;
import com.draletro.library.R;
import com.draletro.util.FragmentUtils;

public class AllListsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBarHelper().setContentView(R.layout.activity_with_content);
        getActionBarHelper().setShown(false);

        // After recreation the fragment manager restores the existing fragment, so the fragment is
        // added only on a fresh start; adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final Fragment frag = new AllListsFragment();
            frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
            ft.add(R.id.fragment_content, frag);
            ft.commit();
        }
    }
}
