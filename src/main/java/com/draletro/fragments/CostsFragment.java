/*
 * Shows cost totals in one list, grouped either by date or by category, and two buttons switch
 * between the groupings. The choice is saved in UserPreferences and restored in onActivityCreated.
 * Each grouping has its own lazily created adapter and its own loader, and the loader id decides
 * which adapter receives a cursor. While the fragment is resumed, it broadcasts "lock_costs", and
 * "unlock_costs" on pause. setEditMode adds or removes an EditCostItemFragment in
 * R.id.add_fragment and hides the action bar while editing.
 */
package com.draletro.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.draletro.adapters.CostsDataAdapter;
import com.draletro.adapters.CostsDateAdapter;
import com.draletro.db.DatabaseAccessor;
import com.draletro.library.R;
import com.draletro.settings.UserPreferences;
import com.draletro.statistics.ShopListStatistics;
import com.draletro.ui.BaseActivity;

public class CostsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView list;
	private Button btnCategories;
	private Button btnDates;
	private static final int LOADER_DATES = 0;
	private static final int LOADER_CATEGORIES = 1;
	private CostsDataAdapter mDateAdapter;
	private CostsDataAdapter mCategoryAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The open event is counted only on a fresh creation, not when the fragment is restored
		// from saved state.
		if (savedInstanceState == null)
			ShopListStatistics.getInstance().shoppingStatistics.openCosts();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the adapter for the grouping currently stored in preferences is refreshed, and a
		// null adapter is skipped.
		if (UserPreferences.isShowCostsByDate(getActivity())) {
			if (mDateAdapter != null)
				mDateAdapter.notifyDataSetChanged();
		} else if (mCategoryAdapter != null)
			mCategoryAdapter.notifyDataSetChanged();
		Intent intent = new Intent("lock_costs");
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onPause() {
		// The unlock broadcast is sent before super.onPause, while the activity is still at hand.
		Intent intent = new Intent("unlock_costs");
		getActivity().sendBroadcast(intent);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_costs, container, false);
		list = (ListView) v.findViewById(android.R.id.list);
		btnCategories = (Button) v.findViewById(R.id.btn_costs_by_category);
		btnDates = (Button) v.findViewById(R.id.btn_costs_by_date);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		boolean showdates = UserPreferences.isShowCostsByDate(getActivity());
		btnCategories.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCosts(true);
			}
		});
		btnDates.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCosts(false);
			}
		});
		// A stored date preference gives showCosts(false), which means grouping by date.
		showCosts(!showdates);
		// After recreation, an edit fragment that is already in edit state keeps the action bar
		// hidden.
		displayEditMode(isInEditState());
	}

	private boolean isInEditState() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.add_fragment);
		return fragment instanceof EditCostItemFragment
				&& ((EditCostItemFragment) fragment).isInEditState();
	}

	public void setEditMode(boolean edit) {
		if (edit) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			EditCostItemFragment frag = new EditCostItemFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			ft.add(R.id.add_fragment, frag);
			// commit schedules the add, so the edit fragment is not attached at the moment
			// displayEditMode runs below.
			ft.commit();
		} else {
			Fragment f = getFragmentManager().findFragmentById(R.id.add_fragment);
			// Removal happens only when a fragment is present and attached; otherwise only the
			// action bar is shown again.
			if (f != null && f.isAdded()) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(f);
				ft.commit();
			}
		}
		displayEditMode(edit);
	}

	private void displayEditMode(boolean edit) {
		((BaseActivity) getActivity()).getActionBarHelper().setShown(!edit);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any other loader id gets no loader.
		return id == LOADER_DATES ? DatabaseAccessor.getCostsByDateLoader(getActivity())
				: id == LOADER_CATEGORIES ? DatabaseAccessor.getCostsByCategoryLoader(getActivity())
						: null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_DATES:
			// Each loader feeds only its own adapter, so switching groupings never mixes cursors.
			mDateAdapter.swapCursor(data);
			break;
		case LOADER_CATEGORIES:
			mCategoryAdapter.swapCursor(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_DATES:
			mDateAdapter.swapCursor(null);
			break;
		case LOADER_CATEGORIES:
			mCategoryAdapter.swapCursor(null);
			break;
		default:
			break;
		}
	}

	private void showCosts(boolean groupByCategory) {
		// Every switch, including the first call from onActivityCreated, writes the preference
		// that onResume checks.
		UserPreferences.setShowCostsByDate(getActivity(), !groupByCategory);
		btnDates.setSelected(!groupByCategory);
		btnCategories.setSelected(groupByCategory);
		if (groupByCategory) {
			if (mCategoryAdapter == null)
				mCategoryAdapter = new CostsDataAdapter(getActivity());
			list.setAdapter(mCategoryAdapter);
			// Category rows take no clicks, while the date adapter also serves as the item click
			// listener.
			list.setOnItemClickListener(null);
			// initLoader reuses an already started loader, so switching back delivers the existing
			// result instead of querying again.
			getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
		} else {
			if (mDateAdapter == null)
				mDateAdapter = new CostsDateAdapter(getActivity());
			list.setAdapter(mDateAdapter);
			list.setOnItemClickListener(mDateAdapter);
			getLoaderManager().initLoader(LOADER_DATES, null, this);
		}
	}

}
