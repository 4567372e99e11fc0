/*
 * Two static device queries: the device's ANDROID_ID from the secure settings, and whether the
 * activity that resolves as the default home screen comes from a package whose name starts with
 * com.sec.android.app. and contains launcher.
 */
package com.draletro.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

public class DeviceUtils {

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * True when the default home screen is Samsung's TouchWiz launcher.
	 */
	public static boolean isLauncherTouchWiz(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// When no activity handles the home intent, the method answers false instead of reading a
		// null package name.
		if (info == null || info.activityInfo == null)
			return false;
		String packageName = info.activityInfo.packageName;
		return packageName.startsWith("com.sec.android.app.") && packageName.contains("launcher");
	}
}
