/*
 * Binds each row of a lists cursor to an AllListsItem tile and wires its taps. A tap on the
 * new-list tile creates a list after a feature check, and other taps open a list or template,
 * either inside a ShoppingListActivity host or by starting that activity. The delete button
 * removes the list after confirmation, and asks for the feature check unless only one list
 * remains. Non-template tiles get the long-click listener set through setOnLongClickListener,
 * which is read at bind time and so reaches only rows bound after it is set.
 */
package com.draletro.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.draletro.db.DatabaseAccessor;
import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.list.AllListsItem;
import com.draletro.list.ShopListItem;
import com.draletro.settings.Features;
import com.draletro.settings.UserPreferences;
import com.draletro.ui.ShoppingListActivity;

public class AllListsAdapter extends CursorAdapter {
	private View.OnLongClickListener mOnLongClickListener;

	public AllListsAdapter(Context context) {
		// Starts with no cursor, so rows appear only once a cursor is supplied, for example
		// through changeCursor or swapCursor.
		super(context, null, 0);
	}

	/**
	 * Listens to long clicks on list tiles (the tiles' drag).
	 */
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mOnLongClickListener = listener;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The cast holds because newView only ever returns AllListsItem views.
		AllListsItem item = (AllListsItem) view;
		item.bind(cursor);

		// These values are copied into finals because the listeners run later, when the cursor may
		// sit on another row; an is_template of 1 marks a template, and any other value counts as
		// a list.
		final Context ctx = context;
		final long listId = Utils.DatabaseUtils.getLong(cursor, "_id");
		final boolean template = Utils.DatabaseUtils.getInt(cursor, "is_template") == 1;
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClicked(ctx, listId, template);
			}
		});

		// The new-list tile gets no delete wiring and no drag, and null clears any long-click
		// listener left on a recycled view.
		if (listId == AllListsItem.NEW_LIST_ID) {
			view.setOnLongClickListener(null);
		} else {
			view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDelete(ctx, listId, template);
				}
			});
			
			// Templates consume long clicks with no action, so they cannot be dragged the way
			// lists can.
			if (template) {
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
			} else {
				view.setOnLongClickListener(mOnLongClickListener);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new AllListsItem(context);
	}

	private void onDelete(final Context context, final long listId, final boolean template) {
		// With only one list left, deletion skips the feature check. After removal, the first
		// non-deleted non-template list is looked up, and a default list is created if there is
		// none, so a list still exists.
		if (DatabaseAccessor.getListsCount(context) == 1) {
			new AlertDialog.Builder(context).setTitle(template ? R.string.delete_template : R.string.delete_list)
					.setMessage(template ? R.string.delete_template_confirmation : R.string.delete_list_confirmation)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DatabaseAccessor.setRemovedList(context, listId);
							Long newListId = DatabaseAccessor.getFirstNotDeletedNotTemplateListId(context);
							if (newListId == null) {
								newListId = DatabaseAccessor.Logic.createDefaultList(context).getId();
							}
						}
					}).setNegativeButton(android.R.string.no, null).show();
		} else {
			// With more than one list, the confirmation dialog appears only after the feature
			// check succeeds.
			Features.checkFeature(mContext, "FeatureId_MultipleListsAndTemplates", new Features.CheckCallback() {
				@Override
				public void onSuccess() {
					new AlertDialog.Builder(context).setTitle(template ? R.string.delete_template : R.string.delete_list)
							.setMessage(template ? R.string.delete_template_confirmation : R.string.delete_list_confirmation)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DatabaseAccessor.setRemovedList(context, listId);
								}
							}).setNegativeButton(android.R.string.no, null)
							.show();
				}
			});
		}
	}

	private void onItemClicked(final Context context, long listId, boolean isTemplate) {
		// Creating a list also goes through the feature check, and a null result from
		// createDefaultList means nothing is opened.
		if (listId == AllListsItem.NEW_LIST_ID) {
			Features.checkFeature(context, "FeatureId_MultipleListsAndTemplates", new Features.CheckCallback() {
				@Override
				public void onSuccess() {
					final ShopListItem newList = DatabaseAccessor.Logic.createDefaultList(context, true);
					if (newList != null) {
						showList(context, newList.getId());
					}
				}
			});
		} else if (!isTemplate) {
			openListWithId(context, listId);
		} else {
			openTemplateWithId(context, listId);
		}
	}

	private void openTemplateWithId(Context context, long templateId) {
		openList(context, templateId, true);
	}

	private void openListWithId(Context context, long listId) {
		openList(context, listId, false);
	}

	/**
	 * In ShoppingListActivity the list opens in its centre panel. AllListsActivity on its own has
	 * no such panel, so it starts ShoppingListActivity on the list, after the same feature check.
	 */
	private void openList(final Context context, final long listId, boolean isTemplate) {
		// Reopening the last opened non-template list skips the feature check. Any other list or
		// template opened outside ShoppingListActivity needs the check to succeed first.
		if (context instanceof ShoppingListActivity) {
			((ShoppingListActivity) context).openList(listId, isTemplate);
		} else if (!isTemplate && UserPreferences.isLastOpenedList(context, listId)) {
			showList(context, listId);
		} else {
			Features.checkFeature(context, "FeatureId_MultipleListsAndTemplates", new Features.CheckCallback() {
				@Override
				public void onSuccess() {
					showList(context, listId);
				}
			});
		}
	}

	/**
	 * Inside ShoppingListActivity the list opens in place without further checks; otherwise the
	 * activity is started with the id in the list_id extra.
	 */
	private void showList(Context context, long listId) {
		if (context instanceof ShoppingListActivity) {
			((ShoppingListActivity) context).openListWithoutCheckFeatures(listId);
		} else {
			context.startActivity(new Intent(context, ShoppingListActivity.class).putExtra("list_id", listId));
		}
	}
}
