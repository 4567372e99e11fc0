/*
 * Inflates an action bar panel for renaming a shopping list. The list id and name arrive as
 * arguments built by newInstance and are read in onCreate. setList can later point the panel at
 * another list. The apply button trims the edited title, renames the list in the database and
 * closes the panel; the hide button only closes it. Closing asks the ShoppingListFragment in
 * fragment_content to hide its top menu and shows the slider action bar again. Whenever the target
 * list changes, a loader for that list's items is restarted.
 */
package com.draletro.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draletro.db.DatabaseAccessor;
import com.draletro.library.R;
import com.draletro.ui.ShoppingListActivity;

public class ListMenuFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private long listId;
	private String listName;
	private View menuPanel;
	private EditText editTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		listId = getArguments().getLong("list_id");
		listName = getArguments().getString("list_name");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.actionbar_custom_list_menu, container, false);
		
		menuPanel = view.findViewById(R.id.actionbar_custom_menu);
		
		editTitle = (EditText)menuPanel.findViewById(R.id.actionbar_edit_title);

		
		return view;
	}

	public static ListMenuFragment newInstance(long listId, String listName) {
		ListMenuFragment fragment = new ListMenuFragment();
		Bundle args = new Bundle();
		args.putLong("list_id", listId);
		args.putString("list_name", listName);
		fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * Needs onCreateView to have run, since editTitle is used. The arguments are rewritten so a
	 * recreated fragment reads the new list, while the title and loader are refreshed only when
	 * the id actually changes.
	 */
	public void setList(long listId, String listName) {
		getArguments().putLong("list_id", listId);
		getArguments().putString("list_name", listName);
		
		if (this.listId != listId) {
			editTitle.setText(listName);
			loadListItems(listId);
		}
		this.listId = listId;
		this.listName = listName;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		menuPanel.findViewById(R.id.actionbar_hide_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSelf();
			}
		});
		menuPanel.findViewById(R.id.actionbar_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameList(editTitle.getText().toString().trim());
				closeSelf();
			}
		});
		
		// The title is filled and the items loaded only on a first creation, not after a state
		// restore.
		if (savedInstanceState == null) {
			editTitle.setText(listName);
			loadListItems(listId);
		}
		
		((ShoppingListActivity)getActivity()).hideSliderActionBar();
	}
	
	private void renameList(String newListName) {
		// Names that are empty after the trim at the apply button, and list id 0, leave the
		// database untouched.
		if (!TextUtils.isEmpty(newListName) && this.listId != 0) {
			DatabaseAccessor.renameList(getActivity(), this.listId, newListName);
		}
	}
	
	private void closeSelf() {
		closeSelf(0);
	}
	
	@Override
	public void onDestroy() {
		((ShoppingListActivity)getActivity()).showSliderActionBar();
		
		super.onDestroy();
	}
	
	/**
	 * A non-zero startListId restarts ShoppingListActivity on that list as a template with
	 * CLEAR_TOP, returning before the action bar is restored. The no-argument closeSelf passes 0,
	 * so it only hides the top menu. Without a ShoppingListFragment the slider action bar is still
	 * shown.
	 */
	private void closeSelf(long startListId) {
		ShoppingListFragment shoppingFragment = (ShoppingListFragment)getFragmentManager().findFragmentById(R.id.fragment_content);
		
		if (shoppingFragment != null) {
			if (startListId != 0) {
				Intent i = new Intent(getActivity(), ShoppingListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("list_id", startListId);
				i.putExtra("is_template", true);
				
				startActivity(i);
				
				return;
			} else {
				shoppingFragment.hideTopMenu();
			}
		}
		
		((ShoppingListActivity)getActivity()).showSliderActionBar();
	}
	
	private void loadListItems(long listId) {
		Bundle args = new Bundle();
		args.putLong("list_id", listId);

		// Restarting loader 0 discards any earlier load, so only the latest list id is loaded.
		getLoaderManager().restartLoader(0, args, this);			
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The list id comes from the bundle built by loadListItems.
		return DatabaseAccessor.getListItemsLoader(getActivity(), args.getLong("list_id"));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
}
