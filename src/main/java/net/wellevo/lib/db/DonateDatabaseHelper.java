/*
 * Looks up one tariff in donate.db by its Google product id and builds a SuperTariff with a nested
 * Google part from the columns of the matching row.
 */
package net.wellevo.lib.db;

import android.content.Context;
import android.database.Cursor;

import net.wellevo.lib.SuperTariff;

/**
 * Reads the tariffs of donate.db.
 */
public class DonateDatabaseHelper extends DonateSQLHelper {

	public DonateDatabaseHelper(Context context) {
		super(context);
	}

	/**
	 * @return the enabled Google tariff of the product, or null
	 */
	public SuperTariff findSuperTariffByGoogleId(String googleProductId) {
		Cursor cursor = getDatabase().query("super_tariffs", new String[] {"tariff_id", "title", "google_price", "google_currency"},
				"google_product_id=? AND google_enabled=1", new String[] {googleProductId}, null, null, null);
		try {
			// Null is returned when no row matches or when every matching row has google_enabled
			// other than 1; when several rows match, only the first one the query returns is used.
			if (!cursor.moveToFirst()) {
				return null;
			}
			SuperTariff tariff = new SuperTariff();
			tariff.setTariffId(cursor.getString(0));
			tariff.setTitle(cursor.getString(1));
			SuperTariff.Google google = new SuperTariff.Google();
			google.setGoogleProductId(googleProductId);
			google.setPrice(cursor.getInt(2));
			google.setCurrency(cursor.getString(3));
			tariff.setGoogle(google);
			return tariff;
		} finally {
			cursor.close();
		}
	}
}
