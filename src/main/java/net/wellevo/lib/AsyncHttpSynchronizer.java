package net.wellevo.lib;

import android.content.Context;
import android.util.Log;

import net.wellevo.lib.asynchttptask.AsyncHttpTaskManager;
import net.wellevo.lib.transactionstorage.TransactionStorageManager;

/**
 * Synchronizes with the monetization server in the background: runs the queued HTTP calls that
 * are due and restores the transactions stored on the server.
 */
public class AsyncHttpSynchronizer {

	public AsyncHttpSynchronizer(final Context context) {
		new Thread() {
			@Override
			public void run() {
				try {
					AsyncHttpTaskManager.getInstance(context).runDueTasks(context);
					new TransactionStorageManager(context).restoreTransactionsFromServer();
				} catch (Exception e) {
					Log.w(Monetization.TAG, "synchronization with the monetization server failed: " + e);
				}
			}
		}.start();
	}
}
