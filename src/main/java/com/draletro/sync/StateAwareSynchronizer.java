/*
 * Keeps one self-rescheduling loop per integer job id. performCallAsync runs the subclass's
 * performCall on a cached thread pool, then, under the object lock, resets or advances that id's
 * interval step and calls schedule. schedule posts the id's single runnable on a main-looper
 * Handler after the chosen interval in minutes, and that runnable calls performCallAsync again.
 * Handlers, runnables and steps live in per-id sparse arrays, guarded by synchronized methods.
 * After destroy, the executor is shut down and schedule returns early, ending every loop.
 */
package com.draletro.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StateAwareSynchronizer {
    /**
     * Milliseconds per minute, used to turn interval table values into Handler delays.
     */
    private static final int MINUTE = 1000 * 60;

    private SparseArray<Handler> mHandlers;
    private SparseArray<Runnable> mRunnables;
    /**
     * Per-id index into the getSyncInterval table; ids never stored read as 0, the shortest
     * interval.
     */
    private SparseIntArray mIntervals;
    private ExecutorService executor;
    protected final Context mContext;

    public StateAwareSynchronizer(Context context){
        this.mContext = context;
        this.executor = Executors.newCachedThreadPool();
        this.mHandlers = new SparseArray<Handler>();
        this.mRunnables = new SparseArray<Runnable>();
        this.mIntervals = new SparseIntArray();
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ) {
                // connectivity changes are not handled
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)){
                // battery changes are not handled
            }
        }
    };

    public void onReceiveCommand(Intent intent){};

    /**
     * Connectivity and battery broadcasts are received here but change nothing in the scheduling.
     */
    public void registerReceivers(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(stateReceiver, filter);
    }

    public void unregisterReceivers(){
        mContext.unregisterReceiver(stateReceiver);
    }

    /**
     * Start sync task for given id
     * @param id
     */
    public void startScheduling(int id, boolean call){
        // An immediate call schedules its own follow-up once it finishes; without call, only the
        // next delayed run is posted.
        if ( call ){
            performCallAsync(id);
        } else {
            schedule(id);
        }
    }

    /**
     * Task should be invoked at least once
     * @param id
     */
    public synchronized void checkScheduling(int id){
        // A runnable exists only after schedule has run once for this id and until
        // cancelScheduling removes it, so a missing one means the job is not looping.
        Runnable runnable = mRunnables.get(id);
        if (runnable == null){
            startScheduling(id, true);
        }
    }

    synchronized void schedule(final int id){
        if (executor.isShutdown()){
            // destroyed: a sync finishing now schedules no next one
            return;
        }
        Handler handler = getOrCreateHandler(id);

        Runnable runnable = mRunnables.get(id);
        // The same runnable object is reused per id, so removeCallbacks below can cancel the
        // pending post and keep at most one queued run per id.
        if (runnable == null){
            runnable = new Runnable() {
                @Override
                public void run() {
                    performCallAsync(id);
                }
            };
            mRunnables.put(id, runnable);
        } else {
            handler.removeCallbacks(runnable);
        }

        double[] intervals = getSyncInterval(id);
        int intervalIndex = mIntervals.get(id);
        // The table can shrink between calls, for example when the app enters the foreground, so a
        // stored step of 7 is clamped to 0 for a one-entry table and saved back.
        if ( intervalIndex >= intervals.length ){
            intervalIndex = intervals.length - 1;
            mIntervals.put(id, intervalIndex);
        }
        // Example: 0.5 minutes × 60000 = 30000 ms; the catalogue's 1440 minutes gives 86,400,000
        // ms, still within int range.
        handler.postDelayed(runnable, ( int )(intervals[intervalIndex] * MINUTE));
    }

    /**
     * Defines sync interval
     * @param id
     * @return interval in minutes
     */
    public abstract double[] getSyncInterval(int id);

    public synchronized void cancelScheduling(int id){
        Handler handler = mHandlers.get(id);
        Runnable runnable = mRunnables.get(id);
        if (handler != null && runnable != null){
            handler.removeCallbacks(runnable);
            // Removing the runnable lets a later checkScheduling restart the job; the stored
            // interval step is left unchanged.
            mRunnables.remove(id);
        }
    }

    private Handler getOrCreateHandler(int id){
        Handler handler = mHandlers.get(id);
        if (handler == null){
            // Handlers run on the main looper, so the posted runnable only hands work to the
            // executor and does no sync on the main thread.
            handler = new Handler(Looper.getMainLooper());
            mHandlers.put(id, handler);
        }

        return handler;
    }

    /**
     * Perform background call and schedule next invocation
     * @param id
     */
    public void performCallAsync(final int id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The sync runs outside the lock so a slow call does not block the synchronized
                // scheduling methods.
                boolean fastRepeat = performCall(id);
                synchronized (StateAwareSynchronizer.this) {
                    int currentIntervalIndex = mIntervals.get(id);
                    // Example with an 8-entry table: step 2 becomes 3 after a call that returns
                    // false and 0 after one that returns true; step 7 stays at 7.
                    if (fastRepeat) {
                        currentIntervalIndex = 0;
                    }else if (currentIntervalIndex < getSyncInterval(id).length - 1) {
                        currentIntervalIndex ++;
                    }
                    mIntervals.put(id, currentIntervalIndex );
                    schedule(id);
                }
            }
        });
    }

    public synchronized void destroy() {
        executor.shutdownNow();
        // Clears every pending post for all ids; the runnable entries stay in mRunnables.
        for (int i = 0; i < mHandlers.size(); i++) {
            mHandlers.valueAt(i).removeCallbacksAndMessages(null);
        }
    }

    /**
     * Launches sync call
     * @param id
     * @return true - if the next call should use the shortest interval
     */
    public abstract boolean performCall(int id);
}
