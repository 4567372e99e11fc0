/*
 * Reports app usage events to Flurry through one eagerly created singleton whose public fields
 * group the calls by area: feature store, lists, costs and authentication. The inner classes are
 * non-static, so each one delegates to the outer instance's private event helpers. Those helpers
 * send either a bare event name or the name with a single string parameter. Count-based events
 * first map raw counts into coarse bucket labels.
 */
package com.draletro.statistics;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class ShopListStatistics {
    private static final ShopListStatistics instance = new ShopListStatistics();

    public final AuthStatistics authStatistics = new AuthStatistics();
    public final FeaturesStatistics featuresStatistics = new FeaturesStatistics();
    public final ShoppingStatistics shoppingStatistics = new ShoppingStatistics();
    public final ListStatistics shopListStatistics = new ListStatistics();

    /**
     * The method is synchronized, but it only returns the instance already built during class
     * initialization.
     */
    public static synchronized ShopListStatistics getInstance() {
        return instance;
    }

    /**
     * Wraps one name/value pair in a map sized for a single entry, since FlurryAgent.onEvent takes
     * its parameters as a String map.
     */
    private void event(String event, String argumentName, String argumentValue) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put(argumentName, argumentValue);
        FlurryAgent.onEvent(event, params);
    }

    private void event(String event) {
        FlurryAgent.onEvent(event);
    }

    public class FeaturesStatistics {
        public void openFeatureStore(int number) {
            // The count is sent as its decimal string under "features".
            event(FLURRY_FEATURE_STORE_SCREEN, "features", number + "");
        }

        public void openDescription(String sku) {
            event(FLURRY_FEATURE_DESCRIPTION, "in_app_id", sku);
        }

        public void buyFeature(String sku) {
            event(FLURRY_FEATURE_BUY, "in_app_id", sku);
        }
    }

    public class ListStatistics {

        /**
         * Sentinel passed when the unlimited lists feature is unavailable. It is reported as the
         * literal "-1" instead of a bucket.
         */
        public static final int UNLIMITED_LISTS_FEATURE_NOT_AVAILABLE_LIST_AMOUNT = -1;

        public void listsCount(int listCount) {
            String countString;
            // The buckets are: -1 stays "-1"; other values up to 1, including 0 and other
            // negatives, give "1"; 2-3 gives "2-3"; 4-5 gives "3-5"; 6-10 gives "5-10"; anything
            // above 10 gives ">10". For example, 4 lists fails the first three tests and reports
            // "3-5".
            if (listCount == UNLIMITED_LISTS_FEATURE_NOT_AVAILABLE_LIST_AMOUNT) {
                countString = UNLIMITED_LISTS_FEATURE_NOT_AVAILABLE_LIST_AMOUNT + "";
            } else if (listCount <= 1) {
                countString = "1";
            } else if (listCount == 2 || listCount == 3) {
                countString = "2-3";
            } else if (listCount > 3 && listCount <= 5) {
                countString = "3-5";
            } else if (listCount > 5 && listCount <= 10) {
                countString = "5-10";
            } else {
                countString = ">10";
            }

            event(FLURRY_LIST_OF_LISTS_SCREEN, "quantity", countString);
        }

        public void listItemsCount(int itemsCount) {
            String countString;
            // An empty list sends no event at all.
            if (itemsCount == 0) {
                return;
            }

            // The buckets are: up to 5, including negatives, gives "1-5"; 6-10 gives "5-10"; 11-20
            // gives "10-20"; 21-50 gives "20-50"; more gives ">50". For example, 12 items fails
            // the first two tests and reports "10-20".
            if (itemsCount <= 5) {
                countString = "1-5";
            } else if (itemsCount > 5 && itemsCount <= 10) {
                countString = "5-10";
            } else if (itemsCount > 10 && itemsCount <= 20) {
                countString = "10-20";
            } else if (itemsCount > 20 && itemsCount <= 50) {
                countString = "20-50";
            } else {
                countString = ">50";
            }

            event(FLURRY_LIST_SCREEN, "quantity", countString);
        }

        public void productCategoryCreated(String categoryName) {
            // The category name is passed unchanged as the "name" parameter.
            event(FLURRY_PRODUCT_CATEGORY_CREATE, "name", categoryName);
        }

        public void openManageProductCategories() {
            event(FLURRY_PRODUCT_CATEGORY_MANAGE);
        }

        public void shareList() {
            event(FLURRY_SHARE_LIST);
        }

        public void createTemplate() {
            event(FLURRY_CREATE_TEMPLATE);
        }

        public void createListFromTemplate() {
            event(FLURRY_CREATE_LIST_FROM_TEMPLATE);
        }

        public void sendListAsPlainText() {
            event(FLURRY_SEND_LIST_AS_PLAIN_TEXT);
        }

        public void listSumPressed() {
            event(FLURRY_LIST_SUM_PRESSED);
        }
    }

    /**
     * Costs-screen events follow the same pattern, with the category name as the only parameter.
     */
    public class ShoppingStatistics {
        public void openCosts() {
            event(FLURRY_OPEN_COSTS_SCREEN);
        }

        public void costsCategoryCreated(String categoryName) {
            event(FLURRY_COST_CATEGORY_CREATE, "name", categoryName);
        }

        public void openManageCostsCategories() {
            event(FLURRY_COST_CATEGORY_MANAGE);
        }
    }

    /**
     * Login and account creation are sent as bare events with no parameters.
     */
    public class AuthStatistics {
        public void userLogin() {
            event(FLURRY_USER_LOGIN);
        }

        public void userCreate() {
            event(FLURRY_USER_CREATE);
        }
    }

    /**
     * These strings are the event names sent to Flurry. Several differ from their constant names;
     * for example, FLURRY_SHARE_LIST sends "LIST_SHARE_SERVER".
     */
    private static final String FLURRY_LIST_OF_LISTS_SCREEN = "LIST_OF_LIST_SCREEN";
    private static final String FLURRY_LIST_SCREEN = "LIST_SCREEN";
    private static final String FLURRY_LIST_SUM_PRESSED = "LIST_SUM_PRESSED";
    private static final String FLURRY_OPEN_COSTS_SCREEN = "COST_SCREEN";
    private static final String FLURRY_COST_CATEGORY_CREATE = "COST_CREATE";
    private static final String FLURRY_COST_CATEGORY_MANAGE = "COST_MANAGE";
    private static final String FLURRY_PRODUCT_CATEGORY_CREATE = "CATEGORY_CREATE";
    private static final String FLURRY_PRODUCT_CATEGORY_MANAGE = "CATEGORY_MANAGE";
    private static final String FLURRY_USER_LOGIN = "USER_LOGIN";
    private static final String FLURRY_USER_CREATE = "USER_CREATE";
    private static final String FLURRY_FEATURE_STORE_SCREEN = "FEATURE_STORE_SCREEN";
    private static final String FLURRY_FEATURE_DESCRIPTION = "FEATURE_DESCRIPTION";
    private static final String FLURRY_FEATURE_BUY = "FEATURE_BUY";
    private static final String FLURRY_SHARE_LIST = "LIST_SHARE_SERVER";
    private static final String FLURRY_SEND_LIST_AS_PLAIN_TEXT = "LIST_SHARE_COMMON";
    private static final String FLURRY_CREATE_TEMPLATE = "TEMPLATE_CREATED";
    private static final String FLURRY_CREATE_LIST_FROM_TEMPLATE = "TEMPLATE_USED";
}
