/*
 * Starts Pushwoosh push handling for an activity, then checks the launch intent for a delivered
 * push payload. When a payload is present it is logged. For any non-null intent, one push-related
 * extra is then cleared from the activity's own intent. The application and sender ids come from
 * Configuration properties.
 */
package com.draletro.statistics;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.arellomobile.android.push.PushManager;
import com.draletro.settings.Configuration;

public class Pushwoosh {
	public static void start(Activity activity) {
		try {
			String applicationId = Configuration.getProperty(activity, "pushwoosh:appId");
			String senderId = Configuration.getProperty(activity, "pushwoosh:senderId");
			PushManager mPushManager = new PushManager(activity, applicationId, senderId);

			mPushManager.onStartup(activity);

			check(activity, activity.getIntent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void check(Activity activity, Intent intent) {
		if (intent != null) {
			// The payload is a JSON string, written to the debug log under the tag "Push".
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				String json = intent.getExtras().getString("PUSH_RECEIVE_EVENT");
				Log.d("Push", json);
			}

			// Clearing works on activity.getIntent(), not on the intent argument. It runs for any
			// non-null intent, even one without push extras.
			resetIntentValues(activity);
		}
	}

	/**
	 * Will check main Activity intent and if it contains any PushWoosh data, will clear the first one found
	 * */
	private static void resetIntentValues(Activity activity) {
		Intent mainAppIntent = activity.getIntent();

		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.putExtra("PUSH_RECEIVE_EVENT", (String) null);
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.putExtra("REGISTER_EVENT", (String) null);
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.putExtra("UNREGISTER_EVENT", (String) null);
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.putExtra("REGISTER_ERROR_EVENT", (String) null);
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.putExtra("UNREGISTER_ERROR_EVENT", (String) null);
		}

		// Stores the modified intent back, so later getIntent calls see the nulled extra.
		activity.setIntent(mainAppIntent);
	}
}
