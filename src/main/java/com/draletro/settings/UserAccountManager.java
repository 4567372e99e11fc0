/*
 * Keeps account state in one private SharedPreferences file: the user name, auth token, sync and
 * sync-notification flags, and a costs sequence. Generic typed getters and setters take the file
 * name as a parameter. A user counts as authenticated whenever a non-empty token is stored. The
 * account-level checks combine a user preference with that authentication. createAccount and
 * logout change the credentials and switch sync on or off along with them.
 */
package com.draletro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class UserAccountManager {
	private static final String propertyFile = "com.bridetix.shoppinglist.account";
	
	/**
	 * Public key, removed on logout together with the token.
	 */
	public static final String COSTS_SEQ = "costs_sequence";
	
	private static final String USERNAME = "userName";
	private static final String TOKEN = "token";
    private static final String SYNC_ENABLED = "syncEnabled";
    private static final String SYNC_NOTIFICATIONS_ENABLED = "syncNotificationsEnabled";

    public static boolean isUserAuthenticated(Context ctx)
    {
    	// A null or empty token both mean not authenticated.
    	return !TextUtils.isEmpty(getToken(ctx));
    }

    /**
     * Check if the user enable to sync. Even when this property set to "true",
     * the sync may be disabled because the user is not authenticated yet.
     * Use {@link #isAccountSyncEnabled(Context)} to get the correct info about sync is enable right now
     */
    public static boolean isSyncEnabled(Context ctx) {
        // Defaults to true when never stored.
        return getBooleanProperty(propertyFile, ctx, SYNC_ENABLED, true);
    }

    /**
     * Enables or disables sync for current account
     */
    public static void setSyncEnabled(Context ctx, boolean isEnabled) {
        setBooleanProperty(propertyFile, ctx, SYNC_ENABLED, isEnabled);
    }

    /**
     * Returns true if the sync may be performed for current account.
     */
    public static boolean isAccountSyncEnabled(Context ctx) {
        return isSyncEnabled(ctx) && isUserAuthenticated(ctx);
    }

    /**
     * Check if the user want to show sync notifications.
     */
    public static boolean isSyncNotificationsEnabled(Context ctx) {
        // Defaults to true when never stored.
        return getBooleanProperty(propertyFile, ctx, SYNC_NOTIFICATIONS_ENABLED, true);
    }

    /**
     * Enables or disables sync notifications.
     */
    public static void setSyncNotificationsEnabled(Context ctx, boolean isEnabled) {
        setBooleanProperty(propertyFile, ctx, SYNC_NOTIFICATIONS_ENABLED, isEnabled);
    }

    /**
     * Returns true if the notifications about sync events are enabled for current account.
     */
    public static boolean isAccountSyncNotificationsEnabled(Context ctx) {
        return isSyncNotificationsEnabled(ctx) && isUserAuthenticated(ctx);
    }
    
    public static String getUserName(Context ctx)
    {
    	return getStringProperty(propertyFile, ctx, USERNAME);
    }
    
    public static String getToken(Context ctx)
    {
    	return getStringProperty(propertyFile, ctx, TOKEN);
    }
    
    /**
     * Removes the token and costs sequence but keeps the user name. Sync is then turned off in a
     * second, separate commit, so a later login relies on createAccount to turn it back on.
     */
    public static void logout(Context ctx)
    {
		SharedPreferences pref = ctx.getSharedPreferences(propertyFile, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.remove(TOKEN);
        editor.remove(COSTS_SEQ);
	    editor.commit();
        setSyncEnabled(ctx, false);
    }
    
    /**
     * Overwrites the name and token and turns sync on; the notification setting is left as it is.
     */
    public static void createAccount(Context ctx, String userName, String token)
    {
		SharedPreferences pref = ctx.getSharedPreferences(propertyFile, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString(USERNAME, userName);
	    editor.putString(TOKEN, token);
	    editor.commit();
        setSyncEnabled(ctx, true);
    }
	
	public static boolean getBooleanProperty(String filename, Context context, String propName, boolean defaultValue)
	{
		SharedPreferences pref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
		return pref.getBoolean(propName, defaultValue);
	}
	
	public static void setBooleanProperty(String filename, Context context, String propName, boolean value)
	{
		SharedPreferences pref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);	
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putBoolean(propName, value);
	    editor.commit();
	}
	
	public static String getStringProperty(String filename, Context context, String propName)
	{
		SharedPreferences pref;
		pref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
		// Returns null when the key was never stored.
		return pref.getString(propName, null);
	}
	
	public static void setStringProperty(String filename, Context context, String propName, String value)
	{
		SharedPreferences pref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);	
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString(propName, value);	    
	    editor.commit();
	}
	
	public static void setLongProperty(String filename, Context context, String propName, long value){
		SharedPreferences pref = context.getSharedPreferences(filename, Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(propName, value);	    
		editor.commit();
    }

    public static long getCostsSequence(Context context)
    {
        // Returns 0 when never stored or after logout.
        return getLongProperty(propertyFile, context, COSTS_SEQ);

    }

    public static long getLongProperty(String filename, Context context,
			String propName){
		// Defaults to 0 when the key is absent.
		return getLongProperty(filename, context, propName, 0);
	}

	public static long getLongProperty(String filename, Context context, String propName, int defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(
				filename, Context.MODE_PRIVATE);
		// The int default is widened to long.
		return pref.getLong(propName, defaultValue);
    }

    public static void setCostsSequence(Context context, long value)
    {
        setLongProperty(propertyFile, context, COSTS_SEQ, value);
    }
}
