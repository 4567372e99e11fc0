/*
 * Static helpers that read and write the app's SQLite data: shopping lists, their items, the
 * product catalogue and its categories, costs and cost categories, measures and used e-mail
 * addresses. Some methods use the database from DatabaseConnection.getOrCreate directly and then
 * call notifyChange on the matching S.uri address themselves; the others go through the
 * ContentResolver on those same addresses. Rows are usually not deleted: the "changed" column is
 * set to CHANGE_NEW on insert, CHANGE_MOD on edit and CHANGE_DEL on removal, and most reads filter
 * out CHANGE_DEL. Items keep a per-list "sort_order" that insertItem, updateItem and
 * changeItemOrder renumber through normalizeSort inside their transactions.
 */
package com.draletro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.draletro.library.R;
import com.draletro.list.ShopListItem;
import com.draletro.settings.UserPreferences;
import com.draletro.statistics.Capptain;
import com.draletro.statistics.ShopListStatistics;
import com.draletro.util.ColorUtils;
import com.draletro.util.CursorDbLoader;
import com.draletro.util.DatabaseUtils;

public class DatabaseAccessor {
	
	/**
	 * Separators for the text that getListToSms builds: itemSeparator goes between items,
	 * amountSeparator goes between a name and its amount, and commentRightSeparator closes an
	 * item's comment.
	 */
	public static final String itemSeparator = "\n";
	public static final String commentLeftSeparator = "(";
	public static final String commentRightSeparator = ")";
	public static final String amountSeparator = " ";

	/**
	 * Returns an open cursor of measure names for one language, and the caller must close it. The
	 * language is lowercased before matching, so only rows whose stored lang is lowercase are
	 * found.
	 */
	public static Cursor getMeasureCursor(Context context, String lang) {
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getReadableDatabase();
		return db.query("measure",
				S.Measure.COLUMNS_NAME,
				"lang = ?",
				new String[] { lang.toLowerCase() }, null, null, null);
	}

	/**
	 * True only when a measure with exactly this name exists for the lowercased language. The
	 * cursor is closed before returning, and a null cursor counts as not available.
	 */
	public static boolean isAvailableMeasure(Context context, String lang,
			String name) {
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getReadableDatabase();
		Cursor cs = db.query("measure",
				S.Measure.COLUMNS_NAME,
				"lang = ? AND name = ?",
				new String[] { lang.toLowerCase(), name }, null, null, null);
		boolean available = cs != null && cs.getCount() > 0;
		if (cs != null)
			cs.close();
		return available;
	}

	/**
	 * Builds a ShopListItem from the list row with this id, or returns null when there is none.
	 * The query has no "changed" filter, so a soft-deleted list is still returned. is_template is
	 * stored as an integer and only the value 1 means template.
	 */
	public static ShopListItem getListById(Context context, long id) {
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();

		Cursor c = db.query("list", S.List.COLUMNS_ALL_LISTS, "_id = ?",
				new String[] { Long.toString(id) }, null, null, "_id ASC");
		ShopListItem item = null;
		if (c.moveToFirst()) {
			item = new ShopListItem();
			item.setId(c.getInt(c.getColumnIndex("_id")));
			item.setName(c.getString(c.getColumnIndex("name")));
			item.setLang(c.getString(c.getColumnIndex("lang")));
			item.setColor(c.getInt(c.getColumnIndex("color")));
			item.setTemplate(c.getInt(c.getColumnIndex("is_template")) == 1);
			item.setShareCount(c.getInt(c.getColumnIndex("shared")));
			item.setSender(c.getString(c.getColumnIndex("sender")));
		}
		c.close();
		return item;
	}

	/**
	 * The write goes straight to the database, so the list address is notified by hand so that
	 * observers of the lists reload. The row is also flagged CHANGE_MOD with a fresh timestamp.
	 */
	public static void renameList(Context context, long listId, String listName) {
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", listName);
		cv.put("timestamp", System.currentTimeMillis());
		cv.put("changed", S.SyncColumns.CHANGE_MOD);
		db.update("list", cv, "_id=?", new String[] { Long
				.toString(listId) });
		context.getContentResolver().notifyChange(
				S.uri.list, null);
	}

	/**
	 * Returns all lists and templates that are not soft-deleted, ordered by _id. The caller owns
	 * and must close the cursor.
	 */
	public static android.database.Cursor getLists(Context context) {
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getReadableDatabase();
		return db.query("list", S.List.COLUMNS_ALL_LISTS,
				"changed != ?", new String[] { Integer
						.toString(S.SyncColumns.CHANGE_DEL) }, null, null, "_id ASC");
	}

	/**
	 * Finds a list that is neither soft-deleted nor a template, and the ascending _id order puts
	 * the lowest id first. Returns null when no such list exists or the query gives no cursor.
	 */
	public static Long getFirstNotDeletedNotTemplateListId(Context context) {
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getReadableDatabase();
		Cursor cursor = db.query("list", S.List.COLUMNS_ALL_LISTS,
				String.format("(%s != ?) AND (%s != ?)", "changed",
						"is_template"), new String[] {
						Integer.toString(S.SyncColumns.CHANGE_DEL),
						Integer.toString(1) }, null, null, "_id ASC");

		Long result = null;
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				result = Utils.DatabaseUtils.getLong(cursor, "_id");
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Counts lists and templates together, leaving out only soft-deleted rows. Returns 0 when the
	 * query gives no cursor.
	 */
	public static int getListsCount(Context context) {
		int count = 0;
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getReadableDatabase();
		Cursor cursor = db.query("list", S.List.COLUMNS_ALL_LISTS,
				"changed != ?", new String[] { Integer
						.toString(S.SyncColumns.CHANGE_DEL) }, null, null, "_id ASC");
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Loader for lists and templates together. Ordering by is_template puts ordinary lists (0)
	 * before templates (1), each group by _id.
	 */
	public static CursorLoader getListsAndTemplatesLoader(Context context) {
		return new CursorLoader(context, S.uri.list,
				S.List.COLUMNS_ALL_LISTS, "changed != ? ",
				new String[] { Integer.toString(S.SyncColumns.CHANGE_DEL) },
				"is_template ASC, _id ASC");
	}

	/**
	 * Loader for ordinary lists only: is_template must be 0 and the row must not be soft-deleted.
	 */
	public static CursorLoader getListsLoader(Context context) {
		return new CursorLoader(context, S.uri.list,
				S.List.COLUMNS_ALL_LISTS, "changed != ? AND is_template == ?",
				new String[] {
						Integer.toString(S.SyncColumns.CHANGE_DEL),
						Integer.toString(0) }, "_id ASC");
	}

	/**
	 * Loader for templates only, the counterpart of getListsLoader with is_template bound to "1".
	 */
	public static CursorLoader getTemplatesLoader(Context context) {
		return new CursorLoader(context, S.uri.list,
				S.List.COLUMNS_ALL_LISTS, "changed != ? AND is_template == ?",
				new String[] {
						Integer.toString(S.SyncColumns.CHANGE_DEL), "1" },
				"_id ASC");
	}

	/**
	 * Loader for a single list. It gives an empty cursor once that list has been soft-deleted.
	 */
	public static CursorLoader getListLoader(Context context, long listId) {
		return new CursorLoader(context, S.uri.list,
				S.List.COLUMNS_ALL_LISTS, "changed != ? AND _id = ?",
				new String[] {
						Integer.toString(S.SyncColumns.CHANGE_DEL),
						Long.toString(listId) }, "_id ASC");
	}

	/**
	 * Inserts a new list flagged CHANGE_NEW and returns the same object that was passed in, with
	 * its id set. Returns null when the list is null, its name is empty, or insert reports -1. It
	 * does not notify observers, so callers such as Logic.createDefaultList do that.
	 */
	public static ShopListItem insertList(Context context, ShopListItem list) {
		ShopListItem result = null;

		if (list != null && !TextUtils.isEmpty(list.getName())) {
			ContentValues cv = new ContentValues();
			cv.put("name", list.getName());
			cv.put("color", list.getColor());
			cv.put("changed", S.SyncColumns.CHANGE_NEW);
			cv.put("lang", list.getLang());
			cv.put("timestamp", System.currentTimeMillis());
			cv.put("is_template", list.isTemplate() ? 1 : 0);
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
					.getWritableDatabase();
			long id = db.insert("list", null, cv);
			if (id != -1) {
				result = list;
				result.setId(id);
			}
		}
		return result;
	}

	/**
	 * Same insert as insertList but through the content resolver, which is expected to answer with
	 * a URI ending in the new id. The id is the second path segment, so a URI whose path is
	 * list/42 gives 42. Unlike insertList no timestamp is written here. Returns -1 when the list
	 * or its name is empty.
	 */
	public static long insertListThroughResolver(Context context,
			ShopListItem list) {
		long id = -1;
		if (list != null && !TextUtils.isEmpty(list.getName())) {
			ContentValues cv = new ContentValues();
			cv.put("name", list.getName());
			cv.put("color", list.getColor());
			cv.put("changed", S.SyncColumns.CHANGE_NEW);
			cv.put("lang", list.getLang());
			cv.put("is_template", list.isTemplate() ? 1 : 0);
			Uri uri = context.getContentResolver().insert(
					S.uri.list, cv);
			id = Long.parseLong(uri.getPathSegments().get(1));
		}
		return id;
	}

	/**
	 * Writes only the fields that hold a value: a non-empty name and a non-zero color. A list
	 * object built with color 0 therefore keeps its stored color. CHANGE_MOD is set only when the
	 * object's own changed value is non-zero, and the timestamp is always refreshed. No observers
	 * are notified.
	 */
	public static void updateList(Context context, ShopListItem list) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(list.getName()))
			cv.put("name", list.getName());
		if (list.getColor() != 0)
			cv.put("color", list.getColor());
		if (list.getChanged() != 0)
			cv.put("changed", S.SyncColumns.CHANGE_MOD);
		cv.put("timestamp", System.currentTimeMillis());
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		db.update("list", cv, "_id = ?",
				new String[] { Long.toString(list.getId()) });
	}

	// marks the list as removed instead of deleting the row
	public static void setRemovedList(Context context, long id) {
		// The list's items are left untouched. Readers hide the list because they all exclude
		// CHANGE_DEL. The notification lets loaders drop it at once.
		ContentValues cv = new ContentValues();
		cv.put("changed", S.SyncColumns.CHANGE_DEL);
		cv.put("timestamp", System.currentTimeMillis());
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		db.update("list", cv, "_id = ?",
				new String[] { Long.toString(id) });
		context.getContentResolver().notifyChange(
				S.uri.list, null);
	}

	// deletes the list and its items from the database
	public static void deleteListPermanently(Context context, long listId) {
		// Removes the rows for good, unlike setRemovedList. The items are deleted before their
		// list, and both deletes share one transaction, so a failure keeps both or neither.
		String listIdStr = java.lang.Long.toString(listId);
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("item", "list_id = ?",
					new String[] { listIdStr });
			db.delete("list", "_id = ?",
					new String[] { listIdStr });
			db.setTransactionSuccessful();
			context.getContentResolver().notifyChange(
					S.uri.list, null);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Loader for a list's visible items. state ASC puts unchecked items (0) before checked ones.
	 * When the user shows categories, items are grouped by category inside each state, and then
	 * follow sort_order.
	 */
	public static CursorLoader getListItemsLoader(Context context, long id) {
		boolean categories = UserPreferences.isShowCategories(context);
		StringBuilder where = new StringBuilder("list_id");
		where.append(" = ? AND ").append("changed")
				.append(" != ?");
		return new CursorLoader(context, S.uri.item, null,
				where.toString(),
				new String[] { Long.toString(id),
						Integer.toString(S.SyncColumns.CHANGE_DEL) },
				categories ? "state ASC, category ASC, sort_order ASC"
						: "state ASC, sort_order ASC");
	}

	/**
	 * Loader that gives one row with two sums over a list's visible items. A row's value is spent
	 * times amount, or spent alone when amount is 0. total adds up every row and total_spent adds
	 * up only rows with state 1.
	 */
	public static Loader<Cursor> getListTotalLoader(final Context context,
			final long listId) {
		return new CursorDbLoader(context) {

			@Override
			protected Cursor getCursor() {
				SQLiteDatabase db = DatabaseConnection.getOrCreate(getContext())
						.getReadableDatabase();

				// Shared CASE expression for one item's cost. For example, spent 2.5 with amount 0
				// counts 2.5, and spent 2 with amount 3 counts 6. If only the second item is
				// checked, total is 8.5 and total_spent is 6.
				StringBuilder line = new StringBuilder();
				line.append("case when ").append("amount")
						.append(" = 0 then ").append("spent")
						.append(" else ").append("spent").append("*")
						.append("amount").append(" end");

				StringBuilder query = new StringBuilder();
				query.append("select sum(").append(line).append(") as ")
						.append("total")
						.append(", sum( case when ").append("state")
						.append(" = ? then ").append(line)
						.append(" else 0 end) as ").append("total_spent")
						.append(" from ").append("item").append(" where ")
						.append("list_id").append("= ? and ")
						.append("changed").append(" != ?");

				// The bind arguments follow the order of the placeholders: first the state that
				// counts as spent (1), then the list id, then the deleted flag. A list with no
				// visible items gives NULL sums, because SQL sum over no rows is NULL.
				Cursor c = db.rawQuery(
						query.toString(),
						new String[] { Integer.toString(1),
								Long.toString(listId),
								Integer.toString(S.SyncColumns.CHANGE_DEL) });
				// Registering the item address lets the cursor report when items change, so that
				// the totals can be reloaded.
				c.setNotificationUri(getContext().getContentResolver(),
						S.uri.item);
				return c;
			}
		};

	}

	/**
	 * Direct-cursor twin of getListItemsLoader, with the same filter and the same
	 * preference-dependent order. The caller must close the cursor.
	 */
	public static Cursor getListItems(Context context, long id) {
		boolean categories = UserPreferences.isShowCategories(context);
		StringBuilder where = new StringBuilder("list_id");
		where.append(" = ? AND ").append("changed")
				.append(" != ?");
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		return db.query(
				"item",
				null, where.toString(),
				new String[] { Long.toString(id),
						Integer.toString(S.SyncColumns.CHANGE_DEL) }, null, null,
				categories ? "state ASC, category ASC, sort_order ASC"
						: "state ASC, sort_order ASC");
	}

	/**
	 * Counts a list's items that are not soft-deleted. The ORDER BY has no effect on the count.
	 * Returns 0 when no cursor comes back.
	 */
	public static int getListItemsCount(Context context, long id) {
		int count = 0;
		StringBuilder where = new StringBuilder("list_id");
		where.append(" = ? AND ").append("changed")
				.append(" != ?");
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		Cursor data = db.query("item",
				null, where.toString(),
				new String[] { Long.toString(id),
						Integer.toString(S.SyncColumns.CHANGE_DEL) }, null, null,
				"state ASC, category ASC, sort_order ASC");

		if (data != null) {
			count = data.getCount();
			data.close();
		}

		return count;
	}

	/**
	 * Items with an empty name or an empty category are ignored silently, and nothing is written
	 * for them. A new item always starts unchecked (state 0) and flagged CHANGE_NEW.
	 */
	public static void insertItem(Context context, PurchaseListItem data) {
		if (data != null && !TextUtils.isEmpty(data.getName())) {
			if (TextUtils.isEmpty(data.getCategory()))
				return;
			ContentValues cv = new ContentValues();
			cv.put("name", data.getName());
			cv.put("list_id", data.getListId());
			cv.put("spent", data.getPrice());
			cv.put("category", data.getCategory());
			cv.put("measure", data.getMeasure());
			cv.put("state", 0);
			cv.put("changed", S.SyncColumns.CHANGE_NEW);
			cv.put("timestamp", System.currentTimeMillis());
			cv.put("amount", data.getAmount());
			cv.put("priority", data.getPriority());
			cv.put("comment", data.getComment());
			cv.put("currency", data.getCurrency());
			// The new item takes one past the current maximum, and normalizeSort renumbers the
			// list in the same transaction. Example: with orders 1..4 it gets 5, and normalizeSort
			// keeps it after the other items of its state.
			cv.put("sort_order", getMaxOrderNumber(context, data.getListId()) + 1);
			// The catalogue check, the insert and the renumbering run in one transaction, so a
			// failure in any of them leaves neither the item nor the catalogue change. Observers
			// are notified only after endTransaction.
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
					.getWritableDatabase();
			try {
				db.beginTransaction();
				checkCategory(db, data);
				db.insert("item", null, cv);
				normalizeSort(db, data.getListId());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			context.getContentResolver().notifyChange(
					S.uri.item, null);
		}
	}

	/**
	 * Returns the highest sort_order in the list. Rows are counted even when soft-deleted, because
	 * the query does not filter on "changed". For a list with no items, max() gives NULL, which
	 * the cursor reads as 0, so the first item gets order 1.
	 */
	private static int getMaxOrderNumber(Context context, long listId) {
		StringBuilder sb = new StringBuilder();
		sb.append("select max(").append("sort_order").append(") as max")
				.append(" from ").append("item").append(" where ")
				.append("list_id").append("=?");
		String[] vals = new String[] { Long.toString(listId) };

		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		Cursor c = db.rawQuery(sb.toString(), vals);
		int max = 0;
		if (c.moveToFirst()) {
			max = c.getInt(c.getColumnIndex("max"));
		}
		c.close();
		return max;
	}

	/**
	 * Name, comment, amount, price, priority and currency are always overwritten, but measure and
	 * category only when non-empty. The item is then flagged CHANGE_MOD with a new timestamp.
	 */
	public static void updateItem(Context context, PurchaseListItem data) {
		if (data != null && !TextUtils.isEmpty(data.getName())) {
			ContentValues cv = new ContentValues();
			cv.put("name", data.getName());
			cv.put("comment", data.getComment());
			cv.put("amount", data.getAmount());
			cv.put("spent", data.getPrice());
			cv.put("priority", data.getPriority());
			if (!TextUtils.isEmpty(data.getMeasure()))
				cv.put("measure", data.getMeasure());
			cv.put("currency", data.getCurrency());
			if (!TextUtils.isEmpty(data.getCategory()))
				cv.put("category", data.getCategory());
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
					.getWritableDatabase();
			try {
				db.beginTransaction();
				checkCategory(db, data);
				cv.put("changed", S.SyncColumns.CHANGE_MOD);
				cv.put("timestamp", System.currentTimeMillis());
				// The row is written directly here, and then the same values go once more through
				// the content resolver overload. That overload sets CHANGE_MOD again before its
				// own update. Both happen while this method's transaction is open.
				db.update("item", cv,
						"_id=?",
						new String[] { Long.toString(data.getId()) });

				updateItem(context, data.getId(), cv);
				// Renumbering runs in the same transaction, so the list's orders are contiguous
				// again when the edit commits.
				normalizeSort(db, data.getListId());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			context.getContentResolver().notifyChange(
					S.uri.item, null);
		}

	}

	// normalize order numbers according to item order
	public static void normalizeSort(SQLiteDatabase db, long listId) {
		// Uses the defaults: renumbered rows are flagged CHANGE_MOD and the renumbering runs in
		// its own, possibly nested, transaction.
		normalizeSort(db, listId, true, true);
	}

	/**
	 * Reorders the visible items by state and then by their current sort_order, and renumbers them
	 * 1, 2, 3 in that order. Only rows whose number changes are written. For example, unchecked
	 * items at 2 and 5 and a checked item at 3 become 1, 2 and 3. The checked item already has 3,
	 * so it is not touched. A listId of 0 or less renumbers every list's items together in one
	 * sequence.
	 */
	public static void normalizeSort(SQLiteDatabase db, long listId,
			boolean changed, boolean makeTransaction) {

		// sort all items that are not removed
		String[] vals = null;
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append("item");
		// The deleted flag is concatenated into the SQL rather than bound. When listId is not
		// positive, vals stays null because there is then no placeholder.
		sb.append(" where ").append("changed").append(" != ").append(S.SyncColumns.CHANGE_DEL);
		if (listId > 0) {
			sb.append(" AND ").append("list_id").append(" = ?");
			vals = new String[] { Long.toString(listId) };
		}
		sb.append(" order by ").append("state ASC, sort_order ASC");

		try {
			// When makeTransaction is false the caller must already hold a transaction or accept
			// per-row autocommit. In that case this method neither begins, commits nor ends one.
			if (makeTransaction) {
				db.beginTransaction();
			}
			Cursor c = db.rawQuery(sb.toString(), vals);
			int newSort = 1;
			while (c.moveToNext()) {
				int oldSort = Utils.DatabaseUtils.getInt(c, "sort_order");
				if (oldSort != newSort) {
					updateItemSort(db, Utils.DatabaseUtils.getString(c, "_id"),
							newSort, changed);
				}
				newSort++;
			}
			c.close();
			if (makeTransaction) {
				db.setTransactionSuccessful();
			}
		} finally {
			if (makeTransaction) {
				db.endTransaction();
			}
		}
	}

	// depending of the category state, new product will be in the catalog or
	// category will be changed
	public static boolean checkCategory(SQLiteDatabase db, PurchaseListItem data) {
		// Acts only when the item has a category id and its category text differs from the one
		// stored with it. If nothing was stored, the product is added to the catalogue under that
		// category. Otherwise the existing catalogue entry is moved and true is returned. The
		// callers in this class ignore the return value.
		boolean changed = false;
		if (data.getCategoryId() != 0
				&& !TextUtils.equals(data.getCategory(),
						data.getDatabaseCategory())) {
			if (TextUtils.isEmpty(data.getDatabaseCategory())) {
				insertProductIntoCatalog(db, data.getName(),
						data.getCategoryId());
			} else {
				changeProductIntoCatalog(db, data.getName(),
						data.getCategoryId());
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Adds a catalogue product under its capitalized name with origin 1, the same origin that
	 * addCategory and addSpentCategory give to user-created rows.
	 */
	private static void insertProductIntoCatalog(SQLiteDatabase db,
			String productName, long categoryId) {
		ContentValues cv = new ContentValues();
		cv.put("name",
				Utils.TextUtils.capitalize(productName));
		cv.put("origin", 1);
		cv.put("category_id",
				categoryId);
		cv.put("timestamp",
				System.currentTimeMillis());
		db.insert("product_list", null, cv);
	}

	private static void changeProductIntoCatalog(SQLiteDatabase db,
			String productName, long categoryId) {
		// Moves every catalogue row with this name to the new category. If no row matches, nothing
		// changes and no error is reported.
		ContentValues cv = new ContentValues();
		cv.put("category_id",
				categoryId);
		cv.put("timestamp",
				System.currentTimeMillis());
		// Matches the catalog by the capitalized name, as inserts store it.
		db.update("product_list", cv,
				"name=?",
				new String[] { Utils.TextUtils.capitalize(productName) });
	}

	/**
	 * Resolves a category name to its product_cat id for one language, then moves the product with
	 * the overload above. If the category is not found, the id stays 0 and the catalogue is left
	 * as it is. Unlike the other category lookups, lang is bound here without lowercasing.
	 */
	private static void changeProductIntoCatalog(SQLiteDatabase db,
			String lang, String productName, String categoryName) {
		long categoryId = 0;
		StringBuilder buffer = new StringBuilder();
		buffer.append("lang")
				.append(" = ? AND ")
				.append("category")
				.append(" = ?");
		Cursor c = db.query(
				"product_cat",
				S.AutocompleteProducts.COLUMNS_ID,
				buffer.toString(), new String[] { lang, categoryName }, null,
				null, null);
		if (c.moveToFirst()) {
			categoryId = Utils.DatabaseUtils.getLong(c, "_id");
		}
		c.close();
		if (categoryId > 0) {
			changeProductIntoCatalog(db, productName, categoryId);
		}
	}

	/**
	 * Matches the capitalized name exactly.
	 */
	public static boolean isInCatalogue(Context context, String productName) {
		// The name is trimmed before it is capitalized, so " milk" and "milk" look up the same
		// entry. An empty or null name returns false without a query.
		boolean inCatalogue = false;
		if (!TextUtils.isEmpty(productName)) {
			String where = "name = ?";
			String[] vals = new String[] { Utils.TextUtils
					.capitalize(productName.trim()) };
			Cursor data = context.getContentResolver().query(
					S.uri.productCatalogue, null,
					where, vals, null);
			inCatalogue = data.getCount() > 0;
			data.close();
		}
		return inCatalogue;
	}

	static void updateItem(Context context, long id, ContentValues cv) {
		// Writes CHANGE_MOD into the caller's ContentValues as well, so the object passed in is
		// changed by the call. The update goes through the content resolver with the item address.
		cv.put("changed", S.SyncColumns.CHANGE_MOD);
		context.getContentResolver().update(
				S.uri.item,
				cv,
				"_id=?",
				new String[] { Long
						.toString(id) });
	}

	/**
	 * Sets only the item's state. State 1 is what total_spent and removeMarkedItems treat as
	 * marked.
	 */
	public static void markItem(Context context, long itemId, int state) {
		ContentValues cv = new ContentValues();
		cv.put("state", state);
		updateItem(context, itemId, cv);
	}

	public static void setItemsMark(Context context, long listId,
			boolean selected) {
		// Checks or unchecks all visible items of a list in one resolver update.
		ContentValues cv = new ContentValues();
		// to avoid unneeded updates
		int state = selected ? 1 : 0;
		cv.put("state", state);
		cv.put("changed", S.SyncColumns.CHANGE_MOD);
		// The where clause skips soft-deleted items and items already in the target state. For
		// example, checking all items of a list where 3 of 5 are already checked updates only the
		// other 2, and only those are flagged CHANGE_MOD.
		StringBuilder where = new StringBuilder("list_id");
		where.append(" = ? AND ")
				.append("changed")
				.append(" != ? AND ")
				.append("state").append(" != ? ");
		context.getContentResolver().update(
				S.uri.item,
				cv,
				where.toString(),
				new String[] { Long.toString(listId),
						Integer.toString(S.SyncColumns.CHANGE_DEL),
						Integer.toString(state) });
	}

	/**
	 * Soft-deletes every checked item of the list in one update. No "changed" filter is applied,
	 * so items already removed are written again with the same flag.
	 */
	public static void removeMarkedItems(Context context, long listId) {
		ContentValues cv = new ContentValues();
		// marked as removed instead of being deleted
		cv.put("changed", S.SyncColumns.CHANGE_DEL);
		StringBuilder where = new StringBuilder("list_id");
		where.append(" = ? AND ").append("state").append(" = ? ");
		context.getContentResolver().update(
				S.uri.item,
				cv,
				where.toString(),
				new String[] { Long.toString(listId),
						Integer.toString(1) });
	}

	/**
	 * Reads an item row into a PurchaseListItem, or returns null when the id is unknown.
	 * Soft-deleted items are returned too. Amount and price are read as strings, and sort_order
	 * becomes the item's weight, which changeItemOrder relies on.
	 */
	public static PurchaseListItem getItemById(Context context, long itemId) {
		String where = "_id = ?";
		String[] vals = new String[] { Long.toString(itemId) };
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		Cursor c = db.query("item", null, where,
				vals, null, null, null);
		PurchaseListItem item = null;
		if (c.moveToFirst()) {
			item = new PurchaseListItem();
			item.setName(c.getString(c
					.getColumnIndex("name")));
			item.setAmount(c.getString(c
					.getColumnIndex("amount")));
			item.setComment(c.getString(c
					.getColumnIndex("comment")));
			item.setPrice(c.getString(c
					.getColumnIndex("spent")));
			item.setId(c.getInt(c.getColumnIndex("_id")));
			item.setListId(c.getInt(c
					.getColumnIndex("list_id")));
			item.setCategory(c.getString(c
					.getColumnIndex("category")));
			item.setMeasure(c.getString(c
					.getColumnIndex("measure")));
			item.setPriority(c.getInt(c
					.getColumnIndex("priority")));
			item.setCurrency(c.getString(c
					.getColumnIndex("currency")));
			item.setWeight(c.getInt(c
					.getColumnIndex("sort_order")));
		}
		c.close();
		return item;
	}

	// marks the item as removed instead of deleting the row
	public static void setRemovedItem(Context context, long id) {
		// Goes through the content resolver and does not renumber sort_order. The gap it leaves is
		// closed by the next normalizeSort on that list.
		ContentValues cv = new ContentValues();
		cv.put("changed", S.SyncColumns.CHANGE_DEL);
		context.getContentResolver().update(S.uri.item, cv,
				"_id = ?", new String[] { Long.toString(id) });
	}

	// id and name of the product category with origin -1
	public static ContentValues getProductOtherCategory(Context context,
			String lang) {
		// Returns a ContentValues with keys "_id" and "category", taken from the first matching
		// row. Returns null when the lowercased language has no such category.
		ContentValues result = null;

		StringBuilder buffer = new StringBuilder();
		buffer.append("lang")
				.append(" = ? AND ")
				.append("origin")
				.append(" = ?");
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		Cursor c = db
				.query("product_cat",
						S.AutocompleteProducts.COLUMNS_ID_CAT,
						buffer.toString(),
						new String[] { lang.toLowerCase(),
								Integer.toString(-1) },
						null, null, null);
		if (c.moveToFirst()) {
			result = new ContentValues();
			result.put("_id",
					c.getLong(c
							.getColumnIndex("_id")));
			result.put(
					"category",
					c.getString(c
							.getColumnIndex("category")));
		}
		c.close();
		return result;
	}

	/**
	 * Returns 0 when the language has no catch-all category.
	 */
	public static long getProductOtherCategoryId(Context context, String lang) {
		ContentValues result = getProductOtherCategory(context, lang);
		return result == null ? 0 : result
				.getAsLong("_id");
	}

	/**
	 * Returns null when the language has no catch-all category.
	 */
	public static String getProductOtherCategoryName(Context context,
			String lang) {
		ContentValues result = getProductOtherCategory(context, lang);
		return result == null ? null : result
				.getAsString("category");
	}

	// name of the spent category with origin -1
	private static String getSpentsOtherCategoryName(Context context,
			String lang) {
		// Returns the first matching name, or null when the lowercased language has none.
		// deleteSpentCategory then refuses to delete.
		String result = null;
		StringBuilder buffer = new StringBuilder();
		buffer.append("lang")
				.append(" = ? AND ")
				.append("origin")
				.append(" = ?");
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		Cursor c = db.query("spent_categories",
				S.SpentCategories.COLUMNS_NAME,
				buffer.toString(), new String[] { lang.toLowerCase(),
						Integer.toString(-1) }, null,
				null, null);
		if (c.moveToFirst()) {
			result = c.getString(c
					.getColumnIndex("name"));
		}
		c.close();
		return result;
	}

	/**
	 * Refuses with false when the language has no catch-all product category to move things into.
	 * Otherwise the reassignment, the delete and the item update either all commit or all roll
	 * back.
	 */
	public static boolean deleteCategory(Context context, long categoryId,
			String categoryName, String lang) {
		ContentValues none = getProductOtherCategory(context, lang);
		if (none == null) {
			return false;
		}

		// transfer products to 'none' category
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("category_id",
				none.getAsLong("_id"));
		try {
			db.beginTransaction();
			// Catalogue products are re-pointed by category id before the category row is deleted,
			// so none is left referring to a missing category.
			db.update("product_list", cv,
					"category_id=?", new String[] { Long.toString(categoryId) });
			db.delete("product_cat",
					"_id=?",
					new String[] { Long.toString(categoryId) });
			cv.clear();
			cv.put("category",
					none.getAsString("category"));
			cv.put("changed", S.SyncColumns.CHANGE_MOD);
			cv.put("timestamp",
					System.currentTimeMillis());
			// Items hold the category as text, so they are matched by the old name rather than by
			// id. The soft-deleted ones are skipped, and the rest are renamed to the catch-all
			// name and flagged CHANGE_MOD.
			db.update("item", cv,
					"category=? AND changed!=?",
					new String[] { categoryName,
							Integer.toString(S.SyncColumns.CHANGE_DEL) });
			db.setTransactionSuccessful();

			context.getContentResolver().notifyChange(
					S.uri.categories, null);
			context.getContentResolver().notifyChange(
					S.uri.item, null);
		} catch (Exception e) {
			// Any failure returns false. The finally block still runs endTransaction, which rolls
			// back because the success mark was never set, and no notification is sent.
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	//
	// when deletes spent category, the spents saves with the name of the 'none'
	// category
	public static boolean deleteSpentCategory(Context context,
			String categoryName, String lang) {
		boolean result = false;
		// if there is no 'none' category to swap with, the category is not
		// deleted
		String none = getSpentsOtherCategoryName(context, lang);
		if (none != null) {
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
					.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("category", none);
			try {
				db.beginTransaction();
				// Costs are renamed before the category row goes, and both steps share the
				// transaction. The cost rows are not flagged as changed.
				db.update(
						"spent",
						cv,
						"category=?",
						new String[] { categoryName });
				db.delete("spent_categories",
						"name=?",
						new String[] { categoryName });
				db.setTransactionSuccessful();
				context.getContentResolver().notifyChange(
						S.uri.spentCategories, null);
				result = true;
			} catch (Exception e) {
				// On failure result is still false, and endTransaction in finally rolls back the
				// partial work.
				return result;
			} finally {
				db.endTransaction();
			}
		}

		return result;
	}

	/**
	 * The category and its items get the capitalized name. The old name is read first because
	 * items are matched on it.
	 */
	public static void renameCategory(Context context, long categoryId,
			String name) {
		String currentName = null;
		Cursor c = context.getContentResolver().query(
				S.uri.categories,
				new String[] { "category" },
				"_id = ?",
				new String[] { Long.toString(categoryId) }, null);
		// moveToFirst followed by isAfterLast covers an empty cursor, so an unknown id leaves
		// currentName null.
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				currentName = Utils.DatabaseUtils.getString(c,
						"category");
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("category",
				Utils.TextUtils.capitalize(name));
		context.getContentResolver().update(
				S.uri.categories,
				values,
				"_id =?",
				new String[] { Long
						.toString(categoryId) });
		// Items are renamed only when the old name was found. All item rows with that name are
		// matched, including soft-deleted ones and items of any list.
		if (currentName != null) {
			values.clear();
			values.put("category", Utils.TextUtils.capitalize(name));
			context.getContentResolver().update(
					S.uri.item,
					values,
					"category = ?",
					new String[] { currentName });
		}
	}

	/**
	 * Records the creation for statistics and then inserts a user category (origin 1) through the
	 * content resolver.
	 */
	public static void addCategory(Context context, String name, String lang) {
		ShopListStatistics.getInstance().shopListStatistics
				.productCategoryCreated(name);

		ContentValues cv = new ContentValues();
		cv.put("category", Utils.TextUtils.capitalize(name));
		cv.put("lang", lang);
		cv.put("origin", 1);
		context.getContentResolver().insert(
				S.uri.categories, cv);
	}

	/**
	 * Variant for callers that already hold the database, for example inside their own
	 * transaction. It returns the new row id, or -1 if insert fails. Because the write bypasses
	 * the resolver, the category address is notified by hand.
	 */
	public static long addCategory(Context context, SQLiteDatabase db,
			String name, String lang) {
		ShopListStatistics.getInstance().shopListStatistics
				.productCategoryCreated(name);

		ContentValues cv = new ContentValues();
		cv.put("category", Utils.TextUtils.capitalize(name));
		cv.put("lang", lang);
		cv.put("origin", 1);
		long id = db.insert("product_cat", null, cv);
		context.getContentResolver().notifyChange(
				S.uri.categories, null);
		return id;
	}

	/**
	 * Loader for product categories of the lowercased language, in alphabetical order.
	 */
	public static CursorLoader getCategoryLoader(Context context, String lang) {
		StringBuilder where = new StringBuilder();
		where.append("lang").append(" = ?");
		return new CursorLoader(context, S.uri.categories,
				null, where.toString(), new String[] { lang.toLowerCase() },
				"category ASC");
	}

	/**
	 * Cursor twin of getCategoryLoader, and the caller must close it.
	 */
	public static Cursor getCategoryCursor(Context context, String lang) {
		StringBuilder where = new StringBuilder();
		where.append("lang").append(" = ?");
		return context.getContentResolver().query(
				S.uri.categories, null, where.toString(),
				new String[] { lang.toLowerCase() },
				"category ASC");
	}

	/**
	 * Like getCategoryLoader, but origin DESC puts user categories (origin 1) ahead of the
	 * catch-all one (origin -1). Names are alphabetical within each origin.
	 */
	public static CursorLoader getCategoryListLoader(Context context,
			String lang) {
		StringBuilder where = new StringBuilder();
		where.append("lang").append(" = ?");
		return new CursorLoader(context, S.uri.categories,
				null, where.toString(), new String[] { lang.toLowerCase() },
				"origin DESC, category ASC");
	}

	/**
	 * Autocomplete over products_view for one language. GLOB is case-sensitive, so the constraint
	 * is tried twice: once capitalized and once lowercased.
	 */
	public static Cursor getAutocompleteCursor(Context context, String lang,
			CharSequence constraint) {
		StringBuilder where = new StringBuilder();
		where.append("lang")
				.append(" = ? AND ")
				.append("name")
				.append(" IS NOT NULL AND (")
				.append("name")
				.append(" GLOB ? OR ")
				.append("name")
				.append(" GLOB ? )");
		// An empty constraint becomes "", so both patterns are "**" and every non-null name
		// matches. For "mil" the patterns are "*Mil*" and "*mil*", which match "Milk" and "Oat
		// milk" but not "MILK".
		String str = TextUtils.isEmpty(constraint) ? "" : constraint.toString()
				.trim();
		String[] vals = new String[] {
				lang.toLowerCase(),
				"*" + Utils.TextUtils.capitalize(str) + "*",
				"*" + str.toLowerCase() + "*" };
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		Cursor data = db.query(
				"products_view", null,
				where.toString(), vals, null, null,
				"name ASC");
		// The cursor is tied to the category address, so category changes let it report new
		// content.
		data.setNotificationUri(context.getContentResolver(),
				S.uri.categories);
		return data;
	}

	/**
	 * Case-sensitive GLOB over e-mails, with the constraint lowercased to match insertUsedEmail,
	 * which stores addresses in lowercase. An empty constraint matches every stored address.
	 */
	public static Cursor getAutocompleteUsedEmailsCursor(Context context,
			CharSequence constraint) {
		StringBuilder where = new StringBuilder();
		where.append("email")
				.append(" IS NOT NULL AND ")
				.append("email")
				.append(" GLOB ? ");

		String str = TextUtils.isEmpty(constraint) ? "" : constraint.toString()
				.toLowerCase().trim();
		String[] vals = new String[] { "*" + str.toLowerCase() + "*" };

		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		Cursor data = db.query(
				"used_emails", null,
				where.toString(), vals, null, null,
				"email ASC");
		data.setNotificationUri(context.getContentResolver(),
				S.uri.used_emails);
		return data;
	}

	/**
	 * Matches the capitalized constraint as the whole product name.
	 */
	public static CursorLoader getCategoryLoader(Context context, String lang,
			String constraint) {
		// Finds the category of an exact product name through the catalogue address, returning
		// only the category columns and in no set order.
		StringBuilder where = new StringBuilder();
		where.append("lang")
				.append(" = ? AND ")
				.append("name")
				.append(" IS NOT NULL AND ")
				.append("name")
				.append(" = ?");
		String[] vals = new String[] { lang.toLowerCase(),
				Utils.TextUtils.capitalize(constraint) };

		return new CursorLoader(context,
				S.uri.productCatalogue,
				S.AutocompleteProducts.COLUMNS_CATEGORY,
				where.toString(), vals, null);
	}

	/**
	 * Returns the name of the language's first measure by _id, or null when the lowercased
	 * language has none. It takes an open database, so callers can use it while they hold their
	 * own transaction.
	 */
	public static String getDefaultMeasure(SQLiteDatabase db, String lang) {
		String measure = null;
		Cursor data = db.query("measure", null,
				"lang=?",
				new String[] { lang.toLowerCase() }, null, null,
				"_id asc");
		if (data.moveToFirst()) {
			measure = Utils.DatabaseUtils.getString(data, "name");
		}
		data.close();
		return measure;
	}

	/**
	 * Inserts a cost through the content resolver, with the amount stored in "sum" as the given
	 * string and the row flagged CHANGE_NEW.
	 */
	public static void insertCost(Context context, String cost, String comment,
			String category, String lang) {
		ContentValues cv = new ContentValues();
		cv.put("category", category);
		cv.put("sum", cost);
		cv.put("comment", comment);
		cv.put("changed", S.SyncColumns.CHANGE_NEW);
		cv.put("lang", lang);
		context.getContentResolver().insert(S.uri.spent, cv);
	}

	/**
	 * Overwrites category, sum and comment of one cost and flags it CHANGE_MOD.
	 */
	public static void updateCost(Context context, long costId, String cost,
			String comment, String category) {
		ContentValues cv = new ContentValues();
		cv.put("category", category);
		cv.put("sum", cost);
		cv.put("comment", comment);
		cv.put("changed", S.SyncColumns.CHANGE_MOD);
		context.getContentResolver().update(
				S.uri.spent,
				cv,
				"_id = ?",
				new String[] { Long.toString(costId) });
	}

	/**
	 * SQL fragment that turns a column holding Unix seconds into a local-time year-month key in
	 * the form YYYYMM. Costs from the same calendar month therefore share one key.
	 */
	private static String getDateQueryFunction(String field) {
		return " strftime('%Y%m', " + field + ",'unixepoch', 'localtime') ";
	}

	/**
	 * Builds a parenthesized subquery over costs that are not deleted. It yields the month key
	 * under the given alias and sum(sum) as month_sum, so it can be joined as a derived table.
	 */
	private static String getMonthlySpentQuery(String name) {
		return "("
				+ DatabaseUtils.select("spent", "changed != 2", name, null,
						getDateQueryFunction("costdate")
						+ " as " + name, "sum(sum) as month_sum") + ")";
	}

	/**
	 * Loader for all costs that are not soft-deleted, newest costdate first.
	 */
	public static CursorLoader getCostsLoader(Context context) {
		StringBuilder selection = new StringBuilder("changed");
		selection.append(" != ?");
		return new CursorLoader(context, S.uri.spent,
				S.Spent.COLUMNS, selection.toString(),
				new String[] { Integer
						.toString(S.SyncColumns.CHANGE_DEL) },
		        "costdate DESC");
				
	}

	public static Loader<Cursor> getCostsByDateLoader(
			final Context context) {
		// Each cost row is left-joined to its month's row of the monthly subquery on the month
		// key. Every cost then carries its month_sum next to its own fields. The rows come newest
		// first.
		return new CursorDbLoader(context) {

			@Override
			protected Cursor getCursor() {
				String dateGroup = "dtgr";
				// inner query
				String monthly = getMonthlySpentQuery(dateGroup);

				// join query
				String alias = "t";
				String on = alias + "." + dateGroup;
				String group = "dategroup";
				String join = DatabaseUtils.join("left",
						"spent", monthly + " "
								+ alias, on, group);

				// final query
				String where = "changed !=?";
				String order = "costdate DESC";
				String dateFormat = getDateQueryFunction("costdate") + " as " + group;
				String query = DatabaseUtils.select(join, where, null, order,
						"*", dateFormat);

				SQLiteDatabase db = DatabaseConnection.getOrCreate(getContext())
						.getReadableDatabase();
				Cursor c = db.rawQuery(
						query,
						new String[] { Integer
								.toString(S.SyncColumns.CHANGE_DEL) 
								});
				c.setNotificationUri(getContext().getContentResolver(),
						S.uri.spent);
				return c;
			}

			@Override
			public void onContentChanged() {
				super.onContentChanged();
				// reload explicitly whenever the content changes
				forceLoad();
			};
		};
	}

	/**
	 * Gives one row per month and cost category, with the summed amount for that pair. The month's
	 * overall total comes from the joined monthly subquery, and the newest month comes first.
	 */
	public static Loader<Cursor> getCostsByCategoryLoader(
			final Context context) {
		return new CursorDbLoader(context) {

			@Override
			protected Cursor getCursor() {
				String dateGroup = "dtgr";

				// inner query
				String monthly = getMonthlySpentQuery(dateGroup);

				// join query
				String on = "t." + dateGroup;
				String group = "dategroup";
				String join = DatabaseUtils.join("left",
						"spent", monthly + " t", on, group);

				// final query
				String where = "changed !=?";
				String orderBy = group + " DESC";
				// Grouping by month key and then category folds, for example, three grocery costs
				// in one month into a single row whose sum is their total.
				String groupBy = group + ",category";
				String dateFormat = getDateQueryFunction("costdate") + " as " + group;
				String query = DatabaseUtils.select(join, where, groupBy,
						orderBy, "t.*", "category", dateFormat,
						"sum(sum) as sum", "_id");

				SQLiteDatabase db = DatabaseConnection.getOrCreate(getContext())
						.getReadableDatabase();
				Cursor c = db.rawQuery(query,
						new String[] { Integer
								.toString(S.SyncColumns.CHANGE_DEL) });
				c.setNotificationUri(getContext().getContentResolver(),
						S.uri.spent);
				return c;
			}
		};
	}

	/**
	 * Returns an open cursor over the cost row with this id, including a soft-deleted one, and the
	 * caller must close it. No row is found for an unknown id.
	 */
	public static Cursor getCostById(Context context, long id) {
		String where = "_id = ?";
		String[] vals = new String[] { Long.toString(id) };
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		return db.query("spent", null, where,
				vals, null, null, null);
	}

	/**
	 * Loader for cost categories of one language. Here lang is bound as given and not lowercased.
	 * User categories come first, ordered by name or by creation id as requested.
	 */
	public static CursorLoader getSpentCategoryLoader(Context context,
			String lang, boolean isSortByName) {
		return new CursorLoader(context,
				S.uri.spentCategories, null,
				"lang=?",
				new String[] { lang },
				isSortByName ? "origin DESC, name ASC"
						: "origin DESC, _id ASC");
	}

	/**
	 * As with product categories, the category row and its costs get the name capitalized.
	 */
	public static void renameSpentCategory(Context context,
			String currentName, String name) {
		// The old name is matched exactly, so it must be passed as stored. The cost rows renamed
		// below are not flagged as changed.
		ContentValues cv = new ContentValues();
		cv.put("name",
				Utils.TextUtils.capitalize(name));
		context.getContentResolver().update(
				S.uri.spentCategories,
				cv,
				"name=?",
				new String[] { currentName });

		// apply the new name to the existing costs
		cv = new ContentValues();
		cv.put("category", Utils.TextUtils.capitalize(name));
		context.getContentResolver().update(
				S.uri.spent,
				cv,
				"category = ?",
				new String[] { currentName });
	}

	/**
	 * Records the creation for statistics and then inserts a user cost category (origin 1) through
	 * the content resolver.
	 */
	public static void addSpentCategory(Context context, String name,
			String lang) {
		ShopListStatistics.getInstance().shoppingStatistics
				.costsCategoryCreated(name);

		ContentValues cv = new ContentValues();
		cv.put("name",
				Utils.TextUtils.capitalize(name));
		cv.put("lang", lang);
		cv.put("origin", 1);
		context.getContentResolver().insert(
				S.uri.spentCategories, cv);
	}

	// marks the cost as removed instead of deleting the row
	public static void removeSpentSum(Context context, long id) {
		ContentValues cv = new ContentValues();
		cv.put("changed", S.SyncColumns.CHANGE_DEL);
		context.getContentResolver().update(S.uri.spent, cv,
				"_id = ?",
				new String[] { Long.toString(id) });
	}

	// debug helper: logs the items of a list
	public static void dumpList(Context context, String header, long listId) {
		// Items come in getListItems order, so the log shows the current display order with each
		// sort_order.
		Cursor c = getListItems(context, listId);
		Log.d("list dump", header);
		while (c.moveToNext()) {
			String name = Utils.DatabaseUtils.getString(c, "name");
			long id = Utils.DatabaseUtils.getLong(c, "_id");
			int weight = Utils.DatabaseUtils.getInt(c, "sort_order");
			Log.d("list dump",
					String.format("Item. id=%d, name=%s, weight=%d", id, name,
							weight));
		}
		Log.d("list dump", "end of " + header);
		c.close();
	}

	/**
	 * Moves one item to the position of another in the same list by shifting the items in between
	 * by one. The moved item takes the target's sort_order, and normalizeSort then renumbers the
	 * list. An empty language returns at once.
	 */
	public static void changeItemOrder(Context context, String lang,
			long movingId, long dropTargetId) {
		if (TextUtils.isEmpty(lang))
			return;
		PurchaseListItem fromItem = getItemById(context, movingId);
		PurchaseListItem toItem = getItemById(context, dropTargetId);
		assert fromItem.getListId() == toItem.getListId();
		long listId = fromItem.getListId();

		int fromOrder = fromItem.getWeight();
		int toOrder = toItem.getWeight();

		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();

		try {
			db.beginTransaction();
			// change order of neighbors sort orders first
			if (fromOrder < toOrder) {
				Cursor c = db
						.query("item", new String[] {
						"_id", "sort_order" },
						"sort_order > ? AND sort_order <= ? AND list_id = ? AND changed != 2",
						new String[] {
						Integer.toString(fromOrder),
						Integer.toString(toOrder), Long.toString(listId) },
								null, null, null);
				if (c != null) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						changeItemWeight(db, context, c.getLong(0),
								c.getInt(1) - 1);
						c.moveToNext();
					}
					c.close();
				}
			} else {
				Cursor c = db
						.query("item", new String[] {
						"_id", "sort_order" },
						"sort_order >= ? AND sort_order < ? AND list_id = ? AND changed != 2",
						new String[] {
						Integer.toString(toOrder),
						Integer.toString(fromOrder), Long.toString(listId) },
								null, null, null);
				if (c != null) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						changeItemWeight(db, context, c.getLong(0),
								c.getInt(1) + 1);
						c.moveToNext();
					}
					c.close();
				}
			}

			ContentValues cv = new ContentValues();
			cv.put("sort_order", toItem.getWeight());
			cv.put("changed", S.SyncColumns.CHANGE_MOD);
			cv.put("timestamp", System.currentTimeMillis());
			// Dropping onto an item of another category moves the dragged item into that category
			// and re-files its catalogue product as well.
			if (!TextUtils.equals(fromItem.getCategory(),
					toItem.getCategory())) {
				cv.put("category", toItem.getCategory());
				changeProductIntoCatalog(db, lang, fromItem.getName(),
						toItem.getCategory());
			}
			db.update("item", cv, "_id =?",
					new String[] { Long.toString(fromItem.getId()) });
			// Renumbering runs inside the same transaction, so the moved orders become a
			// contiguous 1..n sequence before commit.
			normalizeSort(db, listId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		context.getContentResolver().notifyChange(
				S.uri.item, null);
	}

	/**
	 * Writes one item's new sort_order for changeItemOrder. It always flags the row CHANGE_MOD
	 * with a new timestamp.
	 */
	private static void changeItemWeight(SQLiteDatabase db, Context context,
			long id, int weight) {
		ContentValues cv = new ContentValues();
		cv.put("sort_order", weight);
		cv.put("changed", S.SyncColumns.CHANGE_MOD);
		cv.put("timestamp", System.currentTimeMillis());
		db.update("item", cv, "_id =?",
				new String[] { Long.toString(id) });
	}

	/**
	 * Writes one item's new sort_order for normalizeSort. The CHANGE_MOD flag and timestamp are
	 * added only when changed is true.
	 */
	private static void updateItemSort(SQLiteDatabase db, String itemId,
			int newValue, boolean changed) {
		ContentValues cv = new ContentValues();
		cv.put("sort_order", newValue);
		if (changed) {
			cv.put("changed", S.SyncColumns.CHANGE_MOD);
			cv.put("timestamp", System.currentTimeMillis());
		}
		db.update("item", cv, "_id =?", new String[] { itemId });
	}

	/**
	 * Copies a template into a new ordinary list and returns the new list's id. Returns -1 when
	 * the template does not exist. The statistics and the event are recorded before the template
	 * is looked up, so they are counted even then.
	 */
	public static long createListFromTemplate(Context context, long templateId) {
		ShopListStatistics.getInstance().shopListStatistics
				.createListFromTemplate();
		Capptain.event(context, "LIST_FROM_TEMPLATE");
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		long id = -1;
		ShopListItem template = DatabaseAccessor.getListById(context,
				templateId);
		if (template == null) {
			return -1;
		}
		// The template object read from the database is reused as the new list, so these setters
		// change only the copy that is about to be inserted.
		template.setTemplate(false);
		try {

			db.beginTransaction();

			// The new list's name is the template name plus " - " and the date text from the
			// preferences, and it gets a fresh random color.
			template.setName(template.getName() + " - "
						+ UserPreferences.getDateForTemplate(context));
			template.setColor(ColorUtils.generateRandomColor(context));
			ShopListItem item = insertList(context, template);
			if (item != null)
				id = item.getId();
			// Only items that are not soft-deleted are copied. Each copy starts unchecked and
			// flagged CHANGE_NEW, and keeps its sort_order so the template's order carries over.
			Cursor c = getListItems(context, templateId);
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("name", Utils.DatabaseUtils.getString(c, "name"));
				cv.put("list_id", id);
				cv.put("spent", Utils.DatabaseUtils.getDouble(c, "spent"));
				cv.put("category", Utils.DatabaseUtils.getString(c, "category"));
				cv.put("measure", Utils.DatabaseUtils.getString(c, "measure"));
				cv.put("state", 0);
				cv.put("changed", S.SyncColumns.CHANGE_NEW);
				cv.put("timestamp", System.currentTimeMillis());
				cv.put("amount", Utils.DatabaseUtils.getDouble(c, "amount"));
				cv.put("priority", Utils.DatabaseUtils.getInt(c, "priority"));
				cv.put("currency", Utils.DatabaseUtils.getString(c, "currency"));
				cv.put("comment", Utils.DatabaseUtils.getString(c, "comment"));

				cv.put("sort_order",
						Utils.DatabaseUtils.getInt(c, "sort_order"));
				db.insert("item", null, cv);
			}
			c.close();
			db.setTransactionSuccessful();
			// Only the list address is notified, after the success mark and before the transaction
			// ends.
			context.getContentResolver().notifyChange(
					S.uri.list, null);
		} finally {
			db.endTransaction();
		}

		return id;
	}

	/**
	 * As in the list copy, sort_order is kept; the template row gets no color. Returns 0 when
	 * the source list is missing.
	 */
	public static long createTemplateFromList(Context context, long listId) {
		ShopListStatistics.getInstance().shopListStatistics.createTemplate();
		Capptain.event(context, "SAVE_TEMPLATE");
		SQLiteDatabase db = DatabaseConnection.getOrCreate(context)
				.getWritableDatabase();
		// The new template row takes the list's name and language but not its color, and is marked
		// is_template 1.
		long id = 0;
		ShopListItem list = DatabaseAccessor.getListById(context, listId);
		if (list == null) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put("name", list.getName());
		cv.put("lang", list.getLang());
		cv.put("changed", S.SyncColumns.CHANGE_NEW);
		cv.put("timestamp", System.currentTimeMillis());
		cv.put("is_template", 1);
		try {
			db.beginTransaction();

			id = db.insert("list", null, cv);

			// The copied items are reset to unchecked and CHANGE_NEW, just like in
			// createListFromTemplate.
			Cursor c = db.query("item", S.Item.COLUMNS,
					"list_id = ? AND changed != 2",
					new String[] { Long.toString(listId) }, null, null,
					"state ASC, category ASC, sort_order ASC");
			while (c.moveToNext()) {
				cv.clear();
				cv.put("name", Utils.DatabaseUtils.getString(c, "name"));
				cv.put("list_id", id);
				cv.put("spent", Utils.DatabaseUtils.getDouble(c, "spent"));
				cv.put("category", Utils.DatabaseUtils.getString(c, "category"));
				cv.put("measure", Utils.DatabaseUtils.getString(c, "measure"));
				cv.put("state", 0);
				cv.put("changed", S.SyncColumns.CHANGE_NEW);
				cv.put("timestamp", System.currentTimeMillis());
				cv.put("amount", Utils.DatabaseUtils.getDouble(c, "amount"));
				cv.put("priority", Utils.DatabaseUtils.getInt(c, "priority"));
				cv.put("currency", Utils.DatabaseUtils.getString(c, "currency"));
				cv.put("comment", Utils.DatabaseUtils.getString(c, "comment"));
				cv.put("sort_order",
						Utils.DatabaseUtils.getInt(c, "sort_order"));
				db.insert("item", null, cv);
			}
			c.close();
			db.setTransactionSuccessful();
			context.getContentResolver().notifyChange(
					S.uri.list, null);
		} finally {
			db.endTransaction();
		}

		return id;

	}

	/**
	 * Stores the address lowercased so that the lowercase autocomplete GLOB finds it. Empty input
	 * is ignored.
	 */
	public static void insertUsedEmail(Context context, String email) {
		if (!TextUtils.isEmpty(email)) {
			ContentValues cv = new ContentValues();
			cv.put("email", email.toLowerCase());
			context.getContentResolver().insert(
					S.uri.used_emails, cv);
		}
	}

	/**
	 * Loader for all stored e-mail addresses, in alphabetical order.
	 */
	public static CursorLoader getUserEmailsLoader(Context context) {
		return new CursorLoader(context,
				S.uri.used_emails,
				S.UsedEmails.COLUMNS_NAME, null, null, 
				"email ASC");
	}

	/**
	 * Reads the sync_id of a list through the content resolver. Returns 0 when the list is unknown
	 * or no cursor comes back, and the cursor is closed on both paths.
	 */
	public static long getListSyncIdById(Context context, long id) {
		long syncId = 0;
		Cursor c = context.getContentResolver().query(
				S.uri.list, S.List.COLUMNS_ID,
				"_id =? ", new String[] { Long.toString(id) }, null);
		if (c != null && c.getCount() != 0) {
			syncId = Utils.DatabaseUtils.getLong(c, "sync_id");
			c.close();
		} else {
			syncId = 0;
			if (c != null)
				c.close();
		}
		return syncId;
	}

	/**
	 * Looks up a product's catalogue category by exact name. Returns null for empty input or when
	 * the product is unknown.
	 */
	public static String getCategoryByName(Context context,
			String productName) {
		String category = null;
		if (!TextUtils.isEmpty(productName)) {
			// Only the first character is uppercased after trimming, and the rest is kept as
			// typed. For example, "  milk " becomes "Milk".
			productName = productName.trim();
			char first = productName.charAt(0);
			first = Character.toUpperCase(first);
			productName = first + productName.substring(1);
			Cursor c = context.getContentResolver().query(
					S.uri.productCatalogue, null,
					"name = ? ",
					new String[] { productName }, null);
			if (c != null && c.getCount() > 0 && c.moveToFirst()) {
				category = Utils.DatabaseUtils.getString(c, "category");
			}
			c.close();
		}
		return category;
	}

	/**
	 * Deletes all lists, items and used e-mails; costs are deleted too when
	 * clearAll is set.
	 * 
	 * @param context
	 */
	public static void clearUserData(Context context, boolean clearAll) {
		// These deletes go through the content resolver with a null selection, so every row of
		// each table is removed rather than soft-deleted.
		context.getContentResolver().delete(S.uri.list,
				null, null);
		context.getContentResolver().delete(S.uri.item,
				null, null);
		context.getContentResolver().delete(S.uri.used_emails,
				null, null);
		if(clearAll)
		context.getContentResolver()
				.delete(
						S.uri.spent,
						null,
						null);
	}
	
	// builds the text of the list's unchecked items for sending by sms
	public static String getListToSms(Context context, String listName, long listId,
			boolean allowPriceComment) {
		StringBuffer buffer = new StringBuffer(listName);
		// Only unchecked items (state 0) that are not soft-deleted are included, in display order.
		String selection = "list_id = ? AND state = ? AND changed <> ?";
		
		String[] selectionArgs = new String[] {Long.toString(listId),
				Long.toString(0L), Integer.toString(S.SyncColumns.CHANGE_DEL)};
		
		Cursor c = context.getContentResolver().query(S.uri.item, 
				null, 
				selection, 
				selectionArgs, 
				"state ASC, sort_order ASC");
		if (c == null) {
			return null;
		}
		
		boolean isFirstItem = true;
		while (c.moveToNext()) {
			String name = Utils.DatabaseUtils.getString(c, "name");
			double amount = Utils.DatabaseUtils.getDouble(c, "amount");
			String comment = Utils.DatabaseUtils.getString(c, "comment");
			String measure = Utils.DatabaseUtils.getString(c, "measure");
			
			// Items without a name are skipped and do not count as the first item, so they never
			// cause a stray separator.
			if (!TextUtils.isEmpty(name)) {
				if (!isFirstItem) {
					buffer.append(itemSeparator);
				}
				isFirstItem = false;
				buffer.append(name);
				// An amount of 0 leaves out both amount and measure. Whole amounts print without
				// decimals, so 2.0 appears as "2" and 1.5 as "1.5", and the measure follows with
				// no space, as in "Milk 2l".
				if (amount != 0) {
					buffer.append(amountSeparator);
					buffer.append((int)amount == amount ? (("" + (int)amount)) : (""+amount));
					if (!TextUtils.isEmpty(measure)) {
						buffer.append(measure);
					}
				}
				// A comment is added only when allowPriceComment is set, in the form " (fat)".
				if (!TextUtils.isEmpty(comment) && allowPriceComment) {
					buffer.append(" (");
					buffer.append(comment);
					buffer.append(commentRightSeparator);
				}
			}
		}
		c.close();
		return buffer.toString();
	}
	
	/**
	 * Creates a default list in the given language and inserts the items into
	 * it, last item first.
	 * @param context
	 * @param lang
	 * @return 
	 */
	public static ShopListItem insertList(Context context, String lang, PurchaseListItem[] items) {
		// The default list is inserted first with the preferences' language. setLang then changes
		// only the returned object, not the stored row.
		ShopListItem list = Logic.createDefaultList(context, true);
		list.setLang(lang);
		if (list.getLang() == null || items == null) {
			return list;
		}
		// insertItem appends each item after the current highest sort_order. Going backwards over
		// [A, B, C] therefore gives C, B, A the orders 1, 2, 3, so the last parsed item is listed
		// first. Null entries are skipped, and insertItem drops items without a category.
		for (int i = items.length-1; i >= 0; --i ) {
			PurchaseListItem data = items[i];
			if (data == null) {
				continue;
			}
			data.setListId(list.getId());
			DatabaseAccessor.insertItem(context, data);
		}
		return list;
	}
	
	/**
	 * The localized "buy" word followed by a space is passed to the SMS parser as the prefix. The
	 * parsed items go into a new default list in the user's language.
	 */
	public static ShopListItem insertFromSMS(Context context, String title, String message) {
		String lang = UserPreferences.getLanguage(context);
		String prefix = context.getString(R.string.buy) + " ";
		PurchaseListItem[] items = SMSParser.parseSms(context, prefix, message, lang);
		return insertList(context, lang, items);
	}
	
	public static class Logic {
		/**
		 * Creates a list named and localized from the user preferences, with a random color, and
		 * stores it through insertList. Returns null when insertList fails, for example when the
		 * default name is empty. The list address is notified only when notify is true.
		 */
		public static ShopListItem createDefaultList(Context context, boolean notify) {
			ShopListItem result = new ShopListItem();
			result.setName(UserPreferences.getDefaultListName(context));
			result.setLang(UserPreferences.getLanguage(context));
			int color = ColorUtils.generateRandomColor(context);
			result.setColor(color);
			result = DatabaseAccessor.insertList(context, result);
			if (notify)
			context.getContentResolver().notifyChange(S.uri.list, null);
			return result;
		}
		/**
		 * Same as above, without notifying observers.
		 */
		public static ShopListItem createDefaultList(Context context) {
			return createDefaultList(context, false);
		};
	}

}
