/*
 * Shows one kind of category in a list fed by a cursor loader. onCreate reads which kind from the
 * arguments, and onActivityCreated builds the adapter and starts loader 0. Each finished load
 * swaps its cursor into the adapter, which also handles item clicks.
 */
package com.draletro.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draletro.adapters.CategoryListAdapter;
import com.draletro.db.DatabaseAccessor;
import com.draletro.library.R;
import com.draletro.settings.UserPreferences;

/**
 * Lists the product categories, or the cost categories when the argument
 * manage_product_categories is false, in the user's language. User-made categories come first.
 */
public class ManageCategoriesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private boolean isProductCategories;
	private CategoryListAdapter adapter;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key reads as false and so selects the cost categories; the argument bundle
		// itself must be set, since a null bundle throws here.
		isProductCategories = getArguments().getBoolean("manage_product_categories");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_manage_categories, container, false);
		list = (ListView) v.findViewById(android.R.id.list);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new CategoryListAdapter(getActivity(), isProductCategories);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		// initLoader reuses a live loader with id 0 after a configuration change instead of
		// querying again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The language is read only when the loader is created, so a later change does not reach a
		// loader already running.
		String lang = UserPreferences.getLanguage(getActivity());
		return isProductCategories ? DatabaseAccessor.getCategoryListLoader(getActivity(), lang)
				: DatabaseAccessor.getSpentCategoryLoader(getActivity(), lang, true);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor here keeps the adapter from reading one the loader is about to
		// close.
		adapter.swapCursor(null);
	}
}
