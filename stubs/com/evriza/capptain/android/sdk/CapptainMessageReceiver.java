/*
 * Stand-in for the Capptain push receiver, which cannot be had here: no push message arrives, so
 * onPushMessageReceived is never called.
 */
package com.evriza.capptain.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CapptainMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	protected abstract void onPushMessageReceived(Context context, String alert, String campaignId, String link);
}
