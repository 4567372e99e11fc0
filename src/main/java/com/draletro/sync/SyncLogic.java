/*
 * Synchronizes local shopping lists, cost entries and the product catalogue with a server. For
 * lists and costs, local changes are read from SQLite into JSON and sent through ListHttpUtils
 * with the account token. The server's remaps, removals and changed records are then applied in
 * one database transaction, and content observers are notified. After a list sync, the server's
 * changed lists are compared with the lists changed locally, and a notification broadcast is sent
 * for the remote ones. The catalogue path replaces the server-origin categories and products of
 * one language when the server has a newer version.
 */
package com.draletro.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.draletro.db.DatabaseAccessor;
import com.draletro.db.DatabaseConnection;
import com.draletro.db.PurchaseListItem;
import com.draletro.db.S;
import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.settings.UserAccountManager;
import com.draletro.settings.UserPreferences;
import com.draletro.sync.web.BaseRequestCallback;
import com.draletro.sync.web.ListHttpUtils;
import com.draletro.sync.web.entities.CatalogueObject;
import com.draletro.sync.web.entities.CostInfo;
import com.draletro.sync.web.entities.ListSyncInfo;
import com.draletro.sync.web.entities.SyncCatalogueEntity;
import com.draletro.sync.web.entities.SyncCostsServerContainer;
import com.draletro.sync.web.entities.SyncServerDataContainer;
import com.draletro.util.ColorUtils;
import com.draletro.util.LangUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods. syncShoppingLists, syncCosts and syncCatalog are static synchronized,
 * so they share the class lock and never run at the same time; the nested classes hold the
 * per-table steps.
 */
public class SyncLogic {
	
	private static final String TAG = "SyncLogic";

    /**
     * Action of the broadcast sent when other parties changed lists; it carries
     * PARAM_NOTIFICATION_TEXT and, when available, PARAM_NOTIFICATION_LISTID.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.draletro.sync.SyncLogic.ACTION_SHOW_NOTIFICATION";

    public static final String PARAM_NOTIFICATION_TEXT = "com.draletro.sync.SyncLogic.PARAM_NOTIFICATION_TEXT";

    public static final String PARAM_NOTIFICATION_LISTID = "com.draletro.sync.SyncLogic.PARAM_NOTIFICATION_LISTID";

	/**
	 * Both syncs are called before the check, so costs are synced even when the list sync fails.
	 * Returns true only when each call returned a container whose error code is 0.
	 */
	public static boolean forceSyncListsAndCosts(Context context) {
		SyncServerDataContainer listsResult = syncShoppingLists(context);
		SyncCostsServerContainer costsResult = syncCosts(context);
		
		return listsResult != null && listsResult.getErrorCode() == 0 
				&& costsResult != null && costsResult.getErrorCode() == 0;
	}	

	/**
	 * Returns the server container, null when its changes could not be applied, or whatever
	 * ListHttpUtils returned when the request failed.
	 */
	public static synchronized SyncServerDataContainer syncShoppingLists(Context context) {		
		// syncTime is taken before local changes are read; rows with an older timestamp are later
		// treated as sent, and rows touched after it are kept as local edits.
		final long syncTime = System.currentTimeMillis();
		// Besides building the JSON, this call already deletes, locally, the lists and items that
		// were deleted before they were ever synced.
		final JSONObject localListsChanges = ListSync.getShoppingListsChanges(context, syncTime);
		
		// The callback only prints errors; the result comes back as the return value of the call.
		final SyncServerDataContainer result = ListHttpUtils.syncLists(context, UserAccountManager.getToken(context), 
				localListsChanges, new BaseRequestCallback<SyncServerDataContainer>() {
			@Override
			public void onError(Throwable t) { t.printStackTrace(); }
		});
		
		if (result != null && result.getErrorCode() == 0) {
			System.out.println("ser: " + new Gson().toJson(result));
			// Remote changes are applied first because storeList fills in local IDs and the
			// created flag on the changed lists, and the notification step reads them. If they
			// cannot be applied, the sync counts as failed.
			if (!ListSync.applyRemoteListChanges(context, result, syncTime)) {
				return null;
			}
			// Must run after the remote changes are applied, because the IDs are mapped through
			// the server remap and are compared with the server IDs of changed lists.
			ArrayList<Long> localChangedListIds = getLocalChangedListIds(localListsChanges, result);
			showNotifications(context, localChangedListIds, result);
		}
		return result;
	}

    /**
     * Gets IDs of lists, which were (potentially) changed locally.
     */
    private static ArrayList<Long> getLocalChangedListIds(JSONObject localListsChanges, SyncServerDataContainer syncResult) {
        // Counts a list only when its JSON has a non-empty insert, delete or update array, so a
        // list whose only change is its name or color does not count here. On a JSONException, the
        // IDs collected so far are returned.
        ArrayList<Long> result = new ArrayList<Long>();
        try {
            JSONArray listsArray = localListsChanges.getJSONArray("lists");
            for (int i = 0; i < listsArray.length(); i++) {
                JSONObject listObj = listsArray.getJSONObject(i);
                if ((listObj.optJSONArray("insert") != null && listObj.optJSONArray("insert").length() > 0)
                        || (listObj.optJSONArray("delete") != null && listObj.optJSONArray("delete").length() > 0)
                        || (listObj.optJSONArray("update") != null && listObj.optJSONArray("update").length() > 0)) {
                    // "id" holds the list's sync ID, as written by putListInfo, not its local _id.
                    long listId = listObj.getLong("id");
                    // List ID could be remapped in the sync result, so look it up in the remapping list.
                    listId = applyListIdRemap(listId, syncResult);
                    result.add(listId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps an ID through the server remap and returns it unchanged when there is no mapping. For
     * example, with a remap of {-5 → 120}, -5 becomes 120 and 7 stays 7.
     */
    private static long applyListIdRemap(long listId, SyncServerDataContainer syncResult) {
        if (syncResult != null && syncResult.getRemap() != null
                && syncResult.getRemap().containsKey(listId)) {
            return syncResult.getRemap().get(listId);
        }
        else {
            return listId;
        }
    }

    /**
     * Checks whether it's okay to send sync notifications and if it is, shows sync notifications.
     */
    private static void showNotifications(Context context, ArrayList<Long> localChangedListIds, SyncServerDataContainer syncResult) {
        // If a list was not changed locally, someone else added or changed a list shared with the cloud account

        // Only proceed if notifications are enabled in settings, there is a sync result without error and it has changed lists
        if (!UserAccountManager.isAccountSyncNotificationsEnabled(context)) {
            return;
        }
        if (syncResult == null || syncResult.getErrorCode() != 0) {
            return;
        }
        if (syncResult.getChangedLists() == null || syncResult.getChangedLists().length == 0) {
            return;
        }

        ArrayList<ListSyncInfo> remoteChanges = new ArrayList<ListSyncInfo>();

        // Compare list IDs changed locally with list IDs in the sync pack
        for (ListSyncInfo rlst : syncResult.getChangedLists()) {
            // Any changed list whose ID is not among the local ones is taken as changed by someone
            // else.
            if (!localChangedListIds.contains(rlst.getId())) {
                remoteChanges.add(rlst);
            }
        }
        if (remoteChanges.size() == 0) {
            // no remote changes detected, so there is nothing to show at notifications
            return;
        }
        else if (remoteChanges.size() == 1) {
            // Single list remote change
            ListSyncInfo listChange = remoteChanges.get(0);
            // The single-list text names the list and can carry its local ID.
            showOneListNotifications(context, listChange);
        }
        else {
            // More than one list remote changed
            // Count number of changed and created lists
            int countChangedLists = 0;
            int countCreatedLists = 0;
            // isCreated is set by storeList when no local list with that sync ID existed. For
            // example, one created and two changed lists give countChangedLists 2 and
            // countCreatedLists 1.
            for (ListSyncInfo lst : remoteChanges) {
                if (lst.getIsCreated()) {
                    countCreatedLists += 1;
                }
                else {
                    countChangedLists += 1;
                }
            }
            if (countChangedLists != 0 || countCreatedLists != 0) {
                showManyListNotifications(context, countChangedLists, countCreatedLists);
            }
        }
    }

    /**
     * Picks the text: a created list with the new-list flag is "shared", a created list without it
     * is "created", and anything else is "changed". The list name is filled into the string
     * resource.
     */
    private static void showOneListNotifications(Context context, ListSyncInfo listChange) {
        int resId = 0;
        if (listChange.getIsCreated()) {
            if (listChange.getNewListFlag()) {
                resId = R.string.sync_notification_one_shared;
            }
            else {
                resId = R.string.sync_notification_one_created;
            }
        }
        else {
            resId = R.string.sync_notification_one_changed;
        }
        String what = String.format(context.getResources().getString(resId), listChange.getName());
        Intent intent = new Intent(ACTION_SHOW_NOTIFICATION);
        intent.putExtra(PARAM_NOTIFICATION_TEXT, what);
        // If feature for multiple lists is available, put the local list ID
        if (Features.isFeatureAvailable(context, "FeatureId_MultipleListsAndTemplates")) {
            // The local ID is valid here because storeList has set it during
            // applyRemoteListChanges, which runs before notifications.
            intent.putExtra(PARAM_NOTIFICATION_LISTID, listChange.getLocalId());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Unlike the single-list case, no list ID is attached, because several lists are involved.
     */
    private static void showManyListNotifications(Context context, int countChangedLists, int countCreatedLists) {
        String what = formatManyListNotificationText(context, countChangedLists, countCreatedLists);
        Intent intent = new Intent(ACTION_SHOW_NOTIFICATION);
        intent.putExtra(PARAM_NOTIFICATION_TEXT, what);
        context.sendBroadcast(intent);
    }

    /**
     * Each non-zero count picks one of three plural string resources, through the form that
     * LangUtils.getNumberForm returns, and formats the count into it. The changed part goes first,
     * followed by the created part, as in "<changed text>, <created text>". Returns null when both
     * counts are 0.
     */
    private static String formatManyListNotificationText(Context context, int countChangedLists, int countCreatedLists) {
        String suffix1 = null;
        String suffix2 = null;
        if (countCreatedLists > 0) {
            int resourceId = 0;
            switch (LangUtils.getNumberForm(countCreatedLists)) {
                case As1:
                    resourceId = R.string.sync_notification_many_created1;
                    break;
                case As2:
                    resourceId = R.string.sync_notification_many_created2;
                    break;
                case As5:
                    resourceId = R.string.sync_notification_many_created5;
                    break;
            }
            suffix1 = context.getResources().getString(resourceId, countCreatedLists);
        }
        if (countChangedLists > 0) {
            int resourceId = 0;
            switch (LangUtils.getNumberForm(countChangedLists)) {
                case As1:
                    resourceId = R.string.sync_notification_many_changed1;
                    break;
                case As2:
                    resourceId = R.string.sync_notification_many_changed2;
                    break;
                case As5:
                    resourceId = R.string.sync_notification_many_changed5;
                    break;
            }
            suffix2 = context.getResources().getString(resourceId, countChangedLists);
        }
        // Now combine suffixes
        if (suffix1 == null && suffix2 == null) {
            return null;
        }
        else if (suffix1 != null) {
            if (suffix2 == null) {
                return suffix1;
            }
            // Make lowercase first letter of the created part, which goes second
            suffix1 = suffix1.substring(0, 1).toLowerCase() + suffix1.substring(1);
            return String.format("%s, %s", suffix2, suffix1);
        }
        else {
            return suffix2;
        }
    }


    /**
     * Costs use a server sequence number instead of per-list sequences. Local changes are applied
     * whenever the server sequence has grown, and the error code is not checked on this path.
     */
    public static synchronized SyncCostsServerContainer syncCosts(Context context) {
		final long syncTime = System.currentTimeMillis();
		JSONObject costs = CostsSync.getCostsChanges(context, syncTime);
		System.out.println("costs local: " + costs);
		// Read before the request so that it can be compared with the sequence the server returns.
		// For example, local 10 and server 12 apply the changes, while local 10 and server 10
		// leave the table as is.
		final long seq = UserAccountManager.getCostsSequence(context);
		SyncCostsServerContainer result = ListHttpUtils.syncCosts(context, UserAccountManager.getToken(context), seq ,costs, new BaseRequestCallback<SyncCostsServerContainer>() {
			@Override
			public void onError(Throwable t) { t.printStackTrace(); }
		});
		
		if (result != null) {
			System.out.println("ser: " + new Gson().toJson(result));
			if (seq < result.getSequence()) {
				CostsSync.applyRemoteCostsChanges(context, result, syncTime);
			}
		}
		return result;		
	}

	/**
	 * The catalogue version is stored per language. Changes are applied only when the server
	 * version is greater than the stored one, and the method returns true in every case.
	 */
	public synchronized static boolean syncCatalog(Context context) {
		String lang = UserPreferences.getLanguage(context);
		long version = UserPreferences.getCatalogueVersion(context, lang);
		
		SyncCatalogueEntity result = ListHttpUtils.syncCatalogue(context, version, lang, new BaseRequestCallback<SyncCatalogueEntity>() {
			@Override
			public void onError(Throwable t) { t.printStackTrace(); }
		});
		
		if (result != null && version < result.getVersion()) {
			acceptCatalogueChanges(context, result);
		}
		
		return true;
		
	}

	/**
	 * Replaces every origin-0 category and product of the catalogue language with the server
	 * items. Does nothing when there are no items.
	 */
	static void acceptCatalogueChanges(Context context, SyncCatalogueEntity catalogueEntity) {
		CatalogueObject[] catalogueObjects = catalogueEntity.getItems();
		String catalogLang = catalogueEntity.getLang();
		if (catalogueObjects != null && catalogueObjects.length > 0) {
			// Sorting by category makes items of one category adjacent, so the loop below inserts
			// each category row once and reuses its ID for the products that follow.
			java.util.Arrays.sort(catalogueObjects, new ListSync.CategoryComparator());
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context).getReadableDatabase();
			try {
				db.beginTransaction();
				
				// Products are deleted before their categories because the subquery finds them
				// through the category rows that are about to be removed.
				db.execSQL("delete from " + "product_list" +
						" where " + "category_id" + " in (select " + "_id" +
						" from " + "product_cat" +
						" where " + "origin" + "==? and " + "lang" + "=?)",
						new Object[] { Integer.valueOf(0), catalogLang });
				
				db.delete("product_cat", "origin" + "==? and " + "lang" + "=?",
						new String[] { Integer.toString(0), catalogLang });
				
				long catId = 0;
				String currentCategory = null;
				ContentValues cv = new ContentValues();

				for (int i = 0; i < catalogueObjects.length; i++) {
					CatalogueObject catObject = catalogueObjects[i];
					
					// On the first item currentCategory is null, so equals is false and a category
					// row is always inserted; getCategory must not return null.
					if (!catObject.getCategory().equals(currentCategory)) {
						cv.clear();
						cv.put("category", catObject.getCategory());
						cv.put("lang", catalogLang);
						cv.put("origin", 0);
						// With CONFLICT_IGNORE a conflicting row is skipped and -1 is returned,
						// which is only logged.
						catId = db.insertWithOnConflict("product_cat", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
						if (catId == -1) {
							System.out.println("couldn'r insert " + catObject.getCategory());
						}
					}
					currentCategory = catObject.getCategory();
					 
					cv.clear();
					String value = catObject.getName();
					// An item with an empty name contributes only its category.
					if (!TextUtils.isEmpty(value)) {
						cv.put("category_id", catId);
						cv.put("name", value);
						cv.put("origin", 0);
						long itemId = db.insertWithOnConflict("product_list", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
						if (itemId == -1) {
							System.out.println("couldn'r insert " + value);
						}
					}
				}
				db.setTransactionSuccessful();				
				// The new version is saved only when every statement above ran without an
				// exception.
				UserPreferences.setCatalogueVersion(context, catalogueEntity.getVersion(), catalogLang);
			} finally {
				db.endTransaction();
			}
			// Observers are told after the transaction has ended.
			context.getContentResolver().notifyChange(S.uri.categories, null);
		}
	}

	/**
	 * Collects local changes from the "spent" table and applies the server's cost records to it.
	 */
	static class CostsSync {


		/**
		 * Reads every cost row, newest date first. New rows and modified rows without a positive
		 * sync_id become inserts, and modified rows with a positive sync_id become updates.
		 * Deleted rows with a positive sync_id are sent by their sync ID; deleted rows without one
		 * are removed locally, since the server never had them. Empty arrays are left out of the
		 * result.
		 */
		private static JSONObject getCostsChanges(Context context, long currentTimeMillis) {

			JSONObject result = new JSONObject();
			JSONArray delete = new JSONArray();
			JSONArray insert = new JSONArray();
			JSONArray update = new JSONArray();

			StringBuilder idsToRemove = new StringBuilder();
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context).getReadableDatabase();
			Cursor c = db.query("spent", null, null, null, null, null, "costdate" + " DESC");
			try {
				while (c.moveToNext()) {
					int changed = Utils.DatabaseUtils.getInt(c, "changed");
					long sync_id = Utils.DatabaseUtils.getLong(c, "sync_id");
					long id = Utils.DatabaseUtils.getLong(c, "_id");
					// changed: 0 - inserted, 1 - updated, 2 - removed
					switch (changed) {
					case S.SyncColumns.CHANGE_NEW:
						insert.put(getCostInfo(c));
						break;
					case S.SyncColumns.CHANGE_MOD:
						// A positive sync_id marks a row the server already knows.
						if (sync_id > 0) {
							update.put(getCostInfo(c));
						} else {
							insert.put(getCostInfo(c));
						}
						break;
					case S.SyncColumns.CHANGE_DEL:
						if (sync_id > 0) {
							delete.put(sync_id);
						} else {
							if (idsToRemove.length() > 0) {
								idsToRemove.append(", ");
							}
							idsToRemove.append(id);
						}
						break;
					}
				}
				if (delete.length() > 0) {
					result.put("delete", delete);
				}
				if (insert.length() > 0) {
					result.put("insert", insert);
				}
				if (update.length() > 0) {
					result.put("update", update);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
			try {
				db.beginTransaction();
				// idsToRemove is a comma-separated list of local _id values, for example "4, 9".
				db.delete("spent", "_id" + " in (" + idsToRemove + ")", null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return result;
		}

		/**
		 * "id" carries the row's sync_id, which the server's remap refers back to.
		 */
		private static JSONObject getCostInfo(Cursor c) throws JSONException {
			JSONObject costInfo = new JSONObject();
			costInfo.put("id", Utils.DatabaseUtils.getLong(c, "sync_id"));
			costInfo.put("comment", Utils.DatabaseUtils.getString(c, "comment"));
			costInfo.put("sum", Utils.DatabaseUtils.getDouble(c, "sum"));
			costInfo.put("category", Utils.DatabaseUtils.getString(c, "category"));
			costInfo.put("date", Utils.DatabaseUtils.getLong(c, "costdate"));
			costInfo.put("lang", Utils.DatabaseUtils.getString(c, "lang"));
			return costInfo;
		}

		/**
		 * In one transaction, sync IDs are remapped, every row older than syncTime is dropped, and
		 * server items not already present are inserted. The result is that the table is rebuilt
		 * from the server, except for rows written during the sync. The sequence is stored
		 * afterwards and the spent URI is notified.
		 */
		private static void applyRemoteCostsChanges(Context context,
				SyncCostsServerContainer result, long syncTime) {
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context).getReadableDatabase();
			try {
				db.beginTransaction();
				// remap local items
				if (result.getRemap() != null) {
					for (Long fromId : result.getRemap().keySet()) {
						String q= "update " + "spent" + " set " + "sync_id" + 
								" = " + result.getRemap().get(fromId) + 
								" where " + "sync_id" + "=" + fromId;
						db.execSQL(q);
					}
				}
				// The rows still left are those written at or after syncTime, and their sync IDs
				// are collected next so that the server copies are not inserted twice.
				db.delete("spent", "timestamp < " + syncTime, null);
				if (result.getItems() != null && result.getItems().length > 0) {
					Set<Long> syncIds = getCostsSyncIds(db);
					for (CostInfo costInfo : result.getItems()) {
						// isElementRemoved with a null array is always false, so only a
						// non-positive price or a sync ID already present skips an item.
						if (!isElementRemoved(costInfo.getId(), null) && costInfo.getPrice() > 0 && !syncIds.contains(costInfo.getId())) {
							ContentValues cv = new ContentValues();
							prepareCostChanges(context, db, costInfo, cv);
							db.insert("spent", "sum", cv);
						}
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			UserAccountManager.setCostsSequence(context, result.getSequence());
			context.getContentResolver().notifyChange(S.uri.spent, null);		
		}

		/**
		 * Returns the sync IDs of all rows not marked deleted; the sort order has no effect on the
		 * set.
		 */
		private static Set<Long> getCostsSyncIds(SQLiteDatabase db) {
			String selection = "changed" + " != ?";
			String[] selectionArgs = new String[] { Integer.toString(S.SyncColumns.CHANGE_DEL) };
			String order = "timestamp" + " DESC";
			Cursor c = db.query("spent", null, selection, selectionArgs, null, null, order);
			Set<Long> result = new HashSet<Long>();
			if (c != null) {
				while (c.moveToNext()) {
					result.add(Utils.DatabaseUtils.getLong(c, "sync_id"));
				}
				c.close();
			}
			return result;
		}

		/**
		 * The language falls back to the user's language when empty. The price is first printed
		 * with two decimals in Locale.ENGLISH, so the separator is a dot: 12.5 becomes "12.50" and
		 * is then formatted with limits 8 and 2. Marking the row CHANGE_SYNC keeps getCostsChanges
		 * from sending it back, because its switch has no case for that value.
		 */
		private static void prepareCostChanges(Context context, SQLiteDatabase db, CostInfo costInfo, ContentValues cv) {
			String lang = TextUtils.isEmpty(costInfo.getLang()) ? UserPreferences.getLanguage(context) : costInfo.getLang();
			cv.put("comment", Utils.TextUtils.trim(costInfo.getComment(), 200));
			cv.put("sum", Utils.TextUtils.getFormattedPriceString(String.format(Locale.ENGLISH, "%.2f", costInfo.getPrice()), 8, 2));
			cv.put("changed", S.SyncColumns.CHANGE_SYNC);
			cv.put("sync_id", costInfo.getId());
			cv.put("costdate", costInfo.getDate());
			cv.put("lang", lang);
			cv.put("timestamp", System.currentTimeMillis());
			cv.put("category", costInfo.getCategory());
		}
	}

	/**
	 * Builds list change JSON from the list_changes rows and stores the server's list changes.
	 */
	static class ListSync {

		/**
		 * Produces {"lists": [...], "removedLists": [...]}, where each list object has id,
		 * sequence, optional attributes and optional insert/update/delete item arrays. Rows are
		 * grouped by list_id while scanning, so the rows of one list must arrive together; the
		 * query orders them by listtimestamp.
		 */
		private static JSONObject getShoppingListsChanges(Context context, long syncTime) {
			JSONObject result = new JSONObject();
			StringBuilder removedLists = new StringBuilder();
			StringBuilder removedItems = new StringBuilder();
			JSONArray containerArray = new JSONArray();
			JSONArray listsToRemove = new JSONArray();
			JSONObject listObject = null;
			JSONArray removedListItems = null;
			JSONArray insertedListItems = null;
			JSONArray updatedListItems = null;
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context).getReadableDatabase();
			Cursor c = db.query("list_changes", null, null, null, null, null, "listtimestamp");
			try {
				long currList = 0;
				while (c.moveToNext()) {
					long listId = Utils.DatabaseUtils.getLong(c, "list_id"); 
					int changed = Utils.DatabaseUtils.getInt(c, "listchanged");
					// Only the first row of a deleted list is used. A synced list goes to
					// removedLists by sync ID, while an unsynced one has its local _id queued for
					// local deletion.
					if (changed == S.SyncColumns.CHANGE_DEL) {
						if (listId != currList) {
							long syncId = Utils.DatabaseUtils.getLong(c, "listsync_id");
							if (syncId > 0) {
								listsToRemove.put(syncId);
							} else {
								if (removedLists.length() > 0) {
									removedLists.append(", ");
								}									
								removedLists.append(listId);
							}
						} else {
							// list already deleted - skip
							continue;
						}
					} else {
						// A new list_id closes the previous list object. It is sent only when it
						// has item changes or a positive sync ID, so an unsynced list with no
						// items is not sent.
						if (listId != currList) {
							if (listObject != null && listObject.length() > 0) {
								if (removedListItems.length() > 0) {
									listObject.put("delete", removedListItems);
								}						
								if (insertedListItems.length() > 0) {
									listObject.put("insert", insertedListItems);
								}						
								if (updatedListItems.length() > 0) {
									listObject.put("update", updatedListItems);
								}

								// add only if there is something to send
								if (removedListItems.length() != 0 || insertedListItems.length() != 0 || updatedListItems.length() != 0 || listObject.optLong("id") > 0) {
									containerArray.put(listObject);
								}
							}
							listObject = new JSONObject();
							removedListItems = new JSONArray();
							insertedListItems = new JSONArray();
							updatedListItems = new JSONArray();

							putListInfo(listObject, c, changed);
						}

						// A row with item_id 0 carries only list data.
						long itemId = Utils.DatabaseUtils.getLong(c, "item_id");
						if (itemId != 0) {
							// A true result means the item was deleted before it was ever synced,
							// so only its local row is removed.
							if (putItemInfo(context, itemId, removedListItems, updatedListItems, insertedListItems, c)) {
								if (removedItems.length() > 0) {
									removedItems.append(", ");
								}
								removedItems.append(itemId);
							}
						}
					}

					if (listId != currList) {
						currList = listId;
					}
				}
				// The last list has no following row to close it, so it is flushed here by the
				// same rule.
				if (listObject != null && listObject.length() > 0) {
					if (removedListItems.length() > 0) {
						listObject.put("delete", removedListItems);
					}						
					if (insertedListItems.length() > 0) {
						listObject.put("insert", insertedListItems);
					}						
					if (updatedListItems.length() > 0) {
						listObject.put("update", updatedListItems);
					}

					// add only if there is something to send
					if (removedListItems.length() != 0 || insertedListItems.length() != 0 || updatedListItems.length() != 0 || listObject.optLong("id") > 0) {
						containerArray.put(listObject);
					}
				}
				if (listsToRemove.length() > 0) {
					result.put("removedLists", listsToRemove);
				}
				result.put("lists", containerArray);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
			// The local purge runs even if building the JSON threw. Items of removed lists go
			// before the lists themselves.
			try {
				db.beginTransaction();
				db.delete("item", "_id" + " in (" + removedItems + ")", null);
				db.delete("item", "list_id" + " in (" + removedLists + ")", null);
				db.delete("list", "_id" + " in (" + removedLists + ") ", null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return result;
		}

		/**
		 * The full attributes are sent when the list is new or modified, or when its sync ID is
		 * negative. Otherwise only id and sequence are sent, which lets the server compare
		 * versions.
		 */
		private static void putListInfo(JSONObject listObject, Cursor c, int changed) throws JSONException {
			long listSyncId = Utils.DatabaseUtils.getLong(c, "listsync_id");
			if (listSyncId < 0 || changed == S.SyncColumns.CHANGE_MOD || changed == S.SyncColumns.CHANGE_NEW) {
				listObject.put("name", Utils.DatabaseUtils.getString(c, "listname"));
				listObject.put("color", ColorUtils.format(Utils.DatabaseUtils.getInt(c, "listcolor"), false));
				listObject.put("lang", Utils.DatabaseUtils.getString(c, "listlang"));
				listObject.put("template", Utils.DatabaseUtils.getString(c, "listis_template"));
			}
			listObject.put("id", listSyncId);
			listObject.put("sequence", Utils.DatabaseUtils.getInt(c, "listsequence"));
		}

		/**
		 * Files the current item row into one of the three arrays by its change state. Returns
		 * true only for a deleted item without a positive sync ID.
		 */
		private static boolean putItemInfo(Context context, long itemId, JSONArray removedListItems, JSONArray updatedListItems,
				JSONArray insertedListItems, Cursor c) throws JSONException {
			int changed = Utils.DatabaseUtils.getInt(c, "itemchanged");
			long sync_id = Utils.DatabaseUtils.getLong(c, "itemsync_id");
			// changed: 0 - inserted, 1 - updated, 2 - removed
			switch (changed) {
			case S.SyncColumns.CHANGE_NEW:
				insertedListItems.put(getItemInfo(c));
				break;
			case S.SyncColumns.CHANGE_MOD:
				if (sync_id > 0) {
					updatedListItems.put(getItemInfo(c));
				} else {
					insertedListItems.put(getItemInfo(c));
				}
				break;
			case S.SyncColumns.CHANGE_DEL:
				if (sync_id > 0) {
					removedListItems.put(sync_id);
				} else {
					return true;
				}
				break;
			}
			return false;
		}

		/**
		 * "marked" is true only when itemstate is 1; "weight" comes from sort_order and "price"
		 * from itemspent.
		 */
		private static JSONObject getItemInfo(Cursor c) throws JSONException {
			JSONObject item = new JSONObject();
			item.put("id", Utils.DatabaseUtils.getLong(c, "itemsync_id"));
			item.put("name", Utils.DatabaseUtils.getString(c, "itemname"));
			item.put("comment", Utils.DatabaseUtils.getString(c, "itemcomment"));
			item.put("amount", Utils.DatabaseUtils.getDouble(c, "itemamount"));
			item.put("measure", Utils.DatabaseUtils.getString(c, "itemmeasure"));
			item.put("category", Utils.DatabaseUtils.getString(c, "itemcategory"));
			item.put("price", Utils.DatabaseUtils.getDouble(c, "itemspent"));
			item.put("marked", Utils.DatabaseUtils.getInt(c, "itemstate") == 1);
			item.put("priority", Utils.DatabaseUtils.getDouble(c, "itempriority"));
			item.put("weight", Utils.DatabaseUtils.getInt(c, "itemsort_order"));
			return item;
		}

		/**
		 * The steps run in this order within one transaction: remap list sync IDs, delete lists
		 * the server removed, purge lists deleted locally, mark older lists synced, then store
		 * each changed list. Any exception rolls everything back and makes this return false. The
		 * list and item URIs are notified in either case.
		 */
		private static boolean applyRemoteListChanges(Context context, SyncServerDataContainer result, long syncTime) {
			boolean applied = false;
			int totalNumLists = 0;
			SQLiteDatabase db = DatabaseConnection.getOrCreate(context).getWritableDatabase();
			try {
				db.beginTransaction();
				// remap local items
				if (result.getRemap() != null) {
					ContentValues cv = new ContentValues();							
					// Remap keys are the sync IDs the client sent, and the values are the IDs the
					// server assigned.
					for (long fromId : result.getRemap().keySet()) {
						cv.clear();
						cv.put("sync_id", result.getRemap().get(fromId));
						db.update("list", cv, "sync_id" + "=?", new String[] {Long.toString(fromId)});
					}
				}
				if (result.getRemoved() != null) {
					// The server reports removed lists by sync ID; they are turned into local _id
					// values before the deletes.
					String removedIds = getRemovalListIds(db, result.getRemoved());
					if (!TextUtils.isEmpty(removedIds)) {
						db.delete("item", "list_id" + " in (" + removedIds + ")", null);
						db.delete("list", "_id" + " in (" + removedIds + ") ", null);
					}
				}
				// Lists deleted locally before the sync are purged with their items, and every
				// remaining list older than syncTime is marked as synced (changed = 3).
				db.delete("item", "list_id in (select _id from list where changed = 2 and timestamp < ?)", new String[] {Long.toString(syncTime)});
				db.delete("list", "changed" + " = " + S.SyncColumns.CHANGE_DEL + " and " + "timestamp" + " < " + syncTime, null);

				ContentValues cv = new ContentValues();
				cv.put("changed", S.SyncColumns.CHANGE_SYNC);
				db.update("list", cv, "timestamp" + " < ?", new String[] {Long.toString(syncTime)});

				if (result.getChangedLists() != null) {
					for (ListSyncInfo listInfo : result.getChangedLists()) {
						// Lists that the same result also removes are not stored.
						if (!isElementRemoved(listInfo.getId(), result.getRemoved())) {
							if (listInfo.getNewListFlag()) {
								totalNumLists++;

                                if (TextUtils.isEmpty(listInfo.getName())) {
                                    UserPreferences.getDefaultListName(context);
                                }
                                listInfo.getId();
                                listInfo.getSender();
                            }

							// storeList also writes the local ID and the created flag back into
							// listInfo, which the notification step reads.
							storeList(context, db, listInfo, syncTime);
						}
					}
				}

				db.setTransactionSuccessful();
				// Set only after setTransactionSuccessful, so a false return means nothing from
				// this result was committed.
				applied = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			context.getContentResolver().notifyChange(S.uri.list, null);
			context.getContentResolver().notifyChange(S.uri.item, null);
			return applied;
		}

		/**
		 * Joins the server IDs, finds the local lists with those sync IDs and returns their _id
		 * values joined with ", ". The array has one slot per server ID, and unmatched slots stay
		 * 0. For example, {120, 121} with only 120 found locally as _id 4 gives "4, 0".
		 */
		private static String getRemovalListIds(SQLiteDatabase db, long[] removed) {
			StringBuilder sb = new StringBuilder();
			int i;
			for (i = 0; i < removed.length; i++) {
				sb.append(removed[i]);
				if (i < removed.length - 1) {
					sb.append(", ");
				}
			}
			Cursor c = db.query("list", S.List.COLUMNS_ID, "sync_id" + "  in (" + sb + ") ", null, null, null, null);
			long[] ids = new long[removed.length];
			int j = 0;
			while (c.moveToNext()) {
				ids[j++] = Utils.DatabaseUtils.getLong(c, "_id");
			}
			c.close();

			sb = new StringBuilder();
			for (i = 0; i < ids.length; i++) {
				sb.append(ids[i]);
				if (i < ids.length - 1) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		/**
		 * Falls back to the user's language when the stored value is null or empty.
		 */
		private static String checkLanguage(Context context, String lang) {
			if (TextUtils.isEmpty(lang)) {
				lang = UserPreferences.getLanguage(context);
			}
			return lang;
		}

		/**
		 * When no local list has this sync ID, the list and all its items are inserted and it is
		 * marked as created. When the server sequence is higher, for example server 5 against
		 * local 4, the list is updated. In every other case the list is only logged.
		 */
		private static void storeList(Context context, SQLiteDatabase db, ListSyncInfo listInfo, long syncTime) {
			ContentValues localList = getLocalList(context, db, listInfo.getId());
			if (localList == null) {
				long listId = insertList(context, db, listInfo);
				listInfo.setLocalId(listId);
				listInfo.setIsCreated(true);
				insertListItems(context, db, listInfo);
			} else if (listInfo.getSequence() > localList.getAsInteger("sequence")) {
				listInfo.setLocalId(localList.getAsLong("_id"));
				listInfo.setLang(localList.getAsString("lang"));
				String[] args = new String[] {Long.toString(listInfo.getLocalId()), Long.toString(syncTime)};

				ContentValues cv = new ContentValues();
				cv.put("sequence", listInfo.getSequence());
				// Rows edited locally after syncTime only get the new sequence, so those local
				// edits survive; updateList covers the older rows.
				db.update("list", cv, "_id" + " = ? and " + "timestamp" + " >= ?", args);

				updateList(context, db, listInfo, syncTime);
				// Items older than syncTime are replaced by the server's items, while items edited
				// during the sync stay and their sync IDs block duplicates.
				db.delete("item", "list_id" + " = ? and " + "timestamp" + " < ?", args);
				updateListItems(context, db, listInfo, syncTime);
			} else {
				System.out.println("should not be " + listInfo.getName() + " " + listInfo.getId());
			}
		}


		/**
		 * Returns _id, sequence and language of the first list with the given sync ID, or null
		 * when there is none.
		 */
		private static ContentValues getLocalList(Context context, SQLiteDatabase db, long syncId) {
			Cursor c = db.query("list", S.List.COLUMNS_SYNC, "sync_id" + "=" + syncId, null, null, null, null);
			ContentValues result = null;
			if (c.moveToFirst()) {
				result = new ContentValues();
				result.put("_id", Utils.DatabaseUtils.getLong(c, "_id"));
				result.put("sequence", Utils.DatabaseUtils.getInt(c, "sequence"));
				result.put("lang", checkLanguage(context, Utils.DatabaseUtils.getString(c, "lang")));
			}
			c.close();
			return result;
		}

		/**
		 * An empty name falls back to the default list name, and the color is changed only when
		 * the server sends one. The update is limited to rows older than syncTime.
		 */
		private static void updateList(Context context, SQLiteDatabase db, ListSyncInfo listInfo, long syncTime) {
			ContentValues cv = new ContentValues();
			if (!TextUtils.isEmpty(listInfo.getName())) {
				cv.put("name", listInfo.getName());
			} else {
				cv.put("name", UserPreferences.getDefaultListName(context));
			}
			if (!TextUtils.isEmpty(listInfo.getColor())) {
				cv.put("color", listInfo.getIntColor());
			}
			cv.put("sequence", listInfo.getSequence());
			cv.put("shared", listInfo.getShares());
			cv.put("sender", listInfo.getSender());
			cv.put("changed", S.SyncColumns.CHANGE_SYNC);
			cv.put("timestamp", System.currentTimeMillis());
			db.update("list", cv, "_id" + " = ? and " + "timestamp" + " < ?", new String[] {Long.toString(listInfo.getLocalId()), Long.toString(syncTime)});		
		}

		/**
		 * Without a server color a random one is generated. The sender is also recorded as a used
		 * email. Returns the row ID from insert, which is -1 when the insert fails.
		 */
		private static long insertList(Context context, SQLiteDatabase db, ListSyncInfo listInfo) {
			ContentValues cv = new ContentValues();
			cv.put("name", !TextUtils.isEmpty(listInfo.getName()) ? listInfo.getName() : UserPreferences.getDefaultListName(context));
			if (!TextUtils.isEmpty(listInfo.getColor())) {
				cv.put("color", listInfo.getIntColor());
			} else {
				cv.put("color", ColorUtils.generateRandomColor(context));
			}
			cv.put("sequence", listInfo.getSequence());
			cv.put("sync_id", listInfo.getId());
			cv.put("lang", checkLanguage(context, listInfo.getLang()));
			cv.put("timestamp", System.currentTimeMillis());
			cv.put("changed", S.SyncColumns.CHANGE_SYNC);
			cv.put("shared", listInfo.getShares());
			cv.put("sender", listInfo.getSender());
			cv.put("is_template", listInfo.isTemplate() ? 1 : 0);			
			DatabaseAccessor.insertUsedEmail(context, listInfo.getSender());
			return db.insert("list", "name", cv);					
		}

		private static void updateListItems(Context context, SQLiteDatabase db, ListSyncInfo listInfo, long syncTime) {
			if (listInfo.getItems() != null && listInfo.getItems().length > 0) {
				// Items are inserted in weight order, sorted by WeightComparator, and
				// normalizeSort then renumbers the list's sort order.
				java.util.Arrays.sort(listInfo.getItems(), new WeightComparator());
				acceptItemChanges(context, db, listInfo, syncTime);
			}
		}

		/**
		 * A new list has no local items yet, so an empty set lets every server item through.
		 */
		private static void insertListItems(Context context, SQLiteDatabase db, ListSyncInfo listInfo) {
			if (listInfo.getItems() != null && listInfo.getItems().length > 0) {
				java.util.Arrays.sort(listInfo.getItems(), new WeightComparator());
				insertListItems(context, db, listInfo, new HashSet<Long>());
			}
		}

		/**
		 * Item sync IDs are remapped across the whole item table, not only this list. The list's
		 * remaining sync IDs are then collected so that server items already present are skipped.
		 */
		private static void acceptItemChanges(Context context, SQLiteDatabase db, ListSyncInfo listInfo, long syncTime) {
			// remap local items
			if (listInfo.getRemap() != null) {
				ContentValues cv = new ContentValues();							
				for (long fromId : listInfo.getRemap().keySet()) {
					cv.clear();
					cv.put("sync_id", listInfo.getRemap().get(fromId));
					db.update("item", cv, "sync_id" + "=?", new String[] {Long.toString(fromId)});
				}
			}
			Set<Long> syncIds = getListItemsSyncId(db, listInfo.getLocalId());
			insertListItems(context, db, listInfo, syncIds);
		}

		/**
		 * The default measure is read once for the list language. The "other" category name is
		 * fetched lazily, once, and used for items without a category. normalizeSort renumbers the
		 * list after the inserts.
		 */
		private static void insertListItems(Context context, SQLiteDatabase db, ListSyncInfo listInfo, Set<Long> syncIds) {
			PurchaseListItem[] items = listInfo.getItems();
			String measure = DatabaseAccessor.getDefaultMeasure(db, listInfo.getLang());
			String categoryName = null;
			ContentValues cv = new ContentValues();

			for (int i = 0; i < items.length; i++) {
				PurchaseListItem item = items[i];
				if (!syncIds.contains(item.getId())) {
					cv.clear();
					prepareItem(context, db, cv, item, measure, listInfo.getLocalId(), listInfo.getLang());
					if (TextUtils.isEmpty(item.getCategory())) {
						if (TextUtils.isEmpty(categoryName)) {
							categoryName = DatabaseAccessor.getProductOtherCategoryName(context, listInfo.getLang());
						}
						// This overrides the empty category that prepareItem has put.
						cv.put("category", categoryName);
					}
					db.insert("item", "name", cv);
				}				
			}
			DatabaseAccessor.normalizeSort(db, listInfo.getLocalId(), false, false);
		}

		private static Set<Long> getListItemsSyncId(SQLiteDatabase db, long listId) {
			String selection = "list_id" + " = ? AND " + "changed" + " != ?";
			String[] selectionArgs = new String[] { Long.toString(listId), Integer.toString(S.SyncColumns.CHANGE_DEL) };
			String order =  "state" + " ASC, " + "timestamp" + " DESC";
			Cursor c = db.query("item", null, selection, selectionArgs, null, null, order);
			Set<Long> sync_ids = new HashSet<Long>();
			while (c.moveToNext()) {
				sync_ids.add(Utils.DatabaseUtils.getLong(c, "sync_id"));
			}
			c.close();
			return sync_ids;
		}

		/**
		 * The name is trimmed to 100 characters and capitalized, and the comment is trimmed to
		 * 200. Amount and price are formatted with limits 6 and 2. A measure is kept only when it
		 * is available for the list language, and state is 1 when the item is marked. A non-empty
		 * category is capitalized and checked against the catalogue.
		 */
		private static void prepareItem(Context context, SQLiteDatabase db, ContentValues cv, PurchaseListItem item, String defaultMeasure, long listId, String listLang) {
			cv.put("name", Utils.TextUtils.capitalize(Utils.TextUtils.trim(item.getName(), 100)));
			cv.put("comment", Utils.TextUtils.trim(item.getComment(), 200));
			cv.put("amount", Utils.TextUtils.getFormattedPriceString(item.getAmount(), 6, 2));
			cv.put("spent", Utils.TextUtils.getFormattedPriceString(item.getPrice(), 6, 2));

			if (!TextUtils.isEmpty(item.getMeasure()) && DatabaseAccessor.isAvailableMeasure(context, listLang, item.getMeasure())) {
				cv.put("measure", item.getMeasure());
			} else {
				cv.put("measure", defaultMeasure);
			}

			cv.put("state", item.isMarked() ? 1 : 0);
			cv.put("changed", S.SyncColumns.CHANGE_SYNC);
			cv.put("sync_id", item.getId());
			cv.put("list_id", listId);
			cv.put("timestamp", System.currentTimeMillis());
			cv.put("sort_order", item.getWeight());
			cv.put("priority", item.getPriority());

			String category = Utils.TextUtils.capitalize(item.getCategory());
			if (!TextUtils.isEmpty(category)) {
				item.setCategory(category);
				checkCategory(context, db, item, listLang);
			}
			cv.put("category", category);
		}

		/**
		 * Looks up the item's stored catalogue category by its capitalized name and language. When
		 * that differs from the item's category, the category ID is found by name, or a new
		 * category is added when none is found, before DatabaseAccessor.checkCategory is called.
		 */
		private static void checkCategory(Context context, SQLiteDatabase db, PurchaseListItem item, String lang) {
			Cursor c = db.query("products_view", null, "name" + "=? AND " + "lang" + "=?", new String[] { Utils.TextUtils.capitalize(item.getName()), lang }, null, null, null);
			if (c.moveToFirst()) {
				item.setDatabaseCategory(Utils.DatabaseUtils.getString(c, "category"));
			}
			c.close();
			if (!TextUtils.equals(item.getCategory(), item.getDatabaseCategory())) {
				c = db.query("product_cat", S.AutocompleteProducts.COLUMNS_ID, "category" + "=? AND " + "lang" + "=?",
					new String[] { Utils.TextUtils.capitalize(item.getCategory()), lang }, null, null, null);
				if (c.moveToFirst()) {
					item.setCategoryId(Utils.DatabaseUtils.getLong(c, "_id"));
				}
				c.close();
				if (item.getCategoryId() == 0) {
					item.setCategoryId(DatabaseAccessor.addCategory(context, db, item.getCategory(), lang));
				}
				DatabaseAccessor.checkCategory(db, item);
			}
		}

		/**
		 * Sorts in ascending weight, for example 3, 1, 2 becomes 1, 2, 3. It compares explicitly
		 * instead of subtracting longs, which could overflow an int result.
		 */
		static class WeightComparator implements Comparator<PurchaseListItem> {

			@Override
			public int compare(PurchaseListItem lhs, PurchaseListItem rhs) {
				long lv = lhs.getWeight();
				long rv = rhs.getWeight();
				return lv > rv ? 1 : (lv < rv ? -1 : 0);
			}
		}

		/**
		 * Uses case-sensitive String order, which only needs to keep equal categories adjacent; a
		 * null category throws.
		 */
		static class CategoryComparator implements Comparator<CatalogueObject> {
			@Override
			public int compare(CatalogueObject lhs, CatalogueObject rhs) {
				return lhs.getCategory().compareTo(rhs.getCategory());
			}
		}
	}

	/**
	 * A null array means nothing was removed. binarySearch gives a defined answer only when the
	 * array is sorted in ascending order.
	 */
	private static boolean isElementRemoved(long id, long[] removed) {
		return removed != null && Arrays.binarySearch(removed, id) >= 0;
	}
}
