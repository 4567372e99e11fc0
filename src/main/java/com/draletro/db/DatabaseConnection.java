package com.draletro.db;

import android.content.Context;

/**
 * This class provides general application's database connection.
 */
public class DatabaseConnection {
    /**
     * Database connection instance.
     */
    static volatile private DatabaseConnection sInstance;

    private final DbOpenHelper mHelper;

    private DatabaseConnection(DbOpenHelper helper) {
        this.mHelper = helper;
    }

    /**
     * Default method to return DatabaseConnection instance.
     *
     * @param context may be any context.
     * @return {@link DbOpenHelper} for implicit operations with database.
     */
    public static DbOpenHelper getOrCreate(Context context) {
        // Double-checked locking; the volatile field makes the unsynchronized first read see a
        // fully built instance.
        if (sInstance == null) {
            synchronized (DatabaseConnection.class) {
                if (sInstance == null) {
                    // The application context is kept so the singleton never holds an activity
                    // alive.
                    sInstance = new DatabaseConnection(new DbOpenHelper(context.getApplicationContext()));
                }
            }
        }
        // Callers get the shared helper, never the wrapper, so all share one SQLiteOpenHelper.
        return sInstance.mHelper;
    }
}
