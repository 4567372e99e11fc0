/*
 * Keeps one static timestamp, shared by all activities, of when the user last left or stopped an
 * activity. On the next start it decides whether the return counts as a fresh app start. The leave
 * or stop call must come before the start check for the gap to mean anything.
 */
package com.draletro.ui;

import android.app.Activity;
import android.util.Log;

public class AppStartHelper {

	private static long lastUserLeaveMillis = 0;
	
	public static void onUserLeaveHint(Activity activity) {
		lastUserLeaveMillis = System.currentTimeMillis();
		Log.d("AppStartHelper", String.format("onUserLeaveHint. %s", Long.toString(lastUserLeaveMillis)));
	}
	
	public static void onActivityStop(Activity activity) {
		lastUserLeaveMillis = System.currentTimeMillis();
		Log.d("AppStartHelper", String.format("onActivityStop. %s", Long.toString(lastUserLeaveMillis)));		
	}
	
	public static void onActivityStart(Activity activity) {
		// Discards the result; only the log line remains.
		onActivityStartAndCheckAppStart(activity);
	}
	
	public static boolean onActivityStartAndCheckAppStart(Activity activity) {
		long current = System.currentTimeMillis();
		Log.d("AppStartHelper", String.format("onActivityStart. %s", Long.toString(current)));
		// True when no leave has been recorded or more than 30 seconds have passed. For example, a
		// stop at 1000 ms and a start at 32000 ms gives a gap of 31000, which is above 30000, so
		// the result is true.
		return (lastUserLeaveMillis == 0 || (current - lastUserLeaveMillis) > (30 * 1000)) ? true : false;  
	}
}
