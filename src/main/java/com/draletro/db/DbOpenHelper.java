/*
 * Creates the app's SQLite database, sl.db at schema version 16, and fills its lookup tables when
 * the database is first created. SQLiteOpenHelper calls onCreate when the file does not exist yet.
 * onCreate first builds the tables, views, insert triggers and index. It then copies the bundled
 * catalogue.db asset into the databases folder, opens the copy read-only and moves product
 * categories, products, measures and spent categories into the new database. All table and column
 * names come from the S contract, and DatabaseConnection hands out one shared instance built on
 * the application context.
 */
package com.draletro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.draletro.db.S.AutocompleteProducts;
import com.draletro.db.S.SpentCategories;
import com.draletro.db.S.SyncColumns;
import com.draletro.util.DatabaseUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for helping with database creation.
 *
 * @see S
 */
public class DbOpenHelper extends SQLiteOpenHelper {
    /**
     * Database version.
     */
    public static final int DATABASE_VERSION = 16;
    /**
     * Name of the bundled asset and of its copy in the databases folder. This is a separate file
     * from DATABASE_NAME and is read only during prefill.
     */
    private static String DB_NAME = "catalogue.db";
    private static String DB_PATH_FORMAT = "/data/data/%s/databases/";
    public static final String DATABASE_NAME = "sl.db";
    /**
     * AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so every _id, and the
     * negative sync_id that the insert triggers derive from it, stays unique within its table.
     */
    static private final String INT_KEY = "INTEGER PRIMARY KEY AUTOINCREMENT";
    static private final String INT = "INTEGER";
    static private final String STR = "TEXT";
    static private final String INTEGER_SQL_TYPE = "INTEGER";

    /**
     * Kept for prefill, which needs it to open the catalogue asset and to resolve the databases
     * folder.
     */
    private Context mContext;

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before prefillTables inserts into them. Prefill catches its own
        // exceptions, so onCreate still finishes with the full schema in place even if the
        // catalogue cannot be copied or read.
        createTablesFromSQL(db);
        prefillTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createTablesFromSQL(SQLiteDatabase db) {
        // Each createTable call passes the table name, then alternating column names and SQL
        // types. The list, item and spent tables carry the timestamp, sync_id and changed columns
        // that S.SyncColumns names and the insert triggers use.
        DatabaseUtils.createTable(db, S.LIST,
                S.List._ID, INT_KEY,
                S.List.NAME, STR,
                S.List.TIMESTAMP, INTEGER_SQL_TYPE,
                S.List.COLOR, INTEGER_SQL_TYPE,
                S.List.SEQUENCE, INTEGER_SQL_TYPE,
                S.List.SYNC_ID, INTEGER_SQL_TYPE,
                S.List.CHANGED, INTEGER_SQL_TYPE,
                S.List.LANG, STR,
                S.List.SHARED, INTEGER_SQL_TYPE + " default 0",
                S.List.SENDER, "TEXT",
                S.List.TEMPLATE, INTEGER_SQL_TYPE
        );
        DatabaseUtils.createTable(db, S.ITEM,
                S.Item._ID, INT_KEY,
                S.Item.NAME, STR,
                S.Item.COMMENT, STR,
                S.Item.AMOUNT, INTEGER_SQL_TYPE,
                S.Item.SPENT, INTEGER_SQL_TYPE,
                S.Item.STATE, INTEGER_SQL_TYPE,
                S.Item.LIST_ID, INTEGER_SQL_TYPE,
                S.Item.TIMESTAMP, INTEGER_SQL_TYPE,
                S.Item.MEASURE, STR,
                S.Item.CATEGORY, STR,
                S.Item.SYNC_ID, INTEGER_SQL_TYPE,
                S.Item.CHANGED, INTEGER_SQL_TYPE,
                S.Item.SORT, INTEGER_SQL_TYPE,
                S.Item.CURRENCY, STR,
                S.Item.PRIORITY, "INTEGER default 0");
        // product_list.name is UNIQUE, so the prefill inserts with CONFLICT_IGNORE drop any
        // product name that already exists, whatever category it was listed under.
        DatabaseUtils.createTable(db, S.PRODUCT_LIST,
                S.AutocompleteProducts._ID, INT_KEY,
                S.AutocompleteProducts.NAME, "TEXT UNIQUE",
                S.AutocompleteProducts.ORIGIN, INTEGER_SQL_TYPE,
                S.AutocompleteProducts.CATEGORY_ID, INTEGER_SQL_TYPE,
                S.AutocompleteProducts.TIMESTAMP, INTEGER_SQL_TYPE);
        // Category names are UNIQUE too, and prefill inserts one row here per distinct catalogue
        // category.
        DatabaseUtils.createTable(db, S.PRODUCT_CATEGORIES,
                S.AutocompleteProducts._ID, INT_KEY,
                S.AutocompleteProducts.CATEGORY, "TEXT UNIQUE",
                S.AutocompleteProducts.ORIGIN, INTEGER_SQL_TYPE,
                S.AutocompleteProducts.LANG, STR,
                S.AutocompleteProducts.TIMESTAMP, INTEGER_SQL_TYPE);
        // Categories are on the left of the outer join, so a category with no products still gives
        // one row, with null _id and name. The aliases rename the category's _id to category_id,
        // which leaves _id free for the product's id. Example: Dairy with milk and cheese gives
        // two rows, and an empty Bakery gives one.
        DatabaseUtils.createView(db, S.PRODUCTS_VIEW,
                DatabaseUtils.join("LEFT OUTER", S.PRODUCT_CATEGORIES, S.PRODUCT_LIST,
                        S.PRODUCT_CATEGORIES + "." + S.AutocompleteProducts._ID,
                        S.PRODUCT_LIST + "." + S.AutocompleteProducts.CATEGORY_ID),
                null,
                S.PRODUCT_CATEGORIES + "." + S.AutocompleteProducts.CATEGORY + " AS " + S.AutocompleteProducts.CATEGORY,
                S.PRODUCT_CATEGORIES + "." + S.AutocompleteProducts.LANG + " AS " + S.AutocompleteProducts.LANG,
                S.PRODUCT_CATEGORIES + "." + S.AutocompleteProducts._ID + " AS " + S.AutocompleteProducts.CATEGORY_ID,
                S.PRODUCT_LIST + "." + S.AutocompleteProducts._ID + " AS " + S.AutocompleteProducts._ID,
                S.PRODUCT_LIST + "." + S.AutocompleteProducts.NAME + " AS " + S.AutocompleteProducts.NAME
        );
        DatabaseUtils.createTable(db, S.MEASURE,
                S.Measure._ID, INT_KEY,
                S.Measure.NAME, STR,
                S.Measure.LANG, STR);
        DatabaseUtils.createTable(db, S.SPENT,
                S.Spent._ID, INT_KEY,
                S.Spent.SYNC_ID, INTEGER_SQL_TYPE,
                S.Spent.TIMESTAMP, INTEGER_SQL_TYPE,
                S.Spent.DATE, INTEGER_SQL_TYPE,
                S.Spent.SUM, INTEGER_SQL_TYPE,
                S.Spent.CATEGORY, STR,
                S.Spent.COMMENT, STR,
                S.Spent.LANG, STR,
                S.Spent.CHANGED, INTEGER_SQL_TYPE);
        DatabaseUtils.createTable(db, S.SPENT_CATEGORIES,
                S.SpentCategories._ID, INT_KEY,
                S.SpentCategories.NAME, STR,
                S.SpentCategories.LANG, STR,
                S.SpentCategories.ORIGIN, INTEGER_SQL_TYPE);
        DatabaseUtils.createTable(db, S.USED_EMAILS, "_id", INT_KEY,
                S.UsedEmails.EMAIL, "TEXT UNIQUE");

        // Triggers are created only after their target tables exist, because CREATE TRIGGER needs
        // the table it fires on.
        createListTrigger(db);
        createItemTrigger(db);
        createCostTrigger(db);

        DatabaseUtils.createIndex(db, S.PRODUCT_LIST, "name");


        // Both tables have name, timestamp, sync_id and changed columns, so every output column
        // carries a list or item prefix to keep them apart. The left outer join still returns a
        // list that has no items, as a single row whose item columns are null.
        DatabaseUtils.createView(db, S.LIST_CHANGESET_VIEW,
                DatabaseUtils.join("LEFT OUTER", S.LIST, S.ITEM,
                        S.LIST + "." + S.List._ID,
                        S.ITEM + "." + S.Item.LIST_ID),
                null,
                S.LIST + "." + S.List._ID + " AS list_id",
                S.LIST + "." + S.List.NAME + " AS listname",
                S.LIST + "." + S.List.COLOR + " AS listcolor",
                S.LIST + "." + S.List.TIMESTAMP + " AS listtimestamp",
                S.LIST + "." + S.List.SYNC_ID + " AS listsync_id",
                S.LIST + "." + S.List.SEQUENCE + " AS listsequence",
                S.LIST + "." + S.List.CHANGED + " AS listchanged",
                S.LIST + "." + S.List.LANG + " AS listlang",
                S.LIST + "." + S.List.TEMPLATE + " AS listis_template",

                S.ITEM + "." + S.Item._ID + " AS item_id",
                S.ITEM + "." + S.Item.NAME + " AS itemname",
                S.ITEM + "." + S.Item.COMMENT + " AS itemcomment",
                S.ITEM + "." + S.Item.AMOUNT + " AS itemamount",
                S.ITEM + "." + S.Item.STATE + " AS itemstate",
                S.ITEM + "." + S.Item.SPENT + " AS itemspent",
                S.ITEM + "." + S.Item.TIMESTAMP + " AS itemtimestamp",
                S.ITEM + "." + S.Item.LIST_ID + " AS itemlist_id",
                S.ITEM + "." + S.Item.MEASURE + " AS itemmeasure",
                S.ITEM + "." + S.Item.CATEGORY + " AS itemcategory",
                S.ITEM + "." + S.Item.CHANGED + " AS itemchanged",
                S.ITEM + "." + S.Item.SYNC_ID + " AS itemsync_id",
                S.ITEM + "." + S.Item.SORT + " AS itemsort_order",
                S.ITEM + "." + S.Item.CURRENCY + " AS itemcurrency",
                S.ITEM + "." + S.Item.PRIORITY + " AS itempriority");
    }

    /**
     * Builds an AFTER INSERT trigger that sets sync_id to the negative of _id, but only for a row
     * inserted with no sync_id; _id is the rowid alias because it is INTEGER PRIMARY KEY. Example:
     * a row inserted without sync_id that receives _id 7 ends with sync_id -7, while a row
     * inserted with sync_id 40 is left unchanged. IF NOT EXISTS makes a repeat call with the same
     * trigger name do nothing.
     */
    private void createSyncTrigger(SQLiteDatabase db, String table, String triggerName) {
        StringBuilder builder = new StringBuilder("CREATE TRIGGER IF NOT EXISTS ");
        builder.append(triggerName).append(" AFTER INSERT ON ").append(table).append(" BEGIN ");
        builder.append(" UPDATE ").append(table).append(" SET ").append(SyncColumns.SYNC_ID).append("=-")
                .append(AutocompleteProducts._ID).append(" WHERE ").append("rowid = new.rowid AND ")
                .append(SyncColumns.SYNC_ID).append(" is null;");
        builder.append(" END; ");
        db.execSQL(builder.toString());
    }


    private void createItemTrigger(SQLiteDatabase db) {
        createSyncTrigger(db, S.ITEM, "item_insert");
    }

    private void createListTrigger(SQLiteDatabase db) {
        createSyncTrigger(db, S.LIST, "list_insert");
    }

    private void createCostTrigger(SQLiteDatabase db) {
        createSyncTrigger(db, S.SPENT, "cost_insert");
    }

    /**
     * Copies the catalogue asset, opens the copy read-only and passes it to the two-argument
     * overload. Any exception is printed and swallowed so that database creation is not aborted,
     * and finally closes the source database whether or not the transfer finished.
     */
    private void prefillTables(SQLiteDatabase receivingDb) {
        SQLiteDatabase db = null;
        try {
            String myPath = copyDataBase(mContext);
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            if (db != null) {
                prefillTables(db, receivingDb);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads the catalogue sorted by category and then _id, so all rows of one category are
     * adjacent and a category row only needs inserting when the category changes. Example: rows
     * (Fruit, apple), (Fruit, pear) and (Dairy, milk) arrive as Dairy, Fruit, Fruit. Dairy and
     * Fruit are each inserted once, and every product takes the categoryId from the most recent
     * category insert.
     */
    private void prefillTables(SQLiteDatabase db, SQLiteDatabase receivingDb) {
        Cursor c;
        c = db.query("catalogue", null, null, null, null, null, "category,_id");
        long categoryId = 0;
        String category;
        String prev_category = null;

        ContentValues values = new ContentValues();
        while (c.moveToNext()) {
            category = Utils.DatabaseUtils.getString(c, "category");
            // prev_category starts as null, so the first row always inserts a category.
            if (!category.equals(prev_category)) {
                values.clear();
                values.put(AutocompleteProducts.CATEGORY, category);
                values.put(AutocompleteProducts.LANG, Utils.DatabaseUtils.getString(c, "lang"));
                values.put(AutocompleteProducts.ORIGIN, Utils.DatabaseUtils.getInt(c, AutocompleteProducts.ORIGIN));
                categoryId = receivingDb.insertWithOnConflict(S.PRODUCT_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            prev_category = category;
            // Cleared between the category insert and the product insert so that no category or
            // lang key leaks into the product_list row.
            values.clear();
            String name = Utils.DatabaseUtils.getString(c, "name");
            // A catalogue row with an empty name adds only its category, which lets a category
            // exist with no products.
            if (!TextUtils.isEmpty(name)) {
                values.put(AutocompleteProducts.CATEGORY_ID, categoryId);
                values.put(AutocompleteProducts.NAME, name);
                values.put(AutocompleteProducts.ORIGIN, Utils.DatabaseUtils.getInt(c, AutocompleteProducts.ORIGIN));
                receivingDb.insertWithOnConflict(S.PRODUCT_LIST, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        c.close();
        //prefill measure
        c = db.query(S.MEASURE, null, null, null, null, null, "_id");
        values.clear();
        while (c.moveToNext()) {
            values.put(S.Measure.NAME, Utils.DatabaseUtils.getString(c, S.Measure.NAME));
            values.put(S.Measure.LANG, Utils.DatabaseUtils.getString(c, S.Measure.LANG));
            receivingDb.insert(S.MEASURE, S.Measure.NAME, values);
        }
        c.close();
        // Cleared so that nothing from the measure rows carries over into the spent-category
        // inserts.
        values.clear();
        //prefill spent categories
        c = db.query(S.SPENT_CATEGORIES, null, null, null, null, null, "_id");
        while (c.moveToNext()) {
            values.put(SpentCategories.NAME, Utils.DatabaseUtils.getString(c, SpentCategories.NAME));
            values.put(SpentCategories.LANG, Utils.DatabaseUtils.getString(c, SpentCategories.LANG));
            values.put(SpentCategories.ORIGIN, Utils.DatabaseUtils.getInt(c, SpentCategories.ORIGIN));
            receivingDb.insert(S.SPENT_CATEGORIES, SpentCategories.NAME, values);
        }
        c.close();

    }

    /**
     * Overwrites the file at the databases path with the bundled asset through a 1 KB buffer and
     * returns that path. An IOException is printed rather than thrown, so the caller gets the path
     * even if the copy failed, and the later openDatabase call decides what happens next.
     */
    private String copyDataBase(Context context) {
        String outFileName = context.getDatabasePath(DB_NAME).getPath();
        //Open local database as the input stream
        InputStream myInput = null;
        //Open the empty database as the output stream
        OutputStream myOutput = null;
        try {
            myInput = context.getAssets().open(DB_NAME);
            myOutput = new FileOutputStream(outFileName);

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop. Each pass writes only
            // the bytes that were actually read.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            Log.i("DBH", "db copied");
            myOutput.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams reach closeStream in finally, including when opening the asset failed,
            // so either one may still be null here.
            Utils.IO.closeStream(myInput);
            Utils.IO.closeStream(myOutput);
        }
        return outFileName;
    }
}
