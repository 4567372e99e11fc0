/*
 * Names every table, view and column that DbOpenHelper creates, together with ready-made column
 * projections, ORDER BY strings and integer codes. Nested classes group the constants by table.
 * List, Item and Spent extend SyncColumns, so they share _id, timestamp, sync_id and changed. uri
 * builds one content URI per exposed table or view under Authority.AUTHORITY, and Path holds the
 * matching bare path segments.
 */
package com.draletro.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for database and content provider.
 *
 * @see DbOpenHelper
 */
public class S {
    // list of db and content provider tables
    static public final String LIST = "list";
    static public final String LIST_WITH_PRICE_VIEW = "list_with_price";
    static public final String ITEM = "item";
    static public final String PRODUCT_LIST = "product_list";
    static public final String PRODUCT_CATEGORIES = "product_cat";
    static public final String PRODUCTS_VIEW = "products_view";
    static public final String MEASURE = "measure";
    static public final String SPENT_CATEGORIES = "spent_categories";
    static public final String SPENT = "spent";
    static public final String LIST_CHANGESET_VIEW = "list_changes";
    static public final String USED_EMAILS = "used_emails";

    /**
     * SYNC_ID names the column that the insert triggers fill with the negated _id. _ID comes from
     * BaseColumns.
     */
    public static class SyncColumns implements BaseColumns {
        public static final String TIMESTAMP = "timestamp";
        public static final String SYNC_ID = "sync_id";
        public static final String CHANGED = "changed";

        public static final int CHANGE_NEW = 0;
        public static final int CHANGE_MOD = 1;
        public static final int CHANGE_DEL = 2;
        public static final int CHANGE_SYNC = 3;
    }

    public static final class List extends SyncColumns {
        public static final String COLOR = "color";
        public static final String NAME = "name";
        public static final String LANG = "lang";
        public static final String SEQUENCE = "sequence";
        public static final String SHARED = "shared";
        public static final String SENDER = "sender";
        public static final String SPENT = "list_spent";
        public static final String TEMPLATE = "is_template";
        /**
         * Sorts by _id ascending; since ids come from AUTOINCREMENT, this lists rows in insertion
         * order.
         */
        public static final String DEFAULT_SORT_ORDER = SyncColumns._ID + " ASC";

        /**
         * Every name in these projections is a column of the list table, so each array can be
         * passed directly to a query on it.
         */
        public static final String[] COLUMNS_ALL_LISTS = {SyncColumns._ID, NAME, COLOR, TEMPLATE, SHARED, SENDER, LANG};
        public static final String[] COLUMNS_NAME = {
                SyncColumns._ID, NAME, COLOR, SyncColumns.TIMESTAMP, List.SYNC_ID, SEQUENCE, CHANGED, LANG, SHARED, SENDER
        };
        public static final String[] COLUMNS_ID = {SyncColumns._ID, SyncColumns.SYNC_ID};
        public static final String[] COLUMNS_SYNC = {SyncColumns._ID, SEQUENCE, LANG};

        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_TEMPLATE = 1;
    }

    public static final class Item extends SyncColumns {
        public static final String NAME = "name";
        public static final String COMMENT = "comment";
        public static final String AMOUNT = "amount";
        public static final String STATE = "state";
        public static final String SPENT = "spent";
        public static final String TOTAL_SPENT = "total_spent";
        public static final String TOTAL = "total";
        public static final String LIST_ID = "list_id";
        public static final String MEASURE = "measure";
        public static final String CATEGORY = "category";
        public static final String SORT = "sort_order";
        public static final String CURRENCY = "currency";
        public static final String PRIORITY = "priority";
        public static final int PRIORITY_DEFAULT = 0;
        public static final int PRIORITY_HIGH = 1;

        /**
         * State sorts first, and DEFAULT_STATE is 0 while PURCHAZED_STATE is 1, so every
         * unpurchased item comes before every purchased one. For example, an unpurchased item with
         * sort_order 5 comes before a purchased one with sort_order 1. CATEGORY_SORT_ORDER also
         * groups by category within each state.
         */
        public static final String USER_SORT_ORDER = STATE + " ASC, " + SORT + " ASC";
        public static final String CATEGORY_SORT_ORDER = STATE + " ASC, " + CATEGORY + " ASC, " + SORT + " ASC";

        /**
         * Names all fifteen columns of the item table, though in a different order from the table
         * definition.
         */
        public static final String[] COLUMNS = {SyncColumns._ID, NAME, COMMENT, AMOUNT, STATE, SPENT, TIMESTAMP, LIST_ID, MEASURE, CATEGORY,
                CHANGED, SyncColumns.SYNC_ID, SORT, CURRENCY, PRIORITY
        };
        public static final String[] COLUMNS_ID = {SyncColumns._ID};
        public static final int DEFAULT_STATE = 0x0;
        public static final int PURCHAZED_STATE = 0x1;
    }

    /**
     * Shared by product_list, product_cat and products_view. NAME and CATEGORY_ID are product
     * columns, CATEGORY and LANG are category columns, and the view exposes category, lang,
     * category_id, _id and name.
     */
    public static final class AutocompleteProducts implements BaseColumns {
        // fields of autocomplete list tables
        public static final String NAME = "name";
        public static final String CATEGORY = "category";
        public static final String CATEGORY_ID = "category_id";
        public static final String ORIGIN = "origin";
        public static final String LANG = "lang";

        public static final String CATEGORY_SORT_ORDER = "_id ASC";
        /**
         * ORIGIN descending puts user-entered (1) before prefilled (0) before other (-1), then
         * sorts alphabetically. For example, a user-entered Zoo comes before a prefilled Apples.
         */
        public static final String CATEGORY_LIST_SORT_ORDER = ORIGIN + " DESC, " + CATEGORY + " ASC";
        public static final String PRODUCT_SORT_ORDER = NAME + " ASC";
        public static final String CATEGORY_AUTOCOMPLETE_ORDER = CATEGORY + " ASC";
        static public final String TIMESTAMP = "timestamp";

        public static final String[] COLUMNS_CATEGORY = {CATEGORY, AutocompleteProducts.CATEGORY_ID};
        public static final String[] COLUMNS_ID = {_ID};
        public static final String[] COLUMNS_ID_CAT = {_ID, CATEGORY};

        /**
         * Prefill copies origin from the catalogue asset instead of setting ORIGIN_PREFILLED
         * itself.
         */
        public static final int ORIGIN_PREFILLED = 0;
        public static final int ORIGIN_USER_ENTERED = 1;
        static public final int ORIGIN_OTHER = -1;
    }

    public static final class Measure implements BaseColumns {
        public static final String NAME = "name";
        public static final String LANG = "lang";

        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
        public static final String[] COLUMNS_NAME = {_ID, NAME};
    }


    public static final class SpentCategories implements BaseColumns {
        public static final String NAME = "name";
        public static final String LANG = "lang";
        public static final String ORIGIN = "origin";

        /**
         * User-entered categories come first. Prefilled ones then keep the catalogue's order,
         * because prefill inserts them in the asset's _id order and new ids keep growing.
         */
        public static final String CATEGORY_DEFAULT_SORT_ORDER = ORIGIN + " DESC, " + _ID + " ASC";
        public static final String CATEGORY_NAME_SORT_ORDER = ORIGIN + " DESC, " + NAME + " ASC";
        public static final String[] COLUMNS_NAME = {NAME};

        static public final int ORIGIN_PREFILLED = 0;
        static public final int ORIGIN_USER_ENTERED = 1;
        static public final int ORIGIN_OTHER = -1;
    }

    public static final class UsedEmails implements BaseColumns {
        public static final String EMAIL = "email";
        public static final String[] COLUMNS_NAME = {_ID, EMAIL};
        public static final String DEFAULT_SORT_ORDER = "email ASC";
    }

    /**
     * dategroup, cost_month and month_sum are not columns of the spent table, so MONTHS_SORT_ORDER
     * only works in a query that defines dategroup as an alias.
     */
    public static final class Spent extends SyncColumns {
        public static final String DATE = "costdate";
        public static final String DATE_GROUP = "dategroup";
        public static final String SUM = "sum";
        public static final String CATEGORY = "category";
        public static final String LANG = "lang";
        public static final String COMMENT = "comment";
        public static final String MONTH_GROUP = "cost_month";
        public static final String MONTH_SUM = "month_sum";
        /**
         * Lists the nine columns the spent table is created with.
         */
        public static final String[] COLUMNS = {_ID, DATE, CATEGORY, SUM, LANG, CHANGED, COMMENT, SYNC_ID, TIMESTAMP};
        public static final String DAYS_SORT_ORDER = DATE + " DESC";
        public static final String MONTHS_SORT_ORDER = DATE_GROUP + " DESC";
    }

    /**
     * Each URI is the content root followed by one table or view name; for example, list ends in
     * /list. productCatalogue targets the view rather than product_list.
     */
    public static final class uri {
        static private final Uri root = Uri.parse("content://" + Authority.AUTHORITY + "/");
        static public final Uri list = Uri.withAppendedPath(root, LIST);
        static public final Uri item = Uri.withAppendedPath(root, ITEM);
        static public final Uri productCatalogue = Uri.withAppendedPath(root, PRODUCTS_VIEW);
        static public final Uri categories = Uri.withAppendedPath(root, PRODUCT_CATEGORIES);
        static public final Uri measure = Uri.withAppendedPath(root, MEASURE);
        static public final Uri spentCategories = Uri.withAppendedPath(root, SPENT_CATEGORIES);
        static public final Uri spent = Uri.withAppendedPath(root, SPENT);
        static public final Uri used_emails = Uri.withAppendedPath(root, USED_EMAILS);
    }

    /**
     * These are the same segments without the root, so each one equals the last segment of the
     * matching uri constant.
     */
    public static final class Path {
        static public final String list = LIST;
        static public final String item = ITEM;
        static public final String productCatalogue = PRODUCTS_VIEW;
        static public final String categories = PRODUCT_CATEGORIES;
        static public final String measure = MEASURE;
        static public final String spentCategories = SPENT_CATEGORIES;
        static public final String spent = SPENT;
        static public final String used_emails = USED_EMAILS;
    }
}
