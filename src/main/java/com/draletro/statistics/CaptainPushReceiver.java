/*
 * Receives Capptain push messages and does nothing with them, because the overridden callback has
 * an empty body.
 */
package com.draletro.statistics;

import android.content.Context;

import com.evriza.capptain.android.sdk.CapptainMessageReceiver;

public class CaptainPushReceiver extends CapptainMessageReceiver {
	@Override
	protected void onPushMessageReceived(Context context, String alert, String campaignId, String link) {
	}
}
