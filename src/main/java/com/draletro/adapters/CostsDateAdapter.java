/*
 * Extends the monthly cost rows with a per-cost date and comment, and opens the cost editor on a
 * tap. bindView fills the date and comment, then hands off to the parent for category, price and
 * the month header. A tap reads the row's id and language and passes them to the edit fragment of
 * the hosting CostsActivity.
 */
package com.draletro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.ui.CostsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CostsDateAdapter extends CostsDataAdapter {

	public CostsDateAdapter(Context context) {
		super(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView dateView = (TextView) view.findViewById(R.id.date);
		// costdate is stored in seconds
		long milliseconds = Utils.DatabaseUtils.getLong(cursor, "costdate") * 1000L;
		// Shows only the day of month and short weekday, since the month comes from the group
		// header; a new formatter in the default locale is built for each row.
		DateFormat formatter = new SimpleDateFormat("dd, EEE");
		dateView.setText(formatter.format(new Date(milliseconds)));

		TextView commentView = (TextView) view.findViewById(R.id.comment);
		String comment = Utils.DatabaseUtils.getString(cursor, "comment");
		commentView.setText(comment);
		// Hidden when the comment is null or empty, so rows without one take no extra space.
		commentView.setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);
		
		// Called last because the parent moves the cursor back a row, so this class's reads must
		// come before it.
		super.bindView(view, context, cursor);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);

		// The base layout alone leaves these views at their layout visibility, so both are shown
		// here.
		view.findViewById(R.id.date).setVisibility(View.VISIBLE);
		view.findViewById(R.id.comment).setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// getItem returns the cursor moved to this position, so the reads below come from the
		// tapped row.
		Cursor item = (Cursor) getItem(position);

		long costId = Utils.DatabaseUtils.getLong(item, "_id");
		String language = Utils.DatabaseUtils.getString(item, "lang");

		openCostsEdit(view.getContext(), costId, language);
	}

	/**
	 * Needs a CostsActivity context, as the cast shows.
	 */
	private void openCostsEdit(Context context, long id, String lang) {
		((CostsActivity) context).getEditFragment().openCost(id, lang, 0.0);
	}
}
