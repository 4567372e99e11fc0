/*
 * Creates and versions the SQLite file that holds tariff data, tariff update markers, server
 * settings and product entries, sharing one static writable connection among all instances. The
 * constructor opens the file through SQLiteOpenHelper, and onCreate or onUpgrade then runs the
 * version steps in the order 1, 8, 19. Each step checks the stored version on its own, so a file
 * only receives the steps newer than itself. The order matters, because step 8 deletes rows from a
 * table that step 1 creates. close, createDataBase and openDataBase manage the shared handle in
 * the same way as the task database helper.
 */
package net.wellevo.lib.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.wellevo.lib.Monetization;

public class DonateSQLHelper extends SQLiteOpenHelper {
	private static String DB_NAME = "donate.db";
	/**
	 * Static and shared by every instance: the constructor, createDataBase and openDataBase set
	 * it, and close clears it.
	 */
	protected static SQLiteDatabase dataBase;
	private final Context context;

	public DonateSQLHelper(Context context) {
		// Uses the same version constant as AsyncHttpTaskSQLHelper, so one bump triggers onUpgrade
		// in both files.
		super(context, DB_NAME, null, Monetization.MONETIZATION_VERSION);
		this.context = context;
		// Later instances reuse the connection opened by the first one until close sets it back to
		// null.
		if (dataBase == null) {
			dataBase = getWritableDatabase();
		}
	}

	/**
	 * Checks whether the database file already exists.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = context.getDatabasePath(DB_NAME).getPath();
			// The read-only open throws SQLiteException when the file is absent, leaving checkDB
			// null and the result false.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database doesn't exist yet.
			Log.e("MONETIZATION", "DatabaseHelper, checkDatabase: " + e.toString());
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null;
	}

	private void upgradeToVersion1(int oldVersion, SQLiteDatabase db) {
		// Only files created from version 0 get these two tables; any file that already has a
		// stored version of 1 or more has them.
		if (oldVersion < 1) {
			String sql = "CREATE TABLE tariffs ( id INTEGER PRIMARY KEY AUTOINCREMENT,  prefix TEXT,amount INTEGER,currency TEXT,service_number TEXT)";
			Log.d("MONETIZATION", "DatabaseHelper, onCreate sql 2: " + sql);
			db.execSQL(sql);
			sql = "CREATE TABLE last_tariffs_update(mnc TEXT,mcc TEXT,date_update TEXT)";
			db.execSQL(sql);
		}
	}

	private void upgradeToVersion19(int oldVersion, SQLiteDatabase db) {
		// Upgrading from version 8 creates only super_tariffs here, while a new file gets it after
		// steps 1 and 8.
		if (oldVersion < 19) {
			String sql = "CREATE TABLE super_tariffs ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ " tariff_id TEXT, "
					+ " title TEXT, "
					+ " google_enabled integer, "
					+ " google_price integer, "
					+ " google_currency text, "
					+ " google_product_id text, "
					+ " default_meta_info text)";
			Log.d("MONETIZATION", "DatabaseHelper, upgradeToVersion19: " + sql);
			db.execSQL(sql);
		}
	}

	private void upgradeToVersion8(int oldVersion, SQLiteDatabase db) {
		// Upgrading from version 5 creates server_settings and empties last_tariffs_update. On a
		// new file, that table was just created empty by step 1.
		if (oldVersion < 8) {
			String sql = "CREATE TABLE server_settings ( " + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + " name TEXT, " + " value TEXT)";
			Log.d("MONETIZATION", "DatabaseHelper, upgradeToVersion8: " + sql);
			db.execSQL(sql);
			// This needs last_tariffs_update to exist, which holds because onUpgrade runs the
			// version 1 step first.
			db.execSQL("DELETE from last_tariffs_update"); // to reset all info
															// saved previously
		}
	}

	@Override
	public void close() {
		// Closes the connection shared by all instances, then resets it so the next constructor
		// reopens the file.
		if (dataBase != null) {
			dataBase.close();
			dataBase = null;
		}
		super.close();
	}

	/**
	 * Creates the helper's database file if it does not exist yet.
	 * */
	public void createDataBase() {
		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		} else {
			try {
				String myPath = context.getDatabasePath(DB_NAME).getPath();
				// Reached only when the read-only probe failed, and the new connection replaces
				// the shared one.
				dataBase = context.openOrCreateDatabase(myPath, SQLiteDatabase.CREATE_IF_NECESSARY, null);
			} catch (Exception e) {
				Log.e("MONETIZATION", "DatabaseHelper, Error create database " + e.toString());
			}

		}
	}

	SQLiteDatabase getDatabase() {
		return dataBase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Version 0 makes every step in onUpgrade apply to a new file.
		onUpgrade(db, 0, Monetization.MONETIZATION_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("MONETIZATION", "onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);
		// Each step skips itself when the file is already at or above its version, so a file at
		// version 8 runs only step 19.
		upgradeToVersion1(oldVersion, db);
		upgradeToVersion8(oldVersion, db);
		upgradeToVersion19(oldVersion, db);
	}

	public void openDataBase() throws SQLException {
		// Open the database
		String myPath = context.getDatabasePath(DB_NAME).getPath();
		// Throws SQLException if the file cannot be opened read-write; on success it replaces the
		// shared handle.
		dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

	}
}
