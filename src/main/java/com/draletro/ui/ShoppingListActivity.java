/*
 * Hosts the main shopping-list screen as a three-panel slider: all lists on the left, the current
 * list in the centre and a menu on the right, plus fragments for the action bar and for editing an
 * item. Most user actions first pass through Features.checkFeature and do their work only in the
 * onSuccess callback. On first creation it can create a default list, adds all fragments, runs the
 * trial and purchase checks for trial users and starts the sync service. Static helpers work out
 * the trial period from server time, keep purchased features in step with the server or the
 * monetization library, and ask home-screen widgets to redraw.
 */
package com.draletro.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.draletro.appwidget.BigWidgetProvider;
import com.draletro.db.DatabaseAccessor;
import com.draletro.dialogs.ShareOptionsDialogFragment;
import com.draletro.fragments.AllListsFragment;
import com.draletro.fragments.EditProductItemFragment;
import com.draletro.fragments.ShoppingListActionBarFragment;
import com.draletro.fragments.ShoppingListFragment;
import com.draletro.fragments.ShoppingListMenuFragment;
import com.draletro.library.R;
import com.draletro.list.ShopListItem;
import com.draletro.settings.Configuration;
import com.draletro.settings.Features;
import com.draletro.settings.UserAccountManager;
import com.draletro.settings.UserPreferences;
import com.draletro.statistics.Capptain;
import com.draletro.statistics.Pushwoosh;
import com.draletro.statistics.ShopListStatistics;
import com.draletro.sync.SyncService;
import com.draletro.sync.web.BaseRequestCallback;
import com.draletro.sync.web.ListHttpUtils;
import com.draletro.sync.web.entities.BaseAnswerEntity;
import com.draletro.sync.web.entities.CheckTrialEntity;
import com.draletro.sync.web.entities.GetFeaturesEntity;
import com.draletro.sync.web.entities.ServerTimeEntity;
import com.draletro.ui.auth.LoginActivity;
import com.draletro.ui.auth.ProfileActivity;
import com.draletro.util.FragmentUtils;
import com.draletro.view.SliderHelper;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.lib.Monetization;
import net.wellevo.lib.MonetizationInitializer;
import net.wellevo.lib.PaymentMethod;
import net.wellevo.lib.PaymentState;
import net.wellevo.lib.PurchaseListener;
import net.wellevo.lib.TransactionInfo;

/**
 * Receives slider callbacks through SliderHelper.Listener and holds the SliderHelper that moves
 * between the left, centre and right panels.
 */
public class ShoppingListActivity extends ActionBarOverflowActivity implements SliderHelper.Listener {

    /**
     * When this boolean extra is true on the launching intent, onCreate creates a default list and
     * writes its id back into the intent as "list_id" before the fragments read their arguments.
     */
    public static final String CREATE_LIST = "create_list";
    ArrayList<String> arr;

    public void startFeatureStore() {
        Intent i = new Intent(ShoppingListActivity.this, FeatureStoreActivity.class);
        startActivity(i);
    }

    public void startCosts() {
        // The costs screen is started only from onSuccess, so it opens only when the feature check
        // reports success.
        Features.checkFeature(ShoppingListActivity.this, "FeatureId_ExpensesAndCategories", new Features.CheckCallback() {
            @Override
            public void onSuccess() {
                Intent i = new Intent(ShoppingListActivity.this, CostsActivity.class);
                startActivity(i);
            }
        });
    }

    public void startAccount() {
        Features.checkFeature(ShoppingListActivity.this, "FeatureId_Cloud", new Features.CheckCallback() {
            @Override
            public void onSuccess() {
                // Authenticated users go to their profile with the stored user name; anyone else
                // is sent to the login screen.
                if (UserAccountManager.isUserAuthenticated(ShoppingListActivity.this)) {
                    Intent intent = new Intent(ShoppingListActivity.this, ProfileActivity.class);
                    intent.putExtra("username", UserAccountManager.getUserName(ShoppingListActivity.this));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ShoppingListActivity.this, LoginActivity.class);
                    // CLEAR_TOP reuses a LoginActivity already in the back stack and closes any
                    // activities above it, instead of stacking a new login screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    public void startShare() {
        // The id is read once, before the check, and passed into the callback as a final value, so
        // the share dialog targets the list that was shown when sharing started.
        final long listId = getListFragment().getListId();
        Features.checkFeature(ShoppingListActivity.this, "FeatureId_Cloud", new Features.CheckCallback() {
            @Override
            public void onSuccess() {
                // A list with no items cannot be shared; the user gets a short toast instead of
                // the dialog.
                if (DatabaseAccessor.getListItemsCount(ShoppingListActivity.this, listId) > 0) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Any dialog already shown under the same tag is removed in the same
                    // transaction, so only one share dialog exists at a time.
                    Fragment prev = fm.findFragmentByTag("share_options_dialog");
                    if (prev != null) {
                        try {
                            ft.remove(prev);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Adding the transaction to the back stack means pressing back pops it and
                    // dismisses the dialog.
                    ft.addToBackStack(null);

                    DialogFragment newFragment = new ShareOptionsDialogFragment();
                    Bundle args = new Bundle();
                    args.putLong("list_id", listId);
                    newFragment.setArguments(args);
                    // show adds the dialog to ft and commits that transaction, which also carries
                    // the removal of the previous dialog.
                    newFragment.show(ft, "share_options_dialog");
                } else {
                    Toast.makeText(ShoppingListActivity.this, R.string.cannot_send_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void createNewList() {
        Features.checkFeature(ShoppingListActivity.this, "FeatureId_MultipleListsAndTemplates", new Features.CheckCallback() {
            @Override
            public void onSuccess() {
                ShopListItem list = DatabaseAccessor.Logic.createDefaultList(ShoppingListActivity.this, true);
                // The new list is opened with isTemplate false, so openList runs its own feature
                // check unless this id is already the last opened list.
                openList(list.getId(), false);
            }
        });
    }

    public void createNewListFromTemplate(final long templateId) {
        Features.checkFeature(ShoppingListActivity.this, "FeatureId_MultipleListsAndTemplates", new Features.CheckCallback() {
            @Override
            public void onSuccess() {
                long createdListId = DatabaseAccessor.createListFromTemplate(ShoppingListActivity.this, templateId);
                // The accessor returns -1 when no list was created; in that case nothing is opened
                // and the current list stays on screen.
                if (createdListId != -1) {
                    openList(createdListId, false);
                }
            }
        });
    }

    public void createNewListFromCurrentTemplate() {
        // Acts only when the centre panel shows a template, because the displayed list id is then
        // used as the template id.
        if (getIsTemplate()) {
            long templateId = getListFragment().getListId();
            createNewListFromTemplate(templateId);
        }
    }

    public void saveAsTemplateAndOpen() {
        Features.checkFeature(ShoppingListActivity.this, "FeatureId_MultipleListsAndTemplates", new Features.CheckCallback() {
            @Override
            public void onSuccess() {
                long templateId = DatabaseAccessor.createTemplateFromList(ShoppingListActivity.this, getListFragment().getListId());
                // The feature was already checked above, so the new template is shown directly
                // without a second check.
                openListWithoutCheckFeatures(templateId);
            }
        });
    }

    public void removeList() {
        // Does nothing when the database reports no lists, so no dialog appears.
        if (DatabaseAccessor.getListsCount(this) > 0) {

            // Template flag and id are taken before the dialog opens, so the confirmation deletes
            // the list that was shown when it was asked for, and the title and message match its
            // kind.
            final boolean template = getIsTemplate();
            final long listId = getListFragment().getListId();

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(template ? R.string.delete_template : R.string.delete_list)
                    .setMessage(template ? R.string.delete_template_confirmation : R.string.delete_list_confirmation)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // After marking the list removed, the first non-deleted, non-template
                            // list is shown; if none is left, a default list is created so the
                            // centre panel always has a list.
                            DatabaseAccessor.setRemovedList(ShoppingListActivity.this, listId);

                            // display list
                            Long newListId = DatabaseAccessor.getFirstNotDeletedNotTemplateListId(ShoppingListActivity.this);
                            if (newListId == null) {
                                newListId = DatabaseAccessor.Logic.createDefaultList(ShoppingListActivity.this).getId();
                            }

                            // openList with isTemplate false may again go through the
                            // multiple-lists feature check before the replacement list is
                            // displayed.
                            openList(newListId, false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null);
            builder.show();
        }
    }

    public void renameList(String name) {
        getListFragment().renameList(name);
    }

    public String getListName() {
        return getListFragment().getListName();
    }

    public void changeCategoriesShown() {
        // Flips the stored preference: true becomes false and false becomes true.
        boolean shown = UserPreferences.isShowCategories(this);
        UserPreferences.setCategoriesShown(this, !shown);
    }

    public void removeMarkedItems() {
        DatabaseAccessor.removeMarkedItems(this, getListFragment().getListId());
    }

    public void restoreMarkedItems() {
        DatabaseAccessor.setItemsMark(this, getListFragment().getListId(), false);
    }

    public void openAllLists() {
        // Left holds the all-lists panel, Right the menu (openMenu) and Center the current list
        // (openCurrnetList).
        slider.scrollToContent(SliderHelper.CurrentContent.Left);
    }

    /**
     * Request code for the SMS picker; onActivityResult matches on it to import the chosen
     * message.
     */
    private static int Request_SelectSms = 101;
    public void openSmsImport() {
        Features.checkFeature(ShoppingListActivity.this, "FeatureId_Cloud", new Features.CheckCallback() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(ShoppingListActivity.this, ImportSmsActivity.class);
                startActivityForResult(intent, Request_SelectSms);
            }

            @Override
            public void onFail() {
                openCurrnetList();
            }
        });
    }

    public void openMenu() {
        slider.scrollToContent(SliderHelper.CurrentContent.Right);
    }

    public void openCurrnetList() {
        slider.scrollToContent(SliderHelper.CurrentContent.Center);
    }

    public void openListWithoutCheckFeatures(long id) {
        // Loads the list into the centre fragment and then slides to it, whichever panel was
        // showing.
        getListFragment().displayList(id);
        slider.scrollToContent(SliderHelper.CurrentContent.Center);
    }

    public void openList(final long id, boolean isTemplate) {
        Features.CheckCallback callback = new Features.CheckCallback() {
            @Override
            public void onSuccess() {
                openListWithoutCheckFeatures(id);
            }
        };
        // The check is skipped only for a non-template list that is also the last opened one.
        // Example: opening list 5 when 5 is the last opened list, with isTemplate false, gives
        // needCheckFeature false and displays it at once; the same id with isTemplate true, or any
        // other id, goes through the check.
        boolean needCheckFeature = !isTemplate && UserPreferences.isLastOpenedList(ShoppingListActivity.this, id) ? false : true;
        if (!needCheckFeature) {
            callback.onSuccess();
        } else {
            Features.checkFeature(ShoppingListActivity.this, "FeatureId_MultipleListsAndTemplates", callback);
        }
    }

    public void openListMenu() {
        getListFragment().displayListMenu();
    }

    public void displayEditListMenu() {
        getListFragment().displayListMenu();
    }

    public void hideEditListMenu() {
        getListFragment().hideTopMenu();
    }

    public boolean isEditListMenuShown() {
        return getListFragment().isTopMenuShown();
    }

    public void editListItem(long itemId) {
        getEditFragment().editListItem(itemId);
    }

    public boolean getIsTemplate() {
        return getListFragment().getIsTemplate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The hardware menu key slides to the right-hand menu panel and is reported as handled;
        // every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openMenu();
            handled =  true;
        } else {
            handled =  super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the custom action bar fragment's title in step with the activity title.
        getActionBarFragment().setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBarHelper.setContentView(R.layout.activity_slider);

        try {
            // Built only for its side effects; any exception is swallowed so startup continues
            // without monetization.
            new MonetizationInitializer(getApplicationContext());
        } catch(Exception ex) {
            // just in case
        }
        slider.initializeScroller();
        slider.setListener(this);

        // The fragment manager restores fragments itself after recreation, so the fragments,
        // default-list creation, trial checks and sync start run only on the first creation;
        // adding the fragments again would duplicate them.
        if (savedInstanceState == null) {
            boolean createList = getIntent().getBooleanExtra(CREATE_LIST, false);
            if (createList) {
                ShopListItem list = DatabaseAccessor.Logic.createDefaultList(this);
                if (list != null) {
                    // Writing the id into the intent lets initializeUIFragments pass it to every
                    // fragment as the list to show.
                    getIntent().putExtra("list_id", list.getId());
                }
            }
            initializeUIFragments(getIntent());

            // For trial users with a device account email, purchases are restored and the trial
            // period is checked against the server.
            if (Features.isTrial(this)) {
                String email = getEmail(this);
                if (TextUtils.isEmpty(email)) {
                    Features.daysFromFirstStartByServer = 15; // это гарантирует, что фича точно недоступна, потому что юзер не авторизовался
                } else {
                    restoreTransactions(this);
                    checkTrialPeriod(this);
                }
            }

            // Started only on first creation here; onDestroy starts the service again.
            startSyncService();
        }

        // Hides the helper's own action bar; the slider action bar fragment is used instead.
        mActionBarHelper.setShown(false);

        findViewById(R.id.fragment_content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list area closes an open title editor; returning false lets the
                // touch carry on to the views.
                if (getActionBarFragment().isTitleEditorShown()) {
                    getActionBarFragment().hideTitleEditor();
                }
                return false;
            }
        });

        if (savedInstanceState != null) {
            // Restores the panel saved by onSaveInstanceState so rotation keeps the same panel in
            // view.
            SliderHelper.CurrentContent content = (SliderHelper.CurrentContent)savedInstanceState.getSerializable(Param_SliderCurrentContent);
            slider.setCurrentContent(content);
        }

        Pushwoosh.start(this);
    }

    @Override
    public void onDestroy() {
        // Starts the sync service again before teardown, so pending changes get a sync pass when
        // the screen closes.
        startSyncService();
        super.onDestroy();
    }

    /**
     * Broadcasts an update request to every instance of BigWidgetProvider so widgets redraw from
     * current data.
     */
    public static void notifyWidgets(Context context) {
        //update widget
        Intent widgetUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdate.setClass(context, BigWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, BigWidgetProvider.class));
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The data URI built from the intent's own contents makes intents with different widget
        // ids differ under Intent.filterEquals, which ignores extras.
        widgetUpdate.setData(Uri.parse(widgetUpdate.toUri(Intent.URI_INTENT_SCHEME)));
        context.sendBroadcast(widgetUpdate);
    }

    /**
     * Two chained requests: the server time comes first, then the trial check sends the email and
     * a first-start time moved onto the server clock.
     */
    public static void checkTrialPeriod(final Context context) {
        // get server time
        BaseRequestCallback<ServerTimeEntity> serverTimeCallback = new BaseRequestCallback<ServerTimeEntity>() {
            @Override
            public void onError(Throwable error) { }
            @Override
            public void onResult(ServerTimeEntity data) {
                // A null answer or a non-zero error code ends the chain with nothing changed, as
                // does a network error.
                if (data != null && data.getErrorCode() == 0) {
                    // Server time is in seconds. The local first start in milliseconds is
                    // converted and shifted by the gap between server and device clocks: first
                    // start 1000000000 ms, server 2000100, device 2000000 gives 1000000 + 2000100
                    // - 2000000 = 1000100.
                    final long seconds = data.getTime();
                    // get first start time
                    long firstStartTime = Features.getFirstStartTime(context);
                    // calc timestamp for first trial day
                    final long realFirstOpenTime = (firstStartTime / 1000+ seconds - (long) (System.currentTimeMillis() / 1000));

                    // check trial version on server
                    BaseRequestCallback<CheckTrialEntity> checkCallback = new BaseRequestCallback<CheckTrialEntity>() {

                        @Override
                        public void onError(Throwable error) {
                            // повторить попытку не будем. Есть вот такой вот лайфхак, чтобы все-таки выяснить срок пробного периода
                            if (Features.getDateInstallTime(context) > 0) {
                                // When the check fails, a previously stored install time still
                                // gives a day count; server time 1296000 seconds after it gives 15
                                // days, with integer division dropping partial days.
                                Features.daysFromFirstStartByServer = (seconds - Features.getDateInstallTime(context)) / 60 / 60 / 24;
                            }
                        }

                        @Override
                        public void onResult(CheckTrialEntity data) {
                            if (data.getErrorCode() == 0) {
                                // The server reports no install date yet, so the first-start time
                                // computed here is used.
                                if (data.getDateInstall() == 0) {
                                    data.setDateInstall(realFirstOpenTime);
                                }
                                // Stored locally so the onError fallback can still compute the day
                                // count on a later failed check.
                                Features.setDateInstallTime(context, data.getDateInstall());
                                // сколько дней с момента (первого) запуска по времени сервера
                                Features.daysFromFirstStartByServer = (seconds - data.getDateInstall()) / 60 / 60 / 24;

                                // Only grants the full-version feature and redraws widgets; a
                                // trial answer leaves the stored availability unchanged.
                                if (!data.isTrial()) { // значит пользователь может использовать данного аккаунта
                                    Features.setFeatureAvailable(context, "FeatureId_FullVersion", true);
                                    notifyWidgets(context);
                                }
                            }
                        }
                    };

                    ListHttpUtils.checkTrialPeriod(context, getEmail(context), realFirstOpenTime, checkCallback);
                }
            }
        };
        // Starts the chain; nothing here waits for the answers.
        ListHttpUtils.getServerTime(context, serverTimeCallback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets the push helper inspect each new intent delivered to this already running activity.
        Pushwoosh.check(this, intent);
    }

    @Override
    protected void onApplicationEnterForeground() {
        super.onApplicationEnterForeground();
        // Runs the feature bookkeeping each time the app returns to the foreground.
        Features.onStart(this);
    }

    /**
     * Bundle key for the slider panel, written in onSaveInstanceState and read in onCreate.
     */
    protected final static String Param_SliderCurrentContent = "com.draletro.ui.Param_SliderCurrentContent";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The panel enum is stored as a Serializable and cast back to SliderHelper.CurrentContent
        // in onCreate.
        outState.putSerializable(Param_SliderCurrentContent, slider.getCurrentContent());
    }

    /**
     * Adds all five fragments in one transaction, each with its own copy of the intent extras as
     * arguments. The first three use the intent passed in; the last two read getIntent(), which is
     * the same object when called from onCreate.
     */
    private void initializeUIFragments(Intent intent) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment frag = new ShoppingListFragment();
        frag.setArguments(FragmentUtils.intentToFragmentArguments(intent));
        ft.add(R.id.fragment_content, frag);

        Fragment editFragment = new EditProductItemFragment();
        editFragment.setArguments(FragmentUtils.intentToFragmentArguments(intent));
        ft.add(R.id.add_fragment, editFragment);

        Fragment actionBarFragment = new ShoppingListActionBarFragment();
        actionBarFragment.setArguments(FragmentUtils.intentToFragmentArguments(intent));
        ft.add(R.id.slider_action_bar, actionBarFragment);

        Fragment fragLeft = new AllListsFragment();
        fragLeft.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
        ft.add(R.id.slider_content_left, fragLeft);

        Fragment fragRight = new ShoppingListMenuFragment();
        fragRight.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
        ft.add(R.id.slider_content_right, fragRight);

        ft.commit();
    }

    public ShoppingListFragment getListFragment() {
        // The getters look fragments up by container id, so they find them only after the
        // transaction from initializeUIFragments has been executed.
        return (ShoppingListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    public EditProductItemFragment getEditFragment() {
        return (EditProductItemFragment)getSupportFragmentManager().findFragmentById(R.id.add_fragment);
    }

    public ShoppingListActionBarFragment getActionBarFragment() {
        return (ShoppingListActionBarFragment)getSupportFragmentManager().findFragmentById(R.id.slider_action_bar);
    }

    public AllListsFragment getAllListsFragment() {
        return (AllListsFragment)getSupportFragmentManager().findFragmentById(R.id.slider_content_left);
    }
    public ShoppingListMenuFragment getMenuFragment() {
        return (ShoppingListMenuFragment)getSupportFragmentManager().findFragmentById(R.id.slider_content_right);
    }
    public static final int RESULT_OPTIONS = 10;

    public void showSliderActionBar() {
        // Toggles the container that holds the action bar fragment; GONE also frees its layout
        // space.
        findViewById(R.id.slider_action_bar).setVisibility(View.VISIBLE);
    }

    public void hideSliderActionBar() {
        findViewById(R.id.slider_action_bar).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes things in order: the title editor, then a side panel (by sliding to the
        // centre), then the list's top menu, then item editing; only when none applies does the
        // activity handle back normally.
        if (getActionBarFragment().isTitleEditorShown()) {
            getActionBarFragment().hideTitleEditor();
        } else {
            if (slider.getCurrentContent() != SliderHelper.CurrentContent.Center) {
                slider.scrollToContent(SliderHelper.CurrentContent.Center);
            } else {
                ShoppingListFragment f = (ShoppingListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
                if (f != null && f.isTopMenuShown()) {
                    f.hideTopMenu();
                } else {
                    EditProductItemFragment fragment = getEditFragment();
                    if (fragment.isInEditState()) {
                        fragment.resetEditState();
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    public void onSliderStart() {
    }

    @Override
    public void onSliderComplete() {
        // Each time the slider settles on the all-lists panel, that panel is refreshed and the
        // list count is reported.
        if (slider.getCurrentContent() == SliderHelper.CurrentContent.Left) {
            getAllListsFragment().refresh();
            new SendListsCountStatistic().execute();
        }
    }

    /**
     * Counts lists on a background thread and reports the count on the main thread to the
     * statistics singleton and the event tracker.
     */
    private class SendListsCountStatistic extends AsyncTask<Object, Integer, Integer> {
        @Override
        protected Integer doInBackground(Object... params) {
            return DatabaseAccessor.getListsCount(ShoppingListActivity.this);
        }

        @Override
        protected void onPostExecute(Integer result) {
            ShopListStatistics.getInstance().shopListStatistics.listsCount(result);
            Capptain.event(ShoppingListActivity.this,"LIST_OF_LISTS_SCREEN", "list_count", result);
        }
    }

    /**
     * Created with the activity at construction time; onCreate must call initializeScroller and
     * setListener before the slider is used.
     */
    protected final SliderHelper slider = new SliderHelper(this);

    public void onListLoaded() {
        // Passes the list-loaded notice from the list fragment on to the menu panel.
        getMenuFragment().onListLoaded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forwards touches that no view consumed to the action bar fragment.
        getActionBarFragment().onActivtiyTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through here first, so a touch no view consumes reaches
        // onActivtiyTouch twice, once here and once in onTouchEvent.
        getActionBarFragment().onActivtiyTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void startSyncService() {
        Intent i = new Intent(this, SyncService.class);
        // The service receives the "start_all" action on each call.
        i.setAction("start_all");
        startService(i);
    }

    /**
     * Rebuilds local feature availability from the server's purchase list for the device account
     * email; an error, or a non-zero error code passed on to onError, falls back to the
     * monetization library.
     */
    public static void getPurchasedFeaturesFromServer(final Context context) {
        String email = getEmail(context);
        BaseRequestCallback<GetFeaturesEntity> getFeaturesCallback = new BaseRequestCallback<GetFeaturesEntity>() {
            @Override
            public void onError(Throwable error) {
                restoreTransactionsFromLib(context);
            }

            @Override
            public void onResult(GetFeaturesEntity data) {
                if (data.getErrorCode() == 0) {
                    // проставить все фичи, как  неличенные
                    if (!UserPreferences.isAddFeaturesCallFailed(context)) {
                        for (Features.ItemFull feature : Features.getAllFeatures(context)) {
                            Features.setFeatureAvailable(context, feature.id, false);
                        }
                    }

                    // Product keys are joined into one string and each feature's product is
                    // matched as a substring: keys "a , b" mark a feature whose product is "b" as
                    // available.
                    String keys = TextUtils.join(" , ", data.getFeatures());

                    // поставить нужные, основываясь на данных сервера
                    for (Features.ItemFull feature : Features.getAllFeatures(context)) {
                        if (keys.contains(feature.product)) {
                            Features.setFeatureAvailable(context, feature.id, true);
                        }
                    }
                } else {
                    onError(new Throwable(data.getErrorMessage()));
                }
            }
        };
        ListHttpUtils.getFeatures(context, email, getFeaturesCallback);
    }

    /**
     * Uploads the products of every feature available outside the trial and records whether the
     * upload succeeded.
     */
    public static void savePurchasedFeaturesToServer(final Context context) {
        // try to add purchase to server
        List<String> features = new ArrayList<String>();
        for (Features.ItemFull feature : Features.getAllFeatures(context)) {
            if (Features.isFeatureAvaibleNotTrial(context, feature.id)) {
                features.add(feature.product);
            }
        }

        BaseRequestCallback<BaseAnswerEntity> callback = new BaseRequestCallback<BaseAnswerEntity>() {

            @Override
            public void onError(Throwable error) {
                // A failed call sets the flag, so restoreTransactions uploads again next time and
                // getPurchasedFeaturesFromServer keeps local features.
                UserPreferences.setAddFeaturesCallFailed(context, true);
            }

            @Override
            public void onResult(BaseAnswerEntity data) {
                boolean isOk = data.getErrorCode() == 0;
                // The flag is cleared only for error code 0; any other code keeps the upload
                // marked as failed.
                UserPreferences.setAddFeaturesCallFailed(context, !isOk);
            }
        };
        ListHttpUtils.addFeatures(context, getEmail(context), features, callback);
    }

    /**
     * Returns the name of the first account of the given type, or null when the device has none;
     * callers check it with TextUtils.isEmpty.
     */
    public static String getEmail(Context context) {
        String gmail = null;

        String accountType = "com.google";

        /* Load Accounts */
        Account[] acs = AccountManager.get(context).getAccountsByType(accountType);
        if (acs != null && acs.length > 0) {
            gmail = acs[0].name;
        }

        return gmail;
    }

    public static void restoreTransactions(final Context context) {
        // Builds where Configuration reports the alternate store restore from the monetization
        // library; the others upload a failed earlier save first and then fetch purchases from the
        // server.
        if (Configuration.isAmazonBuild(context)) {
            restoreTransactionsFromLib(context);
        } else {
            // get features
            if (UserPreferences.isAddFeaturesCallFailed(context)) {
                savePurchasedFeaturesToServer(context);
            }
            getPurchasedFeaturesFromServer(context);
        }
    }

    /**
     * Grants each charged-but-unconfirmed transaction, using its meta info as the feature id, and
     * confirms it with the library; any Throwable, including one from the constructor, is printed
     * and ignored.
     */
    public static void restoreTransactionsFromLib(final Context context) {
        try {
            final Monetization monetization = new Monetization(new PurchaseListener() {
                @Override
                public void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState paymentState, String s, String s1) {

                }
            }, context);
            List<TransactionInfo> transactions = monetization.getLostMoneyCharged();
            if (!transactions.isEmpty()) {
                for(TransactionInfo transaction : transactions) {
                    Features.setFeatureAvailable(context, transaction.getMetaInfo(), true);
                    monetization.confirmTransaction(transaction.getTransactionId());
                    String productId = transaction.getMetaInfo();
                    // Only the widget and full-version features change what widgets show, so only
                    // those trigger a redraw.
                    if (productId.equals("FeatureId_Widget") || productId.equals("FeatureId_FullVersion")) {
                        notifyWidgets(context);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // For the SMS picker, an OK result imports the message body into a new list and opens it;
        // a cancel or a failed import returns to the current list.
        if (requestCode == Request_SelectSms) {
            if (resultCode == Activity.RESULT_OK) {
                String sms = data.getStringExtra("ibody");
                // The localized "buy" string followed by a space is passed along with the message
                // body; a null result means no list was created.
                ShopListItem list = DatabaseAccessor.insertFromSMS(this, getString(R.string.buy) + " ", sms);
                if (list != null) {
                    openListWithoutCheckFeatures(list.getId());
                }
                else {
                    openCurrnetList();
                }
            } else {
                openCurrnetList();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
