/*
 * Exposes the app's SQLite tables as a ContentProvider under the authority "com.listick". Each
 * path maps to one table name through sUriMatcher and getTableName. Every operation gets its
 * database from DatabaseConnection.getOrCreate at call time. Inserts fill in missing timestamps.
 * Updates do the same for items only. Writes notify observers, and query cursors are registered
 * for change notification on their uri.
 */
package com.draletro.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ShoppingListProvider extends ContentProvider {

	private static final UriMatcher sUriMatcher;
	
	@SuppressWarnings("unused")
	private static final String TAG = "ShoppingListProvider";
	
	/**
	 * Each path maps to one of these codes. insert, update and getTableName switch on them.
	 */
	private static final int ITEM_URI_CODE = 1;
	private static final int LIST_URI_CODE = 2;
	private static final int SPENT_URI_CODE = 3;
	private static final int CATALOGUE_URI_CODE = 4;
	private static final int CATALOGUE_CATEGORY_URI_CODE = 5;
	private static final int SPENT_CATEGORY_URI_CODE = 15;
	private static final int USED_EMAILS_URI_CODE = 21;
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.listick", "item", ITEM_URI_CODE);
        sUriMatcher.addURI("com.listick", "list", LIST_URI_CODE);
        sUriMatcher.addURI("com.listick", "spent", SPENT_URI_CODE);
        sUriMatcher.addURI("com.listick", "product_cat", CATALOGUE_CATEGORY_URI_CODE);
		sUriMatcher.addURI("com.listick", "spent_categories", SPENT_CATEGORY_URI_CODE);
        sUriMatcher.addURI("com.listick", "products_view", CATALOGUE_URI_CODE);
        sUriMatcher.addURI("com.listick", "used_emails", USED_EMAILS_URI_CODE);
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// An unmatched uri gives a null table. Observers are notified even when no row was
		// deleted.
		String table = getTableName(uri);
		SQLiteDatabase db = DatabaseConnection.getOrCreate(getContext()).getWritableDatabase();
		int result = db.delete(table, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Replaced by an empty set so the timestamp puts below can run.
		if(values == null) {
			values = new ContentValues();
		}
		Uri result = null;
		
		// One reading of the clock is shared. spent gets costdate in seconds (now / 1000) and
		// timestamp in milliseconds.
		long now = System.currentTimeMillis();
		
		// products_view and unmatched paths have no case and return null.
		switch (sUriMatcher.match(uri)) {
	        case ITEM_URI_CODE:
				// A caller-supplied timestamp is kept, never overwritten.
				if(!values.containsKey("timestamp")) {
					values.put("timestamp", now);
				}
	        	result = insert(uri, values, "item", false);
	        	break;
	        case LIST_URI_CODE:
				if(!values.containsKey("timestamp")) {
					values.put("timestamp", now);
				}
	        	result = insert(uri, values, "list", false);
	        	break;
	        case SPENT_URI_CODE:
				if(!values.containsKey("costdate")) {
					values.put("costdate", now / 1000);
				}
				if(!values.containsKey("timestamp")) {
					values.put("timestamp", now);
				}
	        	result = insert(uri, values, "spent", false);
	        	break;
	        case CATALOGUE_CATEGORY_URI_CODE:
	        	result = insert(uri, values, "product_cat", false);
	        	break;
			case SPENT_CATEGORY_URI_CODE:
				result = insert(uri, values, "spent_categories", false);
				break;
	        case USED_EMAILS_URI_CODE:
				// Unlike the other tables, a failed insert here throws SQLException.
				result = insertWithOnConflict(uri, values, "used_emails", SQLiteDatabase.CONFLICT_IGNORE);
		}
		return result;
	}

	/**
	 * Every call in this class passes replace as false, so conflicts are ignored. A conflict or
	 * failure gives row id -1, which returns null and sends no notification.
	 */
	public Uri insert(Uri uri, ContentValues values, String table, boolean replace) {
		SQLiteDatabase db = DatabaseConnection.getOrCreate(getContext()).getWritableDatabase();
		int conflictAlgorithm;
		if(replace) {
			conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;
		} else {
			conflictAlgorithm = SQLiteDatabase.CONFLICT_IGNORE;
		}
		long rowID = db.insertWithOnConflict(table, table, values, conflictAlgorithm);
		Uri insertedUri = null;
		if (rowID > 0) {
			// Observers are notified on the row uri, for example ".../item/42", not on the table
			// uri.
			insertedUri = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(insertedUri, null);				
		}

		return insertedUri;
	}

	public Uri insertWithOnConflict(Uri uri, ContentValues values, String table, int conflictAlgorithm) {
		SQLiteDatabase db = DatabaseConnection.getOrCreate(getContext()).getWritableDatabase();

		// Both the table and the null-column hack argument are the table name, as in insert.
		long rowID = Utils.DatabaseUtils.insertWithOnConflict(db, table, table, values, conflictAlgorithm);
		if (rowID > 0) {
			Uri insertedUri = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(insertedUri, null);
			return insertedUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableName(uri));
	
        SQLiteDatabase db = DatabaseConnection.getOrCreate(getContext()).getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets this provider's notifyChange calls for this uri refresh the cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		long timestamp = System.currentTimeMillis();
		String table = getTableName(uri);
		switch (sUriMatcher.match(uri)) {
        // Only item rows get their timestamp refreshed on update.
        case ITEM_URI_CODE:
			if(!values.containsKey("timestamp")) {
				values.put("timestamp", timestamp);				
			}
        	break;
		}
		SQLiteDatabase db = DatabaseConnection.getOrCreate(getContext()).getWritableDatabase();
		// Notifies even when no row was updated.
		int updated = db.update(table, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return updated;
	}

	/**
	 * Returns null for a uri that sUriMatcher does not match.
	 */
	private String getTableName(Uri uri) {
		String retVal = null;
		
		switch(sUriMatcher.match(uri)) {
	        case ITEM_URI_CODE:
	        	retVal = "item";
	        	break;
	        case LIST_URI_CODE:
	        	retVal = "list";
	        	break;
	        case SPENT_URI_CODE:
	        	retVal = "spent";
	        	break;
	        case CATALOGUE_CATEGORY_URI_CODE:
	        	retVal = "product_cat";
	        	break;
			case SPENT_CATEGORY_URI_CODE:
				retVal = "spent_categories";
				break;
	        case CATALOGUE_URI_CODE:
	        	retVal = "products_view";
	        	break;
	        case USED_EMAILS_URI_CODE:
	        	retVal = "used_emails";
	        	break;
		}
		return retVal;
	}
}
