/*
 * Reads values from the application's manifest meta-data bundle through the package manager.
 * getProperty returns the string, null when the key is absent, and an empty string when the lookup
 * throws, for example when there is no meta-data bundle at all. getBooleanProperty falls back to
 * the given default on any exception. The four named helpers wrap these two with fixed keys.
 */
package com.draletro.settings;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Configuration {

	/**
	 * Gets special marks on meta data
	 */
	public static final String getProperty(Context context, String propertyName) {
		PackageManager pm = context.getPackageManager();

		String result = "";
		try {
			PackageItemInfo appInfo = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			// Null for a missing key is kept distinct from the empty string left by a failed
			// lookup.
			if (!metaData.containsKey(propertyName)) {
				result = null;
			} else {
				result = metaData.getString(propertyName);
			}
		} catch (Exception e) {
		}

		return result;
	}

    public static final boolean getBooleanProperty(Context context, String propertyName, boolean defValue) {
        PackageManager pm = context.getPackageManager();
        boolean result = defValue;
        try {
            PackageItemInfo appInfo = pm.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // A missing key yields defValue, as does a null bundle through the catch.
            result = metaData.getBoolean(propertyName, defValue);
        } catch (Exception e) {
            result = defValue;
        }
        return result;
    }

    public static final boolean isTrialApplication(Context context) {
        // A build without this flag counts as a trial.
        return getBooleanProperty(context, "com.draletro.IS_TRIAL", true);
    }

    public static final String getFlurryCode(Context context) {
        return getProperty(context, "com.draletro.FLURRY_KEY");
    }

    public static final boolean isTabletsVersion(Context context) {
        return getBooleanProperty(context, "com.draletro.FOR_TABLETS", false);
    }

    public static final boolean isAmazonBuild(Context context) {
        return getBooleanProperty(context, "com.draletro.AMAZON_BUILD", false);
    }
}
