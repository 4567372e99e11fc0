/*
 * Static wrappers around the Capptain analytics agent report activity starts, activity ends and
 * named events, fetching the agent from the given Context on each call.
 */
package com.draletro.statistics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;

public class Capptain {
	public static void startActivity(Activity activity, String activityName) {
		CapptainAgent.getInstance(activity).startActivity(activity, activityName, null);
	}

	/**
	 * Attaches a Bundle holding one int under the caller's key, whereas the plain overload passes
	 * null.
	 */
	public static void startActivity(Activity activity, String activityName, String whereWasPressedKey, int whereWasPressedValue) {
		Bundle value = new Bundle();
		value.putInt(whereWasPressedKey, whereWasPressedValue);
		CapptainAgent.getInstance(activity).startActivity(activity, activityName, value);
	}

	public static void endActivity(Activity activity) {
		CapptainAgent.getInstance(activity).endActivity();
	}

	public static void event(Context context, String eventName) {
		CapptainAgent.getInstance(context).sendEvent(eventName, null);
	}

	/**
	 * Works like the activity variant, sending the single int pair as the event's extras.
	 */
	public static void event(Context context, String eventName, String whereWasPressedKey, int whereWasPressedValue) {
		Bundle value = new Bundle();
		value.putInt(whereWasPressedKey, whereWasPressedValue);
		CapptainAgent.getInstance(context).sendEvent(eventName, value);
	}
}
