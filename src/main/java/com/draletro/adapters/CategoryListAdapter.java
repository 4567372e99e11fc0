/*
 * Binds a category cursor to CategoryListItem rows grouped by origin into user-added and prefilled
 * sections. Each row reads its name and language, plus its id for product categories. It then
 * compares its origin with the previous row's to decide whether it opens a section with a heading
 * or continues one with a divider. Colors and the divider drawable are resolved once in the
 * constructor and applied to each new row.
 */
package com.draletro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.list.CategoryListItem;
import com.draletro.util.ThemeUtils;

public class CategoryListAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {
	private final boolean isProductCategories;
	private int categoryColor;
	private int textColor;
	private Drawable delimeter;

	public CategoryListAdapter(Context context, boolean isProductCategories) {
		super(context, null, 0);
		this.isProductCategories = isProductCategories;

		// These are resolved once here so that newView does not look them up for every row.
		categoryColor = ThemeUtils.getColor(mContext, R.attr.categoryTextColor);
		textColor = mContext.getResources().getColor(R.color.text_color_dark);
		delimeter = mContext.getResources().getDrawable(R.drawable.list_delimiter);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CategoryListItem item = (CategoryListItem) view;
		if (isProductCategories) {
			item.setName(Utils.DatabaseUtils.getString(cursor, "category"));
			item.setCategoryId(Utils.DatabaseUtils.getLong(cursor, "_id"));
			item.setCategoryLang(Utils.DatabaseUtils.getString(cursor, "lang"));
			
			// Both kinds of category pass 1, so an origin of 1 marks a user-created category in
			// either case.
			showCategory(context, cursor, item, "origin", 1);
		} else {
			item.setName(Utils.DatabaseUtils.getString(cursor, "name"));
			item.setCategoryLang(Utils.DatabaseUtils.getString(cursor, "lang"));
			
			showCategory(context, cursor, item, "origin", 1);
		}
	}
	
	private void showCategory(Context context, Cursor cursor, CategoryListItem item, String dbOriginField, int dbCreatedByUser) {
		boolean firstInList = cursor.getPosition() == 0;
		boolean separatorEnabled = !firstInList;
		
		// An origin of -1 is treated as 0
		int currentOrigin = Utils.DatabaseUtils.getInt(cursor, dbOriginField);
		if (currentOrigin == -1) {
			currentOrigin = 0;
		}
		boolean isCreatedByUser = currentOrigin == dbCreatedByUser;
		item.setCreatedByUser(isCreatedByUser);
		
		// Steps back one row to read the previous origin and leaves the cursor there, which works
		// because the adapter moves the cursor to each row's position before binding.
		cursor.moveToPrevious();
		int previousOrigin = Utils.DatabaseUtils.getInt(cursor, dbOriginField);
		if (previousOrigin == -1) {
			previousOrigin = 0;
		}
		String category = null;
		// Example: origins 0, 0, 1 give a prefilled heading on row 0, a divider only on row 1, and
		// a user-added heading on row 2.
		if (firstInList || currentOrigin != previousOrigin) {
			separatorEnabled = false;
			category = context.getString(isCreatedByUser ? R.string.user_added_categories : R.string.prefilled_categories);
		}
		item.setCategory(category);
		
		item.setDividerEnabled(separatorEnabled);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		CategoryListItem item = new CategoryListItem(context, isProductCategories);
		item.setCategoryTextColor(categoryColor);
		item.setPrimaryTextColor(textColor);
		item.setDividerDrawable(delimeter);
		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
	}

}
