/*
 * Tracks purchasable features and a time-limited trial, and gates features behind purchase or
 * trial dialogs. A static list of Item entries holds resource ids, which are turned into ItemFull
 * with resolved strings and icon when needed. Purchase flags, the first-start time, the start
 * count and the banner bitmask all live in the default SharedPreferences, with each purchase flag
 * keyed by its feature id. onStart has to run on each app start, because it records the
 * first-start time and the count that the day and notification logic read. checkFeature is the
 * gate callers use before a feature, and it reports through CheckCallback.
 */
package com.draletro.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draletro.library.R;
import com.draletro.ui.FeatureStoreActivity;
import com.draletro.ui.intro.IntroActivity;
import com.draletro.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class Features
{
	public static final String FeatureId_MultipleListsAndTemplates = "FeatureId_MultipleListsAndTemplates";
	public static final String FeatureId_Cloud = "FeatureId_Cloud";
	public static final String FeatureId_ExpensesAndCategories = "FeatureId_ExpensesAndCategories";
	public static final String FeatureId_Widget = "FeatureId_Widget";
	public static final String FeatureId_FullVersion = "FeatureId_FullVersion";
	
	/**
	 * From this day on, trial users are warned before each unpurchased feature.
	 */
	public static final int Days_NotifyTrialFeature = 7;
	/**
	 * At this many days since the first start, the trial counts as elapsed.
	 */
	public static final int Days_TrialPeriod = 15;
	// Amount of days since the first start, as reported by the server.
	public static long daysFromFirstStartByServer = 0;
	
	/**
	 * Filled once by the static initializer; its order sets the order getAllFeatures returns.
	 */
	public static final List<Item> features = new ArrayList<Item>();
	static{
		fillFeatures();
	}
	
	private static void fillFeatures(){
		features.add(new Item(FeatureId_MultipleListsAndTemplates,
				R.string.feature_title_multiple_lists_and_templates,
				R.string.feature_description_multiple_lists_and_templates,
				R.string.feature_product_multiple_lists_and_templates,
				R.attr.featureIconMultipleListsAndTemplates));
		
		features.add(new Item(FeatureId_Cloud,
				R.string.feature_title_cloud,
				R.string.feature_description_cloud,
				R.string.feature_product_cloud,
				R.attr.featureIconCloud));
		
		features.add(new Item(FeatureId_ExpensesAndCategories,
				R.string.feature_title_expenses_and_categories,
				R.string.feature_description_expenses_and_categories,
				R.string.feature_product_expenses_and_categories,
				R.attr.featureIconExpensesAndCategories));
		
		features.add(new Item(FeatureId_Widget,
				R.string.feature_title_widget,
				R.string.feature_description_widget,
				R.string.feature_product_widget,
				R.attr.featureIconWidget));	
		
		features.add(new Item(FeatureId_FullVersion,
				R.string.feature_title_full_version,
				R.string.feature_description_full_version,
				R.string.feature_product_full_version,
				R.attr.featureIconFullVersion));
	}
	
	/**
	 * Strings are resolved with the given context, and the icon attribute through the current
	 * theme.
	 */
	protected static ItemFull fullItemForFeature(Context context, final Item item){
		final ItemFull result = new ItemFull(item.id,
				context.getResources().getString(item.titleStringId),
				context.getResources().getString(item.descriptionStringId),
				context.getResources().getString(item.productStringId),
				ThemeUtils.getDrawableRes(context, item.iconAttrId));
		
		return result;		
	}
	
	public static List<ItemFull> getAllFeatures(Context context) {
		final List<ItemFull> result = new ArrayList<ItemFull>();				
		for(Item item : features){
            // The widget feature is left out for Amazon builds.
            if(item.id == FeatureId_Widget && Configuration.isAmazonBuild(context)) continue;
			result.add(fullItemForFeature(context, item));
		}
		return result;
	}	
	
	/**
	 * Linear search by id; returns null when no feature matches.
	 */
	public static ItemFull getFeature(Context context, String id){
		for(Item item : features){
			if(item.id.equals(id)){
				final ItemFull result = fullItemForFeature(context, item);
				return result;
			}
		}
		return null;
	}
	
 	public static boolean isTrial(Context context) 
 	{
		return Configuration.isTrialApplication(context);
	}
 	
	/**
	 * Always false here.
	 */
	public static boolean isDebugPayment() {
		return false;
	}
		
	public static void onStart(Context context)
	{
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();		
		// The first-start time is written only on the very first call and is never overwritten.
		boolean wasStarted = pref.getBoolean("features_was_started", false);	
		if(!wasStarted){				
			editor.putBoolean("features_was_started", true);
			editor.putLong("features_first_start_time", System.currentTimeMillis());
		}
		// The count grows on every call and is committed synchronously before the notification
		// check reads it.
		int startCount = pref.getInt("features_start_count", 0);
		++startCount;
		editor.putInt("features_start_count", startCount);

		editor.commit();
		
		// Owning the full version or any single feature suppresses the trial notification.
		boolean alrerayBoughtSomeFeature = false;
		for(ItemFull feature : getAllFeatures(context))	{
			if(isFeatureAvaibleNotTrial(context, feature.id)){
				alrerayBoughtSomeFeature = true;
			}
		}
		
		if(isTrial(context)&&
				!alrerayBoughtSomeFeature&&
				isShowTrialNotification(context, startCount)){
			showTrialNotification(context);
		}
	}
	
	/**
	 * After the trial, this fires on every odd start. During the trial it fires on the second
	 * start, and once each on days 5, 10 and 14, marked by bits 1, 2 and 4. For example, on day 10
	 * with openings=1, 1&2 is 0, so it stores 3 and returns true. A later start that same day sees
	 * 3&2 nonzero and falls through.
	 */
	private static boolean isShowTrialNotification(Context context, int startCount) {
		boolean isTrialElapsed = isTrialPeriodElapsed(context);
		// && binds tighter than ||, so this reads (elapsed and odd count) or (not elapsed and
		// count 2).
		if(isTrialElapsed&&startCount % 2 != 0||
				(!isTrialElapsed&&startCount==2)){
			return true;
		}
		if(!isTrialElapsed&&Features.getDaysFromFirstStart(context) == 5
				&&(Features.getInfoBannerOpenings(context)&1)==0){
			Features.setInfoBannerOpenings(context, Features.getInfoBannerOpenings(context)|1);
			return true;
		}
		if(!isTrialElapsed&&Features.getDaysFromFirstStart(context) == 10
				&&(Features.getInfoBannerOpenings(context)&2)==0){
			Features.setInfoBannerOpenings(context, Features.getInfoBannerOpenings(context)|2);
			return true;
		}
		if(!isTrialElapsed&&Features.getDaysFromFirstStart(context) == 14
				&&(Features.getInfoBannerOpenings(context)&4)==0){
			Features.setInfoBannerOpenings(context, Features.getInfoBannerOpenings(context)|4);
			return true;
		}
		return false;
	}

	private static void showTrialNotification(Context context){
		Intent intr = new Intent(context, IntroActivity.class);
		// After expiry the days-left value passed here is zero or negative.
		intr.putExtra("Days", getTrialDaysLeft(context));
		context.startActivity(intr);
	}
	
	/**
	 * Amount of days since the first start.
	 * The server-reported value is used when it is larger than the local one.
	 */
	public static int getDaysFromFirstStart(Context context)
	{
		// Zero means onStart never ran, so the server-reported value is ignored then.
		long firstStart = getFirstStartTime(context);
		if(firstStart == 0) return 0;
		long now = System.currentTimeMillis();
		// Integer division keeps whole elapsed days only, so 36 hours counts as 1.
		int days = (int) ((now - firstStart)/1000/60/60/24);
		
		return Math.max(days, (int)daysFromFirstStartByServer);
	}
	
	public static long getFirstStartTime(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);		
		return pref.getLong("features_first_start_time", 0);		
		
	}
		
	/**
	 * Stored under its own key and written only by setDateInstallTime.
	 */
	public static long getDateInstallTime(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);		
		return pref.getLong("features_date_install_time", 0);	
	}
	
	/**
	 * Bitmask of day-5, day-10 and day-14 banners already shown.
	 */
	public static int getInfoBannerOpenings(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);		
		return pref.getInt("trial_info_banner_openings", 0);
	}	
	
	public static void setInfoBannerOpenings(Context context, int size) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("trial_info_banner_openings", size);
		editor.commit();
	}
	
	public static void setDateInstallTime(Context context, long dateInstall)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("features_date_install_time", dateInstall);
		editor.commit();
	}

	/**
	 * On day 4 this gives 11, and it goes negative once more than 15 days have passed.
	 */
	public static int getTrialDaysLeft(Context context){
		int daysFromStart = getDaysFromFirstStart(context);
		int daysTrial = Days_TrialPeriod - daysFromStart;
		return daysTrial;
	}

	public static boolean isTrialPeriodElapsed(Context context){
		// Non-trial builds never count as elapsed.
		if (!isTrial(context)) return false;
		return getDaysFromFirstStart(context) >= Days_TrialPeriod;
	}

	/**
	 * True from day 7 through day 14 of a trial build.
	 */
	public static boolean needNotifyAboutTrialFeatures(Context context){
		return isTrial(context) && !isTrialPeriodElapsed(context)
				&& getDaysFromFirstStart(context) >= Days_NotifyTrialFeature;
	}

	public  static boolean isFullVersion(Context context){
		// A non-trial build counts as the full version; otherwise the purchase flag stored under
		// the full-version id decides.
		if (!isTrial(context)){
			return true;
		}
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean(FeatureId_FullVersion, false);
	}

    /**
     * While the trial runs, every feature is available; after it, only purchased ones are.
     */
    public static boolean isFeatureAvailable(Context context, String id){
		if(isFullVersion(context)){
			return true;
		}
		if(!isTrialPeriodElapsed(context)){
			return true;
		}
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);		
		return pref.getBoolean(id, false);
	}

	/**
	 * Unlike isFeatureAvailable, the trial period does not count here, only a real purchase or the
	 * full version.
	 */
	public static boolean isFeatureAvaibleNotTrial(Context context, String id){
		if(isFullVersion(context)){
			return true;
		}
		
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);		
		return pref.getBoolean(id, false);
	}
	
	public static void setFeatureAvailable(Context context, String featureId, boolean newValue){
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putBoolean(featureId, newValue);
	    editor.commit();
        // Runs on every call, whatever newValue is.
        UserPreferences.setAddFeaturesCallFailed(context, true);
	}
	
	public static boolean hasUnavaibledFeatures(Context context) {
		for(Item item : features) {
			// The full-version entry is skipped; any other unpurchased feature makes this true.
			if (!isFeatureAvaibleNotTrial(context, item.id) && !item.id.equals(FeatureId_FullVersion)) return true;
		}
		return false;
	}

	/**
	 * An unavailable feature shows the buy dialog and calls onFail at once. In the warning window,
	 * an unpurchased feature defers the callback to the trial dialog's buttons. Otherwise
	 * onSuccess runs synchronously.
	 */
	public static void checkFeature(final Context context, final String featureId, CheckCallback callback){
		if(!isFeatureAvailable(context, featureId)){
			showBuyFeatureDialog(context, featureId);
			callback.onFail();
			return;
		}
		if(needNotifyAboutTrialFeatures(context)&&
				!isFeatureAvaibleNotTrial(context, featureId)){
			showTrialFeatureDialog(context, 
					featureId, callback);
		}
		else{
			callback.onSuccess();
		}
	}

    /**
     * The message formats the days left and then appends the feature title. OK reports failure and
     * opens the store; No dismisses and reports success.
     */
    private static void showTrialFeatureDialog(final Context context, final String featureId, final CheckCallback callback) {
		final ItemFull feature = getFeature(context, featureId);
		AlertDialog dlg = 
			new AlertDialog.Builder(context).setTitle(
				R.string.trial_feature_title).setMessage(
				context.getString(R.string.trial_feature_text, getTrialDaysLeft(context))
				+feature.title).setPositiveButton(R.string.trial_feature_ok, new OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onFail();
						openFeatureStore(context, featureId);
					}
					
				}).setNegativeButton(R.string.trial_feature_no, new OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {	
						dialog.dismiss();
						callback.onSuccess();
					}
					
				}).create();
		dlg.show();
	}
	
	/**
	 * The positive button opens the store on this feature; the negative one only closes the
	 * dialog.
	 */
	private static void showBuyFeatureDialog(final Context context, final String featureId){
		final ItemFull feature = getFeature(context, featureId);
		AlertDialog dlg = 
			new AlertDialog.Builder(context).setTitle(
				R.string.selling_dialog_title).setMessage(
				context.getString(R.string.selling_dialog_text) + feature.title).
				setPositiveButton(R.string.selling_dialog_ok, new OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openFeatureStore(context, featureId);					
					}
				}).
				setNegativeButton(R.string.selling_dialog_no, null).create();
		dlg.show();
	}
	
	/**
	 * Only onSuccess has to be implemented, because onFail does nothing by default.
	 */
	public static abstract class CheckCallback{
		public abstract void onSuccess();
		public void onFail(){
			
		}
	}
	
	/**
	 * Holds resource ids: three strings and a theme attribute that resolves to the icon.
	 */
	public static class Item{
		public final String id;
		public final int titleStringId;
		public final int descriptionStringId;
		public final int productStringId;
		public final int iconAttrId;
		public Item(String id, int titleStringId, int descriptionStringId, int productStringId, int iconId){
			this.id = id;
			this.titleStringId = titleStringId;
			this.descriptionStringId = descriptionStringId;
			this.productStringId = productStringId;
			this.iconAttrId = iconId;
		}		
	}
	
	/**
	 * Resolved form of Item; iconId is a drawable resource id.
	 */
	public static class ItemFull{
		public final String id;
		public final String title;
		public final String description;
		public final String product;
		public final int iconId;
		public ItemFull(String id, String title, String description, String product, int iconId){
			this.id = id;
			this.title = title;
			this.description = description;
			this.product = product;
			this.iconId = iconId;
		}		
	}
	
	public static void openFeatureStore(Context context, String expandFeatureId){
		Intent intr = new Intent(context, FeatureStoreActivity.class);
		// Tells the store which feature entry to expand.
		intr.putExtra("Param_ExpandFeatureId", expandFeatureId);
		context.startActivity(intr);
	}
}
