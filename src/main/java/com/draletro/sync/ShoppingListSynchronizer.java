/*
 * Runs three periodic sync jobs through the scheduling base class: shopping lists (id 1), costs
 * (id 2) and the catalogue (id 4). performCall runs the matching SyncLogic call when the job is
 * not locked and account sync is enabled. Its boolean result tells the base class whether to drop
 * back to the shortest interval or step to a longer one. getSyncInterval picks the interval tables
 * in minutes, with short fixed tables while the app is in the foreground. Commands arrive either
 * as permission-guarded broadcasts or through onReceiveCommand from the service.
 */
package com.draletro.sync;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draletro.settings.UserAccountManager;
import com.draletro.sync.web.entities.SyncCostsServerContainer;
import com.draletro.sync.web.entities.SyncServerDataContainer;

import java.util.LinkedList;
import java.util.List;

public class ShoppingListSynchronizer extends StateAwareSynchronizer{
    public static final String SYNC_LIST = "sync_list";
    public static final String SYNC_COSTS = "sync_costs";
    public static final String SYNC_CATALOGUE = "sync_catalogue";
    public static final String SYNC_CHECK_ALL = "sync_all";
    public static final String SYNC_START_ALL = "start_all";

    /**
     * Each lockList call adds one entry, so a list locked twice needs two unlocks before list sync
     * runs again; while any id is present, list sync is skipped.
     */
    private final List<Long> lockedLists = new LinkedList<Long>();
    private boolean costsLocked = false;
    /**
     * Interval tables are in minutes and are indexed by the base class's per-id step; each call
     * that reports no changes moves one step further, e.g. background lists go 0.5, 1, 3 up to 30
     * and then stay at 30.
     */
    private static final double[] sProductActiveIntervals = new double[] {0.5d};
    private static final double[] sCostsActiveIntervals = new double[]{1d};
    private static final double[] sProductSyncIntervals = new double[] { 0.5d, 1, 3, 5, 7, 10, 20, 30};
    private static final double[] sCostsIntervals = new double[]{1, 3, 5, 7, 10, 20, 30, 60};
    /**
     * 60*24 = 1440 minutes, one day; with a single entry the catalogue step never changes.
     */
    private static final double[] sCatalogIntervals = new double[]{60*24};
    /**
     * Keys into the base class's per-id handler, runnable and step arrays.
     */
    private static final int SYNC_ID_PRODUCTS = 1;
    private static final int SYNC_ID_COSTS = 2;
    private static final int SYNC_ID_CATALOGUE = 4;

    public ShoppingListSynchronizer(Context context) {
        super(context);
    }

    public void lockList(long id){
        lockedLists.add(id);
    }

    public void unlockList(long id){
        // The long argument autoboxes to Long, so this removes one matching element rather than an
        // element at an index.
        lockedLists.remove(id);
    }

    public void lockCosts(){
        costsLocked = true;
    }

    public void unlockCosts(){
        costsLocked = false;
    }

    /**
     * Launches synchronization call
     * @param id
     * @return true - if the next call should use the shortest interval
     */
    @Override
    public boolean performCall(int id) {
        boolean result = true;

        switch (id){
            case SYNC_ID_PRODUCTS:
                // While locked, result stays true, so the next attempt comes after the shortest
                // interval instead of backing off.
                if (lockedLists.isEmpty()) {
                    SyncServerDataContainer syncResult = null;
                    if (UserAccountManager.isAccountSyncEnabled(mContext)) {
                        syncResult = SyncLogic.syncShoppingLists(mContext);
                    }
                    // With sync disabled, syncResult stays null, needToEnlargeListsInterval
                    // returns false and the shortest interval is kept.
                    result = !needToEnlargeListsInterval(syncResult);
                }
                break;
            case SYNC_ID_COSTS:
                if (!costsLocked) {
                    SyncCostsServerContainer syncResult = null;
                    if (UserAccountManager.isAccountSyncEnabled(mContext)) {
                        syncResult = SyncLogic.syncCosts(mContext);
                    }
                    result = !needToEnlargeCostsInterval(syncResult);
                }
                break;
            case SYNC_ID_CATALOGUE:
                boolean syncResult = false;
                if (UserAccountManager.isAccountSyncEnabled(mContext)){
                    syncResult = SyncLogic.syncCatalog(mContext);
                }
                // A true return from syncCatalog lengthens the step, which for the one-entry
                // catalogue table has no effect.
                result = !syncResult;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void registerReceivers(){
        super.registerReceivers();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SYNC_LIST);
        filter.addAction(SYNC_COSTS);

        // Only list and costs requests are accepted as broadcasts, and only from senders holding
        // package name + ".permission.SYNC"; other actions reach onReceiveCommand through the
        // service.
        mContext.registerReceiver(syncRequestReceiver, filter, mContext.getPackageName() + SyncService.PERMISSION_SYNC, null);
    }

    @Override
    public void unregisterReceivers() {
        super.unregisterReceivers();
        mContext.unregisterReceiver(syncRequestReceiver);
    }

    private BroadcastReceiver syncRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveCommand(intent);
        }
    };

    private boolean needToEnlargeCostsInterval(SyncCostsServerContainer result){
        // True only for a successful response (error code 0) carrying no items; a null result or
        // any error code keeps the shortest interval.
        return result != null && result.getErrorCode() == 0 && (result.getItems() == null || result.getItems().length == 0);
    }

    private boolean needToEnlargeListsInterval(SyncServerDataContainer result){
        // Backs off only when the server answered with error code 0 and reported no changed lists,
        // no removals and no remap entries; any of these keeps polling fast.
        return result != null && result.getErrorCode() == 0
                && (result.getChangedLists() == null || result.getChangedLists().length == 0)
                && (result.getRemoved() == null || result.getRemoved().length == 0)
                && (result.getRemap() == null || result.getRemap().isEmpty());
    }

    /**
     * Process custom command
     */
    @Override
    public void onReceiveCommand(Intent intent){
        String action = intent.getAction();
        if (SYNC_LIST.equals(action)){
            startScheduling(SYNC_ID_PRODUCTS, true);
        } else if ( SYNC_COSTS.equals(action)){
            startScheduling(SYNC_ID_COSTS, true);
        } else if ( SYNC_CATALOGUE.equals(action)){
            startScheduling(SYNC_ID_CATALOGUE, true);
        } else if ( SYNC_CHECK_ALL.equals(action)){
            // Starts only jobs that have no scheduled runnable yet; jobs already running keep
            // their current timing.
            checkScheduling(SYNC_ID_PRODUCTS);
            checkScheduling(SYNC_ID_COSTS);
            checkScheduling(SYNC_ID_CATALOGUE);
        } else if ( SYNC_START_ALL.equals(action)){
            // Passing false schedules the first call after the current interval instead of calling
            // right away.
            startScheduling(SYNC_ID_PRODUCTS, false);
            startScheduling(SYNC_ID_COSTS, false);
            startScheduling(SYNC_ID_CATALOGUE, false);
        }
    }

    /**
     * Defines sync interval
     * @param id
     * @return interval in minutes
     */
    @Override
    public double[] getSyncInterval(int id){
        double[] result;

        switch (id){
            case SYNC_ID_PRODUCTS:
                // Foreground state is checked on every call, so switching the app to the
                // foreground shrinks the table and the base class clamps a high step back to index
                // 0.
                result = isApplicationRunning(mContext) ? sProductActiveIntervals : sProductSyncIntervals;
            break;
            case SYNC_ID_COSTS:
                result = isApplicationRunning(mContext) ? sCostsActiveIntervals : sCostsIntervals;
                break;
            default:
                // The default branch serves the catalogue and any unknown id.
                result = sCatalogIntervals;
            break;
        }

        return result;
    }

    private static boolean isApplicationRunning(Context context) {
        ActivityManager actvityManager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
        boolean isRunning = false;
        for(int i = 0; i < procInfos.size(); i++)
        {
            // The app counts as running only when a process named after the package has foreground
            // importance.
            if(procInfos.get(i).processName.equals(context.getPackageName())
                    &&procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                isRunning = true;
            }
        }
        return isRunning;
    }

}
