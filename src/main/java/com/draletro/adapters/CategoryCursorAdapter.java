package com.draletro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draletro.library.R;

public class CategoryCursorAdapter extends SimpleCursorAdapter {
	public CategoryCursorAdapter(Context context, int layout, String[] from, int[] to) {
		super(context, layout, null, from, to, 0);
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		if (count > 0) {
			// Adds one extra row after the data, but only when the cursor has rows.
			count++;
		}
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// The last row is built fresh each time and never reused from convertView; bound past the
		// last data row, it shows the add category label.
		if (position == getCount() - 1) {
			view = newView(mContext, mCursor, parent);
			mCursor.moveToPosition(position);
			bindView(view, mContext, mCursor);
		} else {
			view = super.getView(position, convertView, parent);
		}
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Positions past the last data row show the add category label in the first target view.
		if (cursor.getPosition() < cursor.getCount()) {
			super.bindView(view, context, cursor);
		} else {
			TextView tv = (TextView) view.findViewById(mTo[0]);
			tv.setText(R.string.add_category_spinner_item);
		}
	}
}
