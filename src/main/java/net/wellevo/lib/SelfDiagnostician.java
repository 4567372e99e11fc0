/*
 * Throws a PurchaseConfigurationException at the first missing piece and checks in a fixed order:
 * first the billing interface class, loaded through the given class loader, then the manifest
 * entries for GoogleActivitySupport and BillingService, then the billing and internet permissions.
 * When the method returns normally, every check has passed.
 */
package net.wellevo.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;

/**
 * Checks that the application is set up for the library: the billing interface in its classes,
 * the library's activity and service in its manifest and the permissions that payments need.
 */
public class SelfDiagnostician {

	public static void selfDiagnostic(Context context, ClassLoader classLoader) throws PurchaseConfigurationException {
		try {
			classLoader.loadClass("com.android.vending.billing.IInAppBillingService");
		} catch (ClassNotFoundException e) {
			throw new PurchaseConfigurationException("com.android.vending.billing.IInAppBillingService is missing in the application");
		}
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			// Only the lookups matter here, and their results are dropped: getActivityInfo and
			// getServiceInfo throw NameNotFoundException when the component is not declared.
			packageManager.getActivityInfo(new ComponentName(context, GoogleActivitySupport.class), 0);
			packageManager.getServiceInfo(new ComponentName(context, BillingService.class), 0);
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new PurchaseConfigurationException("AndroidManifest.xml must declare " + e.getMessage());
		}
		// An app that requests no permissions has a null requestedPermissions; the empty list then
		// makes the loop below report the first required permission, BILLING.
		List<String> permissions = packageInfo.requestedPermissions == null ? Arrays.<String>asList() : Arrays.asList(packageInfo.requestedPermissions);
		for (String permission : new String[] {"com.android.vending.BILLING", "android.permission.INTERNET"}) {
			if (!permissions.contains(permission)) {
				throw new PurchaseConfigurationException("AndroidManifest.xml must request the permission " + permission);
			}
		}
	}
}
