/*
 * Stand-in for the Flurry analytics SDK, which cannot be had here: the events the app sends go nowhere.
 */
package com.flurry.android;

import java.util.Map;

public class FlurryAgent {
	public static void onEvent(String eventId) {
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
	}
}
