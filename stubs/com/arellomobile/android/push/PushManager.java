/*
 * Stand-in for the Pushwoosh push SDK, which cannot be had here: it registers for nothing and no push arrives.
 */
package com.arellomobile.android.push;

import android.content.Context;

public class PushManager {
	public PushManager(Context context, String appId, String senderId) {
	}

	public void onStartup(Context context) {
	}
}
