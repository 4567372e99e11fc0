package net.wellevo.lib.transactionstorage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.wellevo.lib.Monetization;

public class TransactionStorageSQLHelper extends SQLiteOpenHelper {

 public static final String TRANSACTION_LIST = "transaction_list";

 private static String DB_NAME = "transaction_storage.db";
 /**
  * A static connection is shared by every instance. close() on any instance closes it for all of
  * them.
  */
 protected static SQLiteDatabase dataBase;

 private final Context context;

 /**
  * Constructor. Keeps a reference of the passed context and opens the
  * shared writable database if it is not open yet.
  */
 public TransactionStorageSQLHelper(Context context) {
  // Schema version 28. A new install runs onUpgrade from version 0, which creates the table.
  super(context, DB_NAME, null, Monetization.MONETIZATION_VERSION); // null - it is default value of the cursor Factory
  this.context = context;
  // Only the first instance opens the database. Later instances reuse the static handle until
  // close() clears it.
  if (dataBase == null) {
   dataBase = getWritableDatabase();
  }
 }

 /**
  * Check if the database already exists.
  *
  * @return true if it exists, false if it doesn't
  */
 private boolean checkDataBase() {

  SQLiteDatabase checkDB = null;

  try {
   String myPath = context.getDatabasePath(DB_NAME).getPath();
   // Opening read-only with an absolute path throws when the file is absent. That exception is
   // logged and counted as "does not exist".
   checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

  } catch (SQLiteException e) {

   // database does't exist
   Log.e("MONETIZATION", "DatabaseHelper, checkDatabase: " + e.toString());

  }

  if (checkDB != null) {

   checkDB.close();

  }

  return checkDB != null;
 }

 @Override
 public void close() {
  if (dataBase != null) {
   dataBase.close();
   dataBase = null;
  }
  super.close();
 }

 /**
  * Creates the database if it does not exist yet.
  */
 public void createDataBase() {

  boolean dbExist = checkDataBase();

  if (!dbExist) {
   try {
    // The handle created here replaces the static one without closing it.
    dataBase = context.openOrCreateDatabase(context.getDatabasePath(DB_NAME).getPath(), SQLiteDatabase.CREATE_IF_NECESSARY, null);

   } catch (Exception e) {
    Log.e("MONETIZATION", "TransactionStorageSQLHelper, Error create database " + e.toString());
   }
  }
 }

 SQLiteDatabase getDatabase() {
  return dataBase;
 }

 @Override
 public void onCreate(SQLiteDatabase db) {
  onUpgrade(db, 0, Monetization.MONETIZATION_VERSION);
 }

 private void upgradeToVersion9(int oldVersion, SQLiteDatabase db) {
  // The table is created only when coming from a version below 9. Upgrades from 9 up to 28 change
  // nothing.
  if (oldVersion < 9) {
   String query = "CREATE TABLE " + TRANSACTION_LIST + " ("
    + " id INTEGER PRIMARY KEY AUTOINCREMENT, "
    + " payment_method INTEGER, "
    + " meta_info TEXT, "
    + " transaction_id TEXT, "
    + " money_charged INTEGER, "
    + " monetization_server_informed INTEGER, "
    + " application_server_informed INTEGER, "
    + "product_name TEXT, android_application_informed_about_money_charged INTEGER, android_application_informed_about_confirmation INTEGER, "
    + " event_date TEXT"
    + ")";
   Log.d("MONETIZATION", "TransactionStorageSQLHelper, upgradeToVersion9: " + query);
   db.execSQL(query);
  }
 }

 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  Log.i("MONETIZATION", "TransactionStorageSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);
  upgradeToVersion9(oldVersion, db);
 }

 /**
  * Open the database that will be used for query.
  *
  * @throws android.database.SQLException
  */
 public void openDataBase() throws SQLException {

  //Open the database
  String myPath = context.getDatabasePath(DB_NAME).getPath();
  // Replaces the shared static handle without closing the previous one.
  dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

 }

}
