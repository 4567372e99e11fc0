package net.wellevo.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.wellevo.lib.exception.PurchaseConfigurationException;

public class DonateServiceUtils {
	/** Promotion id given by the application in code; it wins over the manifest's net.wellevo.PROMOTION_ID. */
	public static String forcedPromotionId = null;
	/**
	 * The monetization server is not part of this program and the code does not name its address,
	 * so requests go to this machine.
	 */
	private static final String DEFAULT_SERVER_HOST = "http://localhost";

	private final Context context;

	public DonateServiceUtils(Context context) {
		this.context = context;
	}

	public static String getDefaultServerHost() {
		return DEFAULT_SERVER_HOST;
	}

	public String getServerHost() {
		return getDefaultServerHost();
	}

	/**
	 * @return the forced promotion id, else the manifest meta-data net.wellevo.PROMOTION_ID (null when absent)
	 */
	public String getPromotionId() throws PurchaseConfigurationException {
		if (forcedPromotionId != null && forcedPromotionId.trim().length() > 0) {
			return forcedPromotionId;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object promotionId = info.metaData == null ? null : info.metaData.get("net.wellevo.PROMOTION_ID");
			return promotionId == null ? null : promotionId.toString();
		} catch (PackageManager.NameNotFoundException e) {
			throw new PurchaseConfigurationException("unable to read net.wellevo.PROMOTION_ID: " + e);
		}
	}

	public boolean hasInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * @return name of the first Google account of the device, else defaultValue
	 */
	public String getPrimaryAccountName(String defaultValue) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : defaultValue;
	}
}
