/*
 * Builds SQLite statements by string concatenation for schema setup and queries. Most methods run
 * the statement at once through execSQL, while join and select only return SQL text for a caller
 * to embed or run. The variadic methods take flat name/value pairs, so callers must pass an even
 * count; each identifier and clause is inserted without quoting.
 */
package com.draletro.util;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class DatabaseUtils {

    public static void dropTable(SQLiteDatabase db, String table) {
        StringBuilder sql = new StringBuilder();
        // IF EXISTS makes this a no-op when the table is absent, so upgrade code can call it
        // unconditionally.
        sql.append("DROP TABLE IF EXISTS ").append(table).append(';');
        db.execSQL(sql.toString());
    }

    /**
     * Arguments are name/type pairs, so an odd count throws ArrayIndexOutOfBoundsException. The
     * table name and the pairs go straight into the SQL unquoted, so they must come from code and
     * not from user input. SQLite adds one column per ALTER TABLE, so each pair runs its own
     * statement.
     */
    public static void addTableColumns(SQLiteDatabase db, String table, String... columnNamesAndTypes) {
        StringBuilder sql = new StringBuilder("ALTER TABLE ");
        sql.append(table);
        sql.append(" ADD COLUMN ");
        // Remembers where the shared prefix ends so each pair can reuse it.
        int prefixLength = sql.length();
        // The counter moves forward by two inside the body, one step per pair.
        for (int i = 0, length = columnNamesAndTypes.length; i < length;) {
            String columnName = columnNamesAndTypes[i++];
            String columnType = columnNamesAndTypes[i++];
            // Truncates back to the prefix, dropping the previous column before appending the
            // next.
            sql.setLength(prefixLength);
            sql.append(columnName).append(' ').append(columnType);
            sql.append(";");
            db.execSQL(sql.toString());
        }
    }

    public static void createTable(SQLiteDatabase db, String table, String... columnNamesAndTypes) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(table);
        sql.append(" (");
        // Pairs are name then type; an odd count throws ArrayIndexOutOfBoundsException on the
        // missing type.
        for (int i = 0, length = columnNamesAndTypes.length; i < length;) {
            String columnName = columnNamesAndTypes[i++];
            String columnType = columnNamesAndTypes[i++];
            sql.append(columnName).append(' ').append(columnType);
            // The counter has already moved past the pair, so a comma follows every pair but the
            // last.
            if (i < length) {
                sql.append(", ");
            }
        }
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * Builds a join fragment with AND-ed equality pairs; join("LEFT", "a", "b", "a.id", "b.a_id")
     * gives "a LEFT JOIN b ON (a.id = b.a_id)".
     */
    public static String join(String side, String tableA, String tableB, String... on) {
        StringBuilder sql = new StringBuilder();
        sql.append(tableA).append(' ').append(side).append(" JOIN ").append(tableB);
        sql.append(" ON ");
        for (int i = 0, length = on.length; i < length;) {
            String left = on[i++];
            String right = on[i++];
            sql.append('(');
            sql.append(left).append(" = ").append(right);
            sql.append(')');
            if (i < length) {
                sql.append(" AND ");
            }
        }
        return sql.toString();
    }

    /**
     * Projection items are joined with commas, and GROUP BY is added only when groupBy is neither
     * null nor empty.
     */
    public static void createView(SQLiteDatabase db, String view, String tables, String groupBy, String... projection) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE VIEW IF NOT EXISTS ").append(view).append(" AS SELECT ");
        for (int i = 0; i < projection.length; i++) {
            sql.append(projection[i]);
            if (i < projection.length - 1) {
                sql.append(", ");
            }
        }
        sql.append(" FROM ").append(tables);
        if (!TextUtils.isEmpty(groupBy)) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        sql.append(";");
        db.execSQL(sql.toString());
    }

    public static void dropView(SQLiteDatabase db, String view) {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP VIEW IF EXISTS ").append(view).append(';');
        db.execSQL(sql.toString());
    }

    public static void dropTrigger(SQLiteDatabase db, String trigger) {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP TRIGGER IF EXISTS ").append(trigger).append(';');
        db.execSQL(sql.toString());
    }

    /**
     * The index is named after the field plus "_idx" and has no IF NOT EXISTS, so creating it
     * twice makes execSQL throw.
     */
    public static void createIndex(SQLiteDatabase db, String table, String field) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE INDEX ").append(field).append("_idx on ").append(table).append("(").append(field).append(");");
        db.execSQL(sql.toString());
    }

    /**
     * Derives the same field-based name as createIndex, so the table is not needed to drop it.
     */
    public static void dropIndex(SQLiteDatabase db, String field) {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP INDEX IF EXISTS ").append(field).append("_idx;");
        db.execSQL(sql.toString());
    }

    /**
     * Returns text only; no fields selects "*", and select("t", "a=1", null, "b", "x", "y") gives
     * "select x, y from t where a=1 order by b".
     */
    public static String select(String table, String where, String group, String order, String... fields) {
        StringBuilder sql = new StringBuilder();
        sql.append("select ");

        int length = fields.length;
        if (length == 0) {
            sql.append("*");
        } else {
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(fields[i]);
            }
        }
        sql.append(" from ").append(table);
        if (!TextUtils.isEmpty(where)) {
            sql.append(" where ").append(where);
        }
        if (!TextUtils.isEmpty(group)) {
            sql.append(" group by ").append(group);
        }
        if (!TextUtils.isEmpty(order)) {
            sql.append(" order by ").append(order);
        }

        return sql.toString();
    }

}
