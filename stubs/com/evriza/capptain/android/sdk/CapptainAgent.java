/*
 * Stand-in for the Capptain analytics agent, which cannot be had here: activities and events reported go nowhere.
 */
package com.evriza.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class CapptainAgent {
	private static final CapptainAgent instance = new CapptainAgent();

	public static CapptainAgent getInstance(Context context) {
		return instance;
	}

	public void startActivity(Activity activity, String activityName, Bundle extras) {
	}

	public void endActivity() {
	}

	public void sendEvent(String eventName, Bundle extras) {
	}
}
