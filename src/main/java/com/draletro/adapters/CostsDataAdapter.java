/*
 * Binds cost rows, each a category with its summed price, into a list grouped by month. A row
 * whose dategroup differs from the previous row's shows a month header with that month's total,
 * formatted with localized month names, while other rows hide the header. One shared monthCalendar
 * is set from the dategroup for each header instead of a new one being allocated per row.
 */
package com.draletro.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.settings.UserPreferences;
import com.draletro.util.PriceFormatter;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CostsDataAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {
	private Calendar monthCalendar;
	private DateFormat groupFormatter;

	public CostsDataAdapter(Context context) {
		super(context, null, 0);

		// Month names come from the app's months array rather than the locale, and MMMMM selects
		// the full month name.
		DateFormatSymbols symbols = new DateFormatSymbols();
		String[] localizedMonths = context.getResources().getStringArray(R.array.months);
		symbols.setMonths(localizedMonths);
		groupFormatter = new SimpleDateFormat("MMMMM, yyyy", symbols);

		// Day 1 keeps later month changes valid, since a 31st would roll over when set to a 30-day
		// month, and noon keeps the time away from the day boundary.
		monthCalendar = Calendar.getInstance();
		monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
		monthCalendar.set(Calendar.HOUR_OF_DAY, 12);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		PriceFormatter priceFormatter = new PriceFormatter(context);
		float fontSize = UserPreferences.getPrimaryFontSize(context);

		TextView categoryControl = (TextView) view.findViewById(R.id.category);
		TextView priceControl = (TextView) view.findViewById(R.id.price);
		categoryControl.setTextSize(fontSize);

		categoryControl.setText(Utils.DatabaseUtils.getString(cursor, "category"));
		priceControl.setText(priceFormatter.formatWithCurrency(Utils.DatabaseUtils.getDouble(cursor, "sum")));

		View monthContainer = view.findViewById(R.id.month_container);
		View monthDelimeter = view.findViewById(R.id.month_delimiter);

		// dategroup is encoded as year * 100 + month
		int dateGroup = Utils.DatabaseUtils.getInt(cursor, "dategroup");
		// month_sum is the total for the row's whole month and is shown only on the header row.
		double monthTotalPrice = Utils.DatabaseUtils.getDouble(cursor, "month_sum");

		boolean dateGroupShouldBeShown = true;
		// On the first row moveToPrevious returns false, so the header is shown. Otherwise the
		// cursor is left on the previous row, which is harmless because the adapter repositions it
		// before each bind.
		if (cursor.moveToPrevious()) {
			if (dateGroup == Utils.DatabaseUtils.getInt(cursor, "dategroup")) {
				dateGroupShouldBeShown = false;
			}
		}

		if (dateGroupShouldBeShown) {
			// For a dategroup of Y*100+M, this gives year Y and the zero-based month M-1, so a
			// value ending in 03 maps to Calendar.MARCH, which is 2.
			monthCalendar.set(Calendar.YEAR, dateGroup / 100);
			monthCalendar.set(Calendar.MONTH, dateGroup % 100 - 1);
			TextView monthView = (TextView) view.findViewById(R.id.month);
			monthView.setText(groupFormatter.format(monthCalendar.getTime()));
			monthView.setTextSize(fontSize);
			TextView priceMonthControl = (TextView) view.findViewById(R.id.month_price);
			priceMonthControl.setText(priceFormatter.formatWithCurrency(monthTotalPrice));
			monthContainer.setVisibility(View.VISIBLE);
			monthDelimeter.setVisibility(View.VISIBLE);

		} else {
			monthContainer.setVisibility(View.GONE);
			monthDelimeter.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Needs an Activity context, as the cast shows; the row is inflated against parent without
		// being attached, so the list can add it.
		return ((Activity) context).getLayoutInflater().inflate(R.layout.row_dated_costs, parent, false);
	}

	boolean isTheSameMonth(long date0, long date1) {
		Calendar c0 = Calendar.getInstance();
		c0.clear();
		c0.setTimeInMillis(date0);
		Calendar c1 = Calendar.getInstance();
		c1.clear();
		c1.setTimeInMillis(date1);
		return c0.get(Calendar.MONTH) == c1.get(Calendar.MONTH);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	}
}
