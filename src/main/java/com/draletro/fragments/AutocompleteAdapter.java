/*
 * Supplies autocomplete suggestions either from product names or from used emails, depending on
 * the type passed in, and acts as its own filter query provider. runQuery stores the trimmed
 * constraint and its length, which bindView later uses to grey the text around the first match in
 * each suggestion. convertToString returns the same column that is displayed, so picking a row
 * puts that text into the field.
 */
package com.draletro.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.draletro.db.DatabaseAccessor;
import com.draletro.library.R;

public class AutocompleteAdapter extends SimpleCursorAdapter implements FilterQueryProvider {

	private String constraint;
	private int constraintLength;
	public static final int PRODUCTS_ADAPTER = 1, EMAILS_ADAPTER = 2;
	private String lang;
	private int type;

	public AutocompleteAdapter(Context context, String lang, int type) {
		super(context, R.layout.autocomplete_item, null, new String[] { type == PRODUCTS_ADAPTER ? "name"
				: "email" }, new int[] { R.id.text }, 0);
		this.lang = lang;
		this.type = type;
		setFilterQueryProvider(this);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(type == PRODUCTS_ADAPTER ? "name"
				: "email"));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		TextView textView = (TextView) view.findViewById(R.id.text);
		String itemText = textView.getText().toString();
		textView.setText(null);
		// TextView.append switches the view to an editable buffer, which is why the cast to
		// Spannable below holds.
		textView.append(itemText);

		Spannable sText = (Spannable) textView.getText();
		// The match is found case-insensitively. For "Green apples" and the constraint "app", the
		// index is 6.
		int subStrStartIndex = sText.toString().toLowerCase().indexOf(constraint.toLowerCase());

		// Grey out the text around the matched part
		if (subStrStartIndex > 0)
			sText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, subStrStartIndex, 0);

		// In the same example, 3 + 6 = 9 is less than 12, so "les" at 9 to 12 is greyed as well as
		// "Green ", and only "app" keeps the normal colour.
		if (constraintLength + subStrStartIndex < sText.length())
			sText.setSpan(new ForegroundColorSpan(Color.GRAY), constraintLength + subStrStartIndex, sText.length(), 0);

	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		Cursor c = null;
		// Products need at least 3 non-blank characters, while emails accept any non-null
		// constraint; a null constraint or a shorter one returns a null cursor.
		if (constraint != null && TextUtils.getTrimmedLength(constraint) >= (type == PRODUCTS_ADAPTER ? 3 : 0)) {
			this.constraint = constraint.toString().trim();
			constraintLength = this.constraint.length();

			// The query receives the constraint as typed, and only the stored copy used for
			// highlighting is trimmed.
			if (type == PRODUCTS_ADAPTER)
				c = DatabaseAccessor.getAutocompleteCursor(mContext, lang, constraint);
			else
				c = DatabaseAccessor.getAutocompleteUsedEmailsCursor(mContext, constraint);
		}
		return c;
	}

}
