package com.draletro.util;

import android.app.Activity;
import android.content.pm.PackageManager;

public class AndroidXmlUtils {

	/**
	 * Returns the activity's android:uiOptions flags from the manifest, 0 when unknown.
	 */
	public static int loadUiOptionsFromManifest(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).uiOptions;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
