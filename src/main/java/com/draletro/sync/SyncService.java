/*
 * Android started service that owns a ShoppingListSynchronizer for its lifetime: onCreate builds
 * it and registers its receivers along with the service's own, and onDestroy stops its loops and
 * unregisters everything. onStartCommand handles the observer register and unregister actions
 * itself and passes every other action to the synchronizer. One receiver posts a tray notification
 * when sync logic broadcasts one and notifications are enabled. Another receiver locks and unlocks
 * list and costs sync. An optional content observer on the list and item URIs broadcasts app
 * widget updates whenever that data changes.
 */
package com.draletro.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.draletro.appwidget.BigWidgetProvider;
import com.draletro.db.S;
import com.draletro.library.R;
import com.draletro.ui.ShoppingListActivity;

public class SyncService extends Service {
    public static final String REGISTER_OBSERVER = "register_observer";
    public static final String UNREGISTER_OBSERVER = "unregister_observer";

    public static final String SYNC_LOCK_LIST = "lock_list";
    public static final String SYNC_UNLOCK_LIST = "unlock_list";
    public static final String SYNC_LOCK_COSTS = "lock_costs";
    public static final String SYNC_UNLOCK_COSTS = "unlock_costs";

    public static final String PARAM_LIST_ID = "list_id";

    public static final String ENABLE_TRAY_NOTIFICATIONS = "ENABLE_TRAY_NOTIFICATIONS";
    public static final String DISABLE_TRAY_NOTIFICATIONS = "DISABLE_TRAY_NOTIFICATIONS";

    /** The app's own signature permission (package name + this suffix) that senders of the sync broadcasts must hold. */
    public static final String PERMISSION_SYNC = ".permission.SYNC";

    /**
     * A single fixed id, so each new sync notification replaces the previous one.
     */
    private static int NOTIFICATION_ID = 231453;

    private DataProviderObserver mObserver;
    private ShoppingListSynchronizer synchronizer;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronizer = new ShoppingListSynchronizer(this);
        synchronizer.registerReceivers();
        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying first shuts the executor down, so a sync finishing during teardown schedules
        // nothing further.
        synchronizer.destroy();
        synchronizer.unregisterReceivers();
        unregisterDatasetOberver();
        unregisterBroadcastReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents and broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, is ignored; the return
        // value is Service's default.
        if (intent != null){
            String action = intent.getAction();
            if (REGISTER_OBSERVER.equals(action)){
                registerDatasetOberver();
            } else if (UNREGISTER_OBSERVER.equals(action)){
                unregisterDatasetOberver();
            } else {
                synchronizer.onReceiveCommand(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerDatasetOberver(){
        // The null check prevents registering a second observer; unregistering resets it so the
        // observer can be registered again.
        if (mObserver == null){
            ContentResolver r = getContentResolver();

            AppWidgetManager mgr =  AppWidgetManager.getInstance(this);
            ComponentName cn = new ComponentName(this, BigWidgetProvider.class);

            // A Handler created here binds to the calling thread's looper, where onChange is then
            // delivered.
            mObserver = new DataProviderObserver(this, mgr, cn, new Handler());
            // notifyForDescendants is true, so changes to any URI under the list and item URIs
            // also trigger the observer.
            r.registerContentObserver(S.uri.list, true, mObserver);
            r.registerContentObserver(S.uri.item, true, mObserver);
        }
    }

    private void unregisterDatasetOberver(){
        if (mObserver != null){
            ContentResolver r = getContentResolver();
            r.unregisterContentObserver(mObserver);
            r.unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    private void registerBroadcastReceiver(){
        IntentFilter filter = new IntentFilter(SyncLogic.ACTION_SHOW_NOTIFICATION);
        filter.addAction(ENABLE_TRAY_NOTIFICATIONS);
        filter.addAction(DISABLE_TRAY_NOTIFICATIONS);
        // Both receivers accept broadcasts only from senders holding package name +
        // PERMISSION_SYNC.
        registerReceiver(syncNotificationReceiver, filter, getPackageName() + PERMISSION_SYNC, null);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(SYNC_LOCK_LIST);
        filter2.addAction(SYNC_UNLOCK_LIST);
        filter2.addAction(SYNC_LOCK_COSTS);
        filter2.addAction(SYNC_UNLOCK_COSTS);
        registerReceiver(listLockingReceiver, filter2, getPackageName() + PERMISSION_SYNC, null);
    }

    private void unregisterBroadcastReceiver(){
        unregisterReceiver(listLockingReceiver);
        unregisterReceiver(syncNotificationReceiver);
    }

    private BroadcastReceiver syncNotificationReceiver = new BroadcastReceiver() {
        // The flag lives in this receiver instance, so it starts as true again whenever the
        // service is recreated.
        protected boolean enabled = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ENABLE_TRAY_NOTIFICATIONS)){
                enabled = true;
            } else if (intent.getAction().equals(DISABLE_TRAY_NOTIFICATIONS)){
                enabled = false;
            } else if (intent.getAction().equals(SyncLogic.ACTION_SHOW_NOTIFICATION) && enabled) {
                String text = intent.getStringExtra(SyncLogic.PARAM_NOTIFICATION_TEXT);
                // A missing list id reads as -1, and then no list id is put on the activity
                // intent.
                long listId = intent.getLongExtra(SyncLogic.PARAM_NOTIFICATION_LISTID, -1);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(SyncService.this);
                builder
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_check)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(text)
                        ;
                Intent resultIntent = new Intent(SyncService.this, ShoppingListActivity.class);
                if (listId >= 0){
                    resultIntent.putExtra(PARAM_LIST_ID, listId);
                }
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
                // its extras with those of the newest notification.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(SyncService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(resultPendingIntent);
                notificationManager.notify(NOTIFICATION_ID, builder.getNotification());
            }
        }
    };

    private BroadcastReceiver listLockingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SYNC_LOCK_LIST.equals(action)){
                // A lock or unlock without a list id uses 0, so lock and unlock intents must carry
                // the same id to cancel each other.
                long listId = intent.getLongExtra(PARAM_LIST_ID, 0);
                synchronizer.lockList(listId);
            } else if (SYNC_UNLOCK_LIST.equals(action)){
                long listId = intent.getLongExtra(PARAM_LIST_ID, 0);
                synchronizer.unlockList(listId);
            } else if (SYNC_LOCK_COSTS.equals(action)) {
                synchronizer.lockCosts();
            }else if (SYNC_UNLOCK_COSTS.equals(action)) {
                synchronizer.unlockCosts();
            }
        }
    };

    static class DataProviderObserver extends ContentObserver {
        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;
        private Context mContext;

        DataProviderObserver(Context c, AppWidgetManager mgr, ComponentName cn, Handler h) {
            super(h);
            mAppWidgetManager = mgr;
            mComponentName = cn;
            mContext = c;
        }

        @Override
        public void onChange(boolean selfChange) {
            Intent widgetUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdate.setClass(mContext, BigWidgetProvider.class);
            // Gathers every widget id of BigWidgetProvider so all its instances refresh in one
            // broadcast.
            int[] ids = mAppWidgetManager.getAppWidgetIds(mComponentName);
            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // Sets the intent's data to its own intent-scheme URI, which includes the widget id
            // extras.
            widgetUpdate.setData(Uri.parse(widgetUpdate.toUri(Intent.URI_INTENT_SCHEME)));
            mContext.sendBroadcast(widgetUpdate);
        }
    }

}
