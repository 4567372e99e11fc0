/*
 * Category management screen that adds ManageCategoriesFragment to the content container and
 * EditCategoryFragment to a second container, both with the intent's extras as arguments. Back
 * first resets the edit fragment's editing state and leaves the screen only when nothing is being
 * edited. The two getters find the fragments by container id.
 */
package com.draletro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.EditCategoryFragment;
import com.draletro.fragments.ManageCategoriesFragment;
import com.draletro.library.R;
import com.draletro.util.FragmentUtils;

public class ManageCategoriesActivity extends ActionBarOverflowActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.categories_screen_title);

        mActionBarHelper.setContentView(R.layout.activity_overlay);
        mActionBarHelper.setBackShown(true);

        // Adding only on first creation prevents duplicate fragments once the manager has restored
        // them after recreation.
        if (savedInstanceState == null) {
            initializeUIFragments(getIntent());
        }
    }

    @Override
    public void onBackPressed() {
        // Relies on the edit fragment being present. While it is editing, Back only cancels the
        // edit and the screen stays open.
        if(getEditFragment().isInEditState()) {
            getEditFragment().resetEditState();
        }
        else {
            super.onBackPressed();
        }
    }

    private void initializeUIFragments(Intent intent) {
        // Both fragments go in one transaction, so they are added together.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment frag = new ManageCategoriesFragment();
        frag.setArguments(FragmentUtils.intentToFragmentArguments(intent));
        ft.add(R.id.fragment_content, frag);
        Fragment editFragment = new EditCategoryFragment();
        editFragment.setArguments(FragmentUtils.intentToFragmentArguments(intent));
        ft.add(R.id.add_fragment, editFragment);
        ft.commit();
    }

    public ManageCategoriesFragment getManageFragment() {
        // Finds the fragment by container id; it may return null until the committed transaction
        // has executed.
        return (ManageCategoriesFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    public EditCategoryFragment getEditFragment() {
        return (EditCategoryFragment)getSupportFragmentManager().findFragmentById(R.id.add_fragment);
    }
}
