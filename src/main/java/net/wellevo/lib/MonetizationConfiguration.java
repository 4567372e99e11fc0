package net.wellevo.lib;

public class MonetizationConfiguration {
	/** In unit tests errors are thrown instead of logged and no background synchronization starts. */
	public static boolean unitTestMode = false;
	/** Set when the market is known to be unavailable; Google payments are then not offered. */
	public static boolean marketUnavailable = false;
	private static boolean testApplicationServer = false;

	public static boolean isTestApplicationServerEnabled() {
		return testApplicationServer;
	}

	public static void setTestMode(boolean test) {
		testApplicationServer = test;
	}
}
