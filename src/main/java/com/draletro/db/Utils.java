package com.draletro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.draletro.library.R;
import com.draletro.settings.UserPreferences;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Cursor, text and stream helpers shared by the data layer and the screens.
 */
public class Utils {

	public static class DatabaseUtils {

		/**
		 * Column index for reading, or -1 when the cursor, the column or the row is missing. A
		 * cursor not yet moved reads its first row; any other position out of range reads nothing.
		 */
		private static int column(Cursor c, String column) {
			if (c == null || c.isClosed()) {
				return -1;
			}
			if (c.isBeforeFirst() && !c.moveToFirst()) {
				return -1;
			}
			if (c.isAfterLast()) {
				return -1;
			}
			int index = c.getColumnIndex(column);
			if (index < 0 || c.isNull(index)) {
				return -1;
			}
			return index;
		}

		public static String getString(Cursor c, String column) {
			int index = column(c, column);
			return index < 0 ? null : c.getString(index);
		}

		public static long getLong(Cursor c, String column) {
			int index = column(c, column);
			if (index >= 0 && c.getType(index) == Cursor.FIELD_TYPE_STRING) {
				return (long) getDouble(c, column);
			}
			return index < 0 ? 0 : c.getLong(index);
		}

		public static int getInt(Cursor c, String column) {
			return (int) getLong(c, column);
		}

		public static double getDouble(Cursor c, String column) {
			int index = column(c, column);
			if (index < 0) {
				return 0;
			}
			if (c.getType(index) == Cursor.FIELD_TYPE_STRING) {
				try {
					return Double.parseDouble(c.getString(index).trim());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
			return c.getDouble(index);
		}

		/**
		 * Index of the first row whose column equals the value, or 0 (the first row) when none does.
		 */
		public static int getPosition(Cursor c, String column, String value) {
			if (c != null && value != null) {
				int index = c.getColumnIndex(column);
				if (index >= 0 && c.moveToFirst()) {
					do {
						if (value.equals(c.getString(index))) {
							return c.getPosition();
						}
					} while (c.moveToNext());
				}
			}
			return 0;
		}

		public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
				ContentValues values, int conflictAlgorithm) {
			long id = db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
			if (id == -1 && conflictAlgorithm == SQLiteDatabase.CONFLICT_IGNORE && values.size() > 0) {
				// An ignored duplicate is already stored: answer the id of the row that holds it.
				StringBuilder where = new StringBuilder();
				String[] args = new String[values.size()];
				int i = 0;
				for (String key : values.keySet()) {
					where.append(i > 0 ? " AND " : "").append(key).append(" = ?");
					args[i++] = values.getAsString(key);
				}
				Cursor c = db.query(table, new String[] { "rowid" }, where.toString(), args, null, null, null);
				id = c.moveToFirst() ? c.getLong(0) : -1;
				c.close();
			}
			return id;
		}
	}

	public static class TextUtils {

		public static String capitalize(String text) {
			if (text == null || text.length() == 0) {
				return text;
			}
			return Character.toUpperCase(text.charAt(0)) + text.substring(1);
		}

		/**
		 * Cuts the text to at most maxLength characters.
		 */
		public static String trim(String text, int maxLength) {
			if (text == null || text.length() <= maxLength) {
				return text;
			}
			return text.substring(0, maxLength);
		}

		/**
		 * The number rounded to fractionDigits and held below 10^integerDigits, e.g. ("12.345", 6, 2)
		 * gives "12.35" and ("1234567", 6, 2) gives "999999.99"; text that is no number gives "0".
		 */
		public static String getFormattedPriceString(String number, int integerDigits, int fractionDigits) {
			BigDecimal value;
			try {
				value = new BigDecimal(number.trim().replace(',', '.'));
			} catch (RuntimeException e) {
				return "0";
			}
			value = value.setScale(fractionDigits, RoundingMode.HALF_UP);
			BigDecimal max = BigDecimal.TEN.pow(integerDigits).subtract(BigDecimal.ONE.movePointLeft(fractionDigits));
			if (value.abs().compareTo(max) > 0) {
				value = value.signum() < 0 ? max.negate() : max;
			}
			return value.stripTrailingZeros().toPlainString();
		}

		/**
		 * Whether the sign stands before the number, as the dollar, pound, real, yen and yuan signs
		 * do.
		 */
		public static boolean isLeftWrittenCurrency(Context context, String sign) {
			int[] leftWritten = { R.string.dollar_sign, R.string.pound_sign, R.string.real_sign,
					R.string.yen_sign, R.string.yuan_sign };
			for (int id : leftWritten) {
				if (context.getString(id).equals(sign)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Shows the current currency sign beside the price field.
		 */
		public static void formatCurrencyInEditText(Context context, TextView currency, EditText price) {
			currency.setText(UserPreferences.getCurrencySign(context));
		}
	}

	public static class IO {

		public static void closeStream(Closeable stream) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
