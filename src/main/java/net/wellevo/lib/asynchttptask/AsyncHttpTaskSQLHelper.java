/*
 * Creates and versions the SQLite file that holds a table of HTTP tasks, keeping one writable
 * connection in a static field that every instance shares. The first constructor call opens the
 * file through SQLiteOpenHelper, which runs onCreate or onUpgrade. Both lead to the versioned step
 * that creates the task table when the stored version is below 9. close clears the shared handle
 * so the next construction reopens it, while createDataBase and openDataBase replace the handle
 * with a directly opened connection.
 */
package net.wellevo.lib.asynchttptask;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.wellevo.lib.Monetization;

public class AsyncHttpTaskSQLHelper extends SQLiteOpenHelper {
	private static String DB_NAME = "async_http_task.db";
	/**
	 * Static, so every helper instance uses the same connection: the constructor, createDataBase
	 * and openDataBase set it, and close resets it to null.
	 */
	protected static SQLiteDatabase dataBase;
	private final Context context;
	public static final String TABLE_TASKS = "async_http_task_list";

	public AsyncHttpTaskSQLHelper(Context context) {
		// The schema version is Monetization.MONETIZATION_VERSION, so raising that constant makes
		// SQLiteOpenHelper call onUpgrade with the version stored in the file.
		super(context, DB_NAME, null, Monetization.MONETIZATION_VERSION);
		this.context = context;
		// Only the first construction after start or after close opens the file; later instances
		// reuse the shared handle.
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
			// A missing or unreadable file makes this throw SQLiteException, leaving checkDB null,
			// and that null is how absence is detected.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database doesn't exist yet.
			Log.e("MONETIZATION", "TransactionStorageSQLHelper, checkDatabase: " + e.toString());
		}

		if (checkDB != null) {
			// The probe connection is closed at once; only whether it opened matters.
			checkDB.close();
		}

		return checkDB != null;
	}

	private void upgradeToVersion9(int oldVersion, SQLiteDatabase db) {
		// Runs only for files older than version 9: onCreate passes 0, so a new file gets the
		// table, while a file upgraded from version 12 skips it.
		if (oldVersion < 9) {
			String sql = "CREATE TABLE " + TABLE_TASKS + " ( " + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + " name TEXT, " + " url TEXT, " + " https INTEGER, " + " active INTEGER, " + " notification_id INTEGER, "
					+ " start_after LONG, " + " event_date TEXT, " + " class_name TEXT)";
			Log.d("MONETIZATION", "AsyncHttpTaskSQLHelper, upgradeToVersion9: " + sql);
			db.execSQL(sql);
		}
	}

	@Override
	public void close() {
		// Closing the shared handle affects every instance, and nulling it lets the next
		// constructor open a fresh one.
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
		// Creation is treated as an upgrade from version 0, so new files pass through the same
		// versioned steps as upgraded ones and end with the same schema.
		onUpgrade(db, 0, Monetization.MONETIZATION_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i("MONETIZATION", "AsyncHttpTaskSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);

		upgradeToVersion9(oldVersion, db);
	}

	public void openDataBase() throws SQLException {
		// Open the database
		String myPath = context.getDatabasePath(DB_NAME).getPath();
		// Throws SQLException if the file cannot be opened read-write; on success it replaces the
		// shared handle.
		dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

	}
}
