/*
 * Costs screen that adds a CostsFragment to the content container and an EditCostItemFragment to a
 * second container, both receiving the intent's extras. Back first leaves edit mode in the edit
 * fragment and closes the screen only when nothing is being edited. Resume and pause open and
 * close an analytics session named COSTS_SCREEN.
 */
package com.draletro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draletro.fragments.CostsFragment;
import com.draletro.fragments.EditCostItemFragment;
import com.draletro.library.R;
import com.draletro.statistics.Capptain;
import com.draletro.util.FragmentUtils;

public class CostsActivity extends ActionBarOverflowActivity {

	public static final String SUM = "sum";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.costs_screen_title);

        mActionBarHelper.setContentView(R.layout.activity_overlay);
        mActionBarHelper.setBackShown(true);

        // Fragments are added only on first creation. After recreation the manager restores them,
        // and adding them again would put duplicates in both containers.
        if (savedInstanceState == null) {
            initializeUIFragments(getIntent());
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Capptain.startActivity(this,"COSTS_SCREEN");
    }
    @Override
    protected void onPause() {
        super.onPause();
        Capptain.endActivity(this);
    }

    /**
     * Both fragments go in one transaction, so they appear together. The getters below find them
     * by container id.
     */
    private void initializeUIFragments(Intent intent) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment frag = new CostsFragment();
        frag.setArguments(FragmentUtils.intentToFragmentArguments(intent));
        ft.add(R.id.fragment_content, frag);
        Fragment editFragment = new EditCostItemFragment();
        editFragment.setArguments(FragmentUtils.intentToFragmentArguments(intent));
        ft.add(R.id.add_fragment, editFragment);
        ft.commit();
    }

    /**
     * Looks the fragment up by container id; it may return null until the committed transaction
     * has executed.
     */
    public CostsFragment getCostsFragment() {
        return (CostsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    public EditCostItemFragment getEditFragment() {
        return (EditCostItemFragment)getSupportFragmentManager().findFragmentById(R.id.add_fragment);
    }

    @Override
    public void onBackPressed() {
        // Relies on the edit fragment being present. While it is editing, Back only resets that
        // state and the activity stays open.
        if(getEditFragment().isInEditState()) {
            getEditFragment().resetEditState();
        }
        else {
            super.onBackPressed();
        }
    }
}
