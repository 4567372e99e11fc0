/*
 * Shows one shopping list's items in a pull-to-refresh list whose rows can be dragged to reorder,
 * plus a footer with the list's price total and amount spent. Four loaders feed it: list info,
 * items, totals, and a fallback that picks a list from all lists or creates a default one when the
 * requested list is missing. The dataLoading flag is raised by displayList and cleared when list
 * info arrives, and loadData does nothing while it is raised. Opening a list updates the stored
 * last-opened id, the edit fragment, the optional top menu, the title and the adapter. Preference
 * changes reload data, toggle keep-screen-on or switch pull-to-refresh, and pulling starts a sync
 * for signed-in users.
 */
package com.draletro.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.draletro.adapters.ProductListAdapter;
import com.draletro.db.DatabaseAccessor;
import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.list.ShopListItem;
import com.draletro.settings.Features;
import com.draletro.settings.UserAccountManager;
import com.draletro.settings.UserPreferences;
import com.draletro.statistics.Capptain;
import com.draletro.statistics.ShopListStatistics;
import com.draletro.sync.SyncLogic;
import com.draletro.ui.BaseActivity;
import com.draletro.ui.CostsActivity;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.ui.menu.ActionBarHelper;
import com.draletro.util.PriceFormatter;
import com.draletro.util.ThemeUtils;
import com.draletro.view.PullToRefreshTouchInterceptor;
import com.draletro.view.TouchInterceptor;

public class ShoppingListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument keys read in onCreate; LIST_ID is also the bundle key passed to every loader.
     */
    public static final String LIST_ID = "list_id";
    public static final String IS_TEMPLATE = "is_template";

    /**
     * Loader ids, dispatched by onCreateLoader, onLoadFinished and onLoaderReset; each
     * restartLoader call replaces any running load with the same id.
     */
    private static final int LOADER_ITEMS = 0;
    private static final int LOADER_LISTS = 1;
    private static final int LOADER_LIST_INFO = 3;
    private static final int LOADER_LIST_TOTAL = 4;

    /**
     * True from displayList until a displayListInfo overload runs; while true, loadData skips
     * starting new loads.
     */
    private boolean dataLoading = false;
    public boolean isDataLoading() { return dataLoading; }

    private String listName;
    private String listLanguage;
    private long listId;
    public long getListId() { return listId; }
    private boolean isTemplate;
    public boolean getIsTemplate() { return isTemplate; }
    public String getListName() { return listName; }

    /**
     * Ignores an empty name or an unset list (id 0); otherwise saves the new name to the database
     * and refreshes the activity title and adapter through onListNameLoaded.
     */
    public void renameList(String newName) {
        if (!TextUtils.isEmpty(newName) && listId != 0) {
            DatabaseAccessor.renameList(getActivity(), listId, newName);
            listName = newName;

            onListNameLoaded(this.listName, this.listLanguage, isTemplate);
        }
    }

    private PullToRefreshTouchInterceptor list;
    private View mInitView;
    private View mTotalViewContainer;
    private TextView mTotalListView;
    private TextView mTotalSpentView;
    private View mTotalSpentLine;

    private ProductListAdapter mAdapter;
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

    /**
     * Takes the list id from the arguments and falls back to the last opened list stored in
     * preferences; if that is also 0, loadData later opens a list from the lists loader instead.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listId = getArguments().getLong(LIST_ID);
        if (listId == 0) {
            listId = UserPreferences.getLastOpenedListId(getActivity());
        }

        isTemplate = getArguments().getBoolean(IS_TEMPLATE);

        // Registered here and unregistered in onDestroy, so the listener lives as long as the
        // fragment.
        registerPreferencesChangeListener();
    }

    /**
     * Runs after onActivityCreated has built mAdapter, but the null check keeps it safe if it has
     * not; each resume reloads the list and reapplies the keep-screen-on preference.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        loadData();
        getView().setKeepScreenOn(UserPreferences.isKeepScreenOn(getActivity()));

        // Counts the list's items off the main thread; its result starts the statistics session
        // that onPause ends.
        new SendListItemsCountStatistic().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        Capptain.endActivity(getActivity());
    }

    /**
     * Keys come from string resources so they match the preference screens; the listener is kept
     * in a field so onDestroy can unregister the same instance.
     */
    private void registerPreferencesChangeListener() {
        final String categoryPrefKey = getString(R.string.pref_categories_is_on);
        final String sreenOnPrefKey = getString(R.string.pref_allways_on);
        final String syncPrefKey = getString(R.string.pref_sync_is_on);

        onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
                // Only three keys react; any other preference change is ignored.
                if (categoryPrefKey.equals(key)) {
                    loadData();
                } else if (sreenOnPrefKey.equals(key)) {
                    getView().setKeepScreenOn(UserPreferences.isKeepScreenOn(getActivity()));
                } else if (syncPrefKey.equals(key)) {
                    updatePullToRefrresh();
                }
            }
        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Loads the single row for listId; onLoadFinished falls back to loadMostRecentList if no row
     * comes back.
     */
    private void loadListById(long listId) {
        Bundle args = new Bundle();
        args.putLong(LIST_ID, listId);
        getLoaderManager().restartLoader(LOADER_LIST_INFO, args, this);
    }

    /**
     * Passes no arguments because the lists loader does not need a list id.
     */
    private void loadMostRecentList() {
        getLoaderManager().restartLoader(LOADER_LISTS, null, this);
    }

    /**
     * With a known id the full list is loaded; with id 0 the lists loader picks one, and
     * onLoadFinished creates a default list if none exists.
     */
    private void loadData() {
        if (!isDataLoading()) {
            if (listId != 0) {
                displayList(listId);
            } else {
                loadMostRecentList();
            }
        }
    }

    private void loadListItems(long listId) {
        Bundle args = new Bundle();
        args.putLong(LIST_ID, listId);
        getLoaderManager().restartLoader(LOADER_ITEMS, args, this);
    }

    private void loadListTotal(long listId) {
        Bundle args = new Bundle();
        args.putLong(LIST_ID, listId);
        getLoaderManager().restartLoader(LOADER_LIST_TOTAL, args, this);
    }

    /**
     * Remembers the opened list and updates the views that depend on it
     */
    private void storeOpenedList(long listId, String listName, String lang, boolean isTemplate) {
        // Other methods read these fields later: renameList, changeItemOrder (language) and the
        // statistics task (id).
        this.listId = listId;
        this.listLanguage = lang;
        this.listName = listName;
        this.isTemplate = isTemplate;

        // Persists the id so onCreate can reopen this list next time when no id is passed in.
        UserPreferences.setLastOpenedListId(getActivity(), listId);

        // Cast without a null check, so the layout must contain add_fragment; the top menu
        // fragment below is optional.
        EditProductItemFragment eFrag = (EditProductItemFragment)
                getFragmentManager().findFragmentById(R.id.add_fragment);
        eFrag.setListId(listId, lang, isTemplate);

        ListMenuFragment menuFrag = (ListMenuFragment)getFragmentManager()
                .findFragmentById(R.id.top_menu_fragment);
        if (menuFrag != null) {
            menuFrag.setList(listId, listName);
        }

        setTemplateView(isTemplate);
        updatePullToRefrresh();
    }

    /**
     * Called both on list open and when the sync preference changes, so the pull mode follows the
     * current sign-in state.
     */
    private void updatePullToRefrresh() {
        // Pull-to-refresh is only enabled for authenticated users
        if (canSync()) {
            list.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        } else {
            list.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    /**
     * Templates hide the action bar menu view and stop items from being marked.
     */
    private void setTemplateView(boolean isTemplate) {
        setMenuOptionShown(!isTemplate);
        mAdapter.setCanMarkItems(!isTemplate);
    }

    /**
     * Inflates the action bar view once; setMenuOptionShown attaches or detaches this same
     * instance.
     */
    private void initializeTopMenu() {
        mInitView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_custom_show_options, null);
        mInitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayListMenu();
            }
        });
    }

    public void setMenuOptionShown(boolean shown) {
        ActionBarHelper bar = ((BaseActivity)getActivity()).getActionBarHelper();
        if (shown) {
            bar.setCustomView(mInitView);
        } else {
            bar.setCustomView(null);
        }
    }

    public void hideTopMenu() {
        setListMenuShown(false);
    }

    public void displayListMenu() {
        setListMenuShown(true);
    }

    public boolean isTopMenuShown() {
        Fragment frag = getFragmentManager().findFragmentById(R.id.top_menu_fragment);
        return frag != null && frag.isAdded();
    }

    /**
     * Showing always adds a freshly built ListMenuFragment for the current list, with this
     * fragment as its target; hiding removes whatever fragment sits in the container.
     */
    private void setListMenuShown(boolean shouldBeShown) {
        Fragment f = getFragmentManager().findFragmentById(R.id.top_menu_fragment);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (shouldBeShown) {
            f = ListMenuFragment.newInstance(listId, listName);
            ft.add(R.id.top_menu_fragment, f);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            f.setTargetFragment(this, 0);
        } else {
            ft.remove(f);
        }
        ft.commit();
    }

    /**
     * Sets dataLoading before starting the loaders; displayListInfo clears it, so a list-info load
     * that finds no row leaves it set until the fallback or the new default list arrives.
     */
    public void displayList(long listId) {
        dataLoading = true;
        loadListById(listId);
        loadListItems(listId);
        loadListTotal(listId);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_list, container, false);

        list = (PullToRefreshTouchInterceptor) v.findViewById(R.id.list_container);
        // Every branch ends the refresh animation: directly when sync is not allowed or the
        // feature check fails, and in the sync task's onPostExecute otherwise.
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (canSync()) {
                    Features.checkFeature(getActivity(), "FeatureId_Cloud", new Features.CheckCallback() {
                        @Override
                        public void onSuccess() {
                            createSyncTask().execute();
                        }

                        @Override
                        public void onFail() {
                            list.onRefreshComplete();
                        }
                    });

                } else {
                    list.onRefreshComplete();
                }
            }

        });
        // Labels shown while pulling, before release and during the sync.
        list.setPullLabel(getResources().getString(R.string.force_sync_pull_label));
        list.setReleaseLabel(getResources().getString(R.string.force_sync_release_label));
        list.setRefreshingLabel(getResources().getString(R.string.force_sync_refreshing_label));
        list.setShowIndicator(true);

        return v;
    }

    private boolean canSync() {
        return UserAccountManager.isUserAuthenticated(getActivity());
    }

    /**
     * Creates a new task each time because an AsyncTask can only be executed once.
     */
    private AsyncTask<Void, Void, Boolean> createSyncTask() {
        return new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a background thread and syncs both lists and costs.
                return SyncLogic.forceSyncListsAndCosts(getActivity());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null or false result counts as a failed sync; the message differs depending on
                // whether a network is connected.
                if (result == null || !result) {
                    Toast.makeText(getActivity(), isNetworkAvailable() ? R.string.force_sync_error
                            : R.string.force_sync_error_bad_internet, Toast.LENGTH_SHORT)
                            .show();
                }
                list.onRefreshComplete();
                super.onPostExecute(result);
            }

            // A connected active network selects the generic error message; none selects the
            // bad-internet message.
            private boolean isNetworkAvailable() {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        };
    }

    /**
     * The adapter must exist before loadData and initListWithFooters, since both lead to code that
     * uses it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new ProductListAdapter(getActivity());

        mAdapter.setCategoryColor(ThemeUtils.getColor(getActivity(), R.attr.categoryTextColor));

        initializeTopMenu();

        loadData();

        initListWithFooters();

        // setTemplateView needs both mAdapter and mInitView, so it runs after both are built; it
        // is skipped when restoring saved state.
        if (savedInstanceState == null) {
            setTemplateView(isTemplate);
        }
    }

    private void initListWithFooters() {
        // The footer starts hidden; displayTotal decides its visibility once totals load.
        mTotalViewContainer = getActivity().getLayoutInflater().inflate(R.layout.list_total_footer, null);
        mTotalListView = (TextView) mTotalViewContainer.findViewById(R.id.total_price);
        mTotalSpentView = (TextView) mTotalViewContainer.findViewById(R.id.total_price2);
        mTotalSpentLine = mTotalViewContainer.findViewById(R.id.to_costs_line);
        mTotalSpentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening costs is gated by a feature check; only a successful check opens the
                // screen and records the statistic.
                Features.checkFeature(getActivity(), "FeatureId_ExpensesAndCategories", new Features.CheckCallback() {

                    @Override
                    public void onSuccess() {
                        openCostsWithSum();
                        ShopListStatistics.getInstance().shopListStatistics.listSumPressed();
                    }
                });
            }
        });

        mTotalViewContainer.setVisibility(View.GONE);

        list.setAdapter(mAdapter);

        // The footer is added to the inner list view, so it scrolls after the last item.
        list.getTouchInterceptor().addFooterView(mTotalViewContainer);
        list.getTouchInterceptor().setDragListener(new TouchInterceptor.DragListener() {
            @Override
            public void drag(final int from, final int to) {
                // Nothing to do here
            }
        });
        // Only drops change data; each drop triggers a database reorder through changeItemOrder.
        list.getTouchInterceptor().setDropListener(new TouchInterceptor.DropListener() {
            @Override
            public void drop(final int from, final int to) {
                changeItemOrder(from, to);
            }
        });
    }

    /**
     * Passes the last loaded spent amount, which is 0 until the totals loader has delivered.
     */
    private void openCostsWithSum() {
        Intent i = new Intent(getActivity(), CostsActivity.class);
        i.putExtra("sum", mTotalSpent);
        startActivity(i);
    }

    /**
     * Set by displayTotal and read when the spent total is tapped.
     */
    private float mTotalSpent;

    /**
     * Used for a newly created default list, which comes as an object rather than a cursor row;
     * clearing dataLoading lets loadData run again.
     */
    private void displayListInfo(final ShopListItem list) {
        dataLoading = false;
        storeOpenedList(list.getId(), list.getName(), list.getLang(), list.isTemplate());
        onListNameLoaded(list.getName(),list.getLang(),list.isTemplate());
    }

    /**
     * Expects the cursor positioned on a list row with name, _id, lang, color and is_template
     * columns; an is_template value of 1 means template, any other value does not.
     */
    private void displayListInfo(final Cursor list) {
        dataLoading = false;

        final String name = list.getString(list.getColumnIndex("name"));
        final long id = list.getLong(list.getColumnIndex("_id"));
        final String lang = list.getString(list.getColumnIndex("lang"));
        int color = list.getInt(list.getColumnIndex("color"));
        ((ShoppingListActivity) getActivity()).getEditFragment().setListColor(color);

        isTemplate = list.getInt(list.getColumnIndex("is_template")) == 1;

        storeOpenedList(
                id,
                name,
                lang,
                list.getInt(list.getColumnIndex("is_template")) == 1);
        onListNameLoaded(name, lang,isTemplate);

        ((ShoppingListActivity) getActivity()).onListLoaded();
    }

    /**
     * Template lists get a formatted title that embeds the name; the same title is given to the
     * adapter with the list language.
     */
    private void onListNameLoaded(final String name, final String lang, boolean isTemplate) {
        final String title = isTemplate ? getString(R.string.template_list_title, name) : name;

        getActivity().setTitle(title);
        mAdapter.setListName(title);
        mAdapter.setListLanguage(lang);
    }

    /**
     * Maps each loader id to its database loader; an unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return id == LOADER_LISTS ? DatabaseAccessor.getListsLoader(getActivity()) :
                id == LOADER_LIST_INFO ? DatabaseAccessor.getListLoader(getActivity(), args.getLong(LIST_ID)) :
                id == LOADER_ITEMS ? DatabaseAccessor.getListItemsLoader(getActivity(), args.getLong(LIST_ID)) :
                id == LOADER_LIST_TOTAL ? DatabaseAccessor.getListTotalLoader(getActivity(), args.getLong(LIST_ID)) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The lists loader opens the last row it returns and then loads that list's items and
        // totals, or creates a default list when there are no rows.
        if(loader.getId() == LOADER_LISTS) {
            if(cursor != null && cursor.moveToLast()) {
                long listId = cursor.getLong(cursor.getColumnIndex("_id"));
                displayListInfo(cursor);
                loadListItems(listId);
                loadListTotal(listId);
            } else {
                createNewList();
            }
            // Destroyed after one delivery, so this branch runs once per loadMostRecentList call.
            getLoaderManager().destroyLoader(LOADER_LISTS);
        } else if(loader.getId() == LOADER_ITEMS) {
            mAdapter.swapCursor(cursor);
        } else if(loader.getId() == LOADER_LIST_INFO) {
            // An empty result means the requested list no longer exists, so the code falls back to
            // a list chosen by the lists loader.
            if (cursor.moveToFirst()) {
                displayListInfo(cursor);
            } else {
                loadMostRecentList();
            }
        } else if(loader.getId() == LOADER_LIST_TOTAL) {
            // An empty totals cursor leaves the footer as it was.
            if (cursor.moveToFirst()) {
                displayTotal(
                        cursor.getDouble(cursor.getColumnIndex("total")),
                        cursor.getFloat(cursor.getColumnIndex("total_spent")));
            }
        }
    }

    /**
     * Hides the footer when both sums are 0 or prices are off; for example total 0 and spent 12.5
     * with prices on shows it with the spent line, while total 10 and spent 0 shows it without the
     * spent line.
     */
    private void displayTotal(double total, float totalSpent) {
        PriceFormatter formatter = new PriceFormatter(getActivity());

        mTotalSpent = totalSpent;
        mTotalListView.setText(formatter.formatWithCurrency(total));
        mTotalSpentView.setText(formatter.formatWithCurrency(totalSpent));

        mTotalViewContainer.setVisibility(
                ((total == 0 && totalSpent == 0) || !UserPreferences.isPriceActivated(getActivity())) ? View.GONE : View.VISIBLE);
        mTotalSpentLine.setVisibility(totalSpent != 0 ? View.VISIBLE : View.GONE);

        // Tells the adapter prices exist only when the total is positive and prices are enabled.
        mAdapter.setHasPriceInAnyProduct(total > 0 && UserPreferences.isPriceActivated(getActivity()));
    }

    /**
     * Throws IllegalStateException when the default list cannot be created; otherwise opens it and
     * loads its items and totals as the lists loader does.
     */
    private void createNewList() {
        ShopListItem list = DatabaseAccessor.Logic.createDefaultList(getActivity());
        if (list==null) {
            throw new IllegalStateException("Couldn't insert new list");
        }
        displayListInfo(list);
        loadListItems(list.getId());
        loadListTotal(list.getId());
    }

    /**
     * Both the list-info and items resets clear the adapter cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == LOADER_LISTS) {
            // The lists loader holds no cursor in the adapter
        } else if(loader.getId() == LOADER_LIST_INFO) {
            mAdapter.swapCursor(null);
        } else if(loader.getId() == LOADER_ITEMS) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Positions from the drop listener are shifted down by one before adapter rows are read; a
     * target beyond the row count is first clamped to the count. With 4 rows, dropping from 3 to 6
     * clamps 6 to 4, then reads rows 2 and 3 (the last row).
     */
    private void changeItemOrder(int from, int to) {
        // Adding a footer wraps the list adapter, so the wrapped adapter is unwrapped to reach the
        // cursor rows.
        ListAdapter adapter = list.getTouchInterceptor().getAdapter();
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }

        if(from != to) {
            if (to > adapter.getCount()) {
                to = adapter.getCount();
            }

            to--;
            from--;

            long fromId = Utils.DatabaseUtils.getLong((Cursor) adapter.getItem(from), "_id");
            long toId = Utils.DatabaseUtils.getLong((Cursor) adapter.getItem(to), "_id");

            // Reorders by the two row ids, using the language stored for the open list.
            DatabaseAccessor.changeItemOrder(getActivity(), listLanguage, fromId, toId);
        }
    }

    /**
     * Reads listId when the task runs, so it counts items for the list open at that moment.
     */
    private class SendListItemsCountStatistic extends AsyncTask<Object, Integer, Integer> {
        @Override
        protected Integer doInBackground(Object... params) {
            return DatabaseAccessor.getListItemsCount(getActivity(), listId);
        }

        @Override
        protected void onPostExecute(Integer value) {
            // Reports the item count and starts the statistics session for the list screen that
            // onPause ends.
            ShopListStatistics.getInstance().shopListStatistics.listItemsCount(value);
            Capptain.startActivity(getActivity(), "LIST_SCREEN", "goods_count", value);
        }
    }

}
