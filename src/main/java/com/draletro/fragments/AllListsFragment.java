/*
 * Shows all lists and templates in a grid fed by a cursor loader, and lets a long press drag an
 * item inside a DragLayer. onLoadFinished copies every loaded row into a MatrixCursor, places one
 * placeholder row in front and swaps it into the adapter. refresh restarts the same loader to
 * query again. The fragment is retained across configuration changes, while its views and drag
 * wiring are rebuilt each time the view and activity are created.
 */
package com.draletro.fragments;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.draletro.adapters.AllListsAdapter;
import com.draletro.db.DatabaseAccessor;
import com.draletro.db.S;
import com.draletro.db.Utils;
import com.draletro.draglists.DragController;
import com.draletro.draglists.DragLayer;
import com.draletro.draglists.DragSource;
import com.draletro.library.R;

public class AllListsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnLongClickListener, View.OnClickListener {

	private GridView gridView;
	private AllListsAdapter adapter;

	private DragLayer mDragLayer;
	private DragController mDragController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance survives activity recreation, but onCreateView and onActivityCreated
		// still run again for the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_all_lists, container, false);
		gridView = (GridView) v.findViewById(R.id.grid_view);

		mDragLayer = (DragLayer) v.findViewById(R.id.drag_layer);

		return v;
	}

	public void refresh() {
		// restartLoader drops the previous results and queries again, and the new cursor arrives
		// through onLoadFinished.
		getLoaderManager().restartLoader(LOADER_LISTS, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter must exist before initLoader, because a cached result can be delivered to
		// onLoadFinished, which swaps into this adapter.
		adapter = new AllListsAdapter(getActivity());
		adapter.setOnLongClickListener(this);
		gridView.setAdapter(adapter);
		getLoaderManager().initLoader(LOADER_LISTS, null, this);

		// The controller and layer reference each other: the layer issues drags through the
		// controller, and the controller reports drag events back to the layer as its listener.
		mDragController = new DragController(getActivity());
		mDragLayer.setDragController(mDragController);
		mDragLayer.setGridView(gridView);
		mDragController.setDragListener(mDragLayer);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so no click is delivered after the drag starts.
		return startDrag(v);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return DatabaseAccessor.getListsAndTemplatesLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data != null) {
			// The matrix takes its columns from S.List.COLUMNS_ALL_LISTS, and the loop below fills
			// indexes 0 to 6 in that order, so the column list must keep that order.
			MatrixCursor c = new MatrixCursor(S.List.COLUMNS_ALL_LISTS);
			// Leading placeholder row
			c.addRow(new Object[] { 0L, null, null, 0, null, null, null });
			if (data.moveToFirst()) {
				do {
					Object[] objs = new Object[S.List.COLUMNS_ALL_LISTS.length];
					objs[0] = Utils.DatabaseUtils.getLong(data, "_id");
					objs[1] = Utils.DatabaseUtils.getString(data, "name");
					objs[2] = Utils.DatabaseUtils.getInt(data, "color");
					objs[3] = Utils.DatabaseUtils.getInt(data, "is_template");
					objs[4] = Utils.DatabaseUtils.getString(data, "shared");
					objs[5] = Utils.DatabaseUtils.getString(data, "sender");
					objs[6] = Utils.DatabaseUtils.getString(data, "lang");
					c.addRow(objs);
				} while (data.moveToNext());
			}
			// A result with no rows still yields a cursor holding just the placeholder.
			adapter.swapCursor(c);
		} else
			adapter.swapCursor(null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter lets go of the cursor before the loader releases it.
		adapter.swapCursor(null);
	}

	private static final int LOADER_LISTS = 0;

	public boolean startDrag(View v) {
		// Start the drag
		DragSource dragSource = (DragSource) v;
		// The long-pressed grid item view must implement DragSource; it is both the source and the
		// dragged info, with move semantics.
		mDragController.startDrag(v, dragSource, dragSource, DragController.DRAG_ACTION_MOVE);

		return true;
	}

}
