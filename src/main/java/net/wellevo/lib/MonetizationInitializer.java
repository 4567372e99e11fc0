package net.wellevo.lib;

import android.content.Context;

import net.wellevo.lib.asynchttptask.AsyncHttpTaskManager;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

public class MonetizationInitializer {
	
	/**
	 * 
	 * @param promotionId forced promotion id
	 * @param context instance of current android context
	 */
	public MonetizationInitializer(String promotionId, Context context) throws PurchaseException {
		DonateServiceUtils.forcedPromotionId = promotionId;
		init(context);
	}
	
	public MonetizationInitializer(Context context, boolean sandBoxAllowed) throws PurchaseException {
		init(context);
		if(sandBoxAllowed) {
			throw new RuntimeException("sandBoxAllowed is not supported");
		}
	}
	
	/**
	 * 
	 * @param context instance of current android context
	 */
	public MonetizationInitializer(Context context) throws PurchaseException {
		init(context);
	}
	
	private void init(Context context) throws PurchaseConfigurationException {
		SelfDiagnostician.selfDiagnostic(context, getClass().getClassLoader());
		new DonateServiceUtils(context).getPromotionId();
		if(!MonetizationConfiguration.unitTestMode) {
			new AsyncHttpSynchronizer(context);
			AsyncHttpTaskManager.getInstance(context);
		}
	}

	/*
		Turns test mode on or off; returns whether the test application server was enabled before
	*/
	public static boolean setTestMode(boolean test) {
		boolean result = MonetizationConfiguration.isTestApplicationServerEnabled();
		MonetizationConfiguration.setTestMode(test);
		return result;
	}

}
