/*
 * Static accessors read and write the app's settings in two Android SharedPreferences stores. The
 * private file named by PREF holds feature toggles, the last opened list, per-language catalogue
 * versions and a failure flag. The default preferences hold screen-related choices whose keys come
 * from string resources, plus the costs display flag and the color hue. Every setter writes
 * through commit, which persists synchronously before returning. The language from getLanguage
 * chooses the default currency, the locale used for date formatting and the catalogue version key.
 * The class holds no state, and each call reopens the store from the given Context.
 */
package com.draletro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draletro.library.R;
import com.draletro.util.LangUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserPreferences {

	/**
	 * Keys within the PREF file. Installed apps have data saved under these string values, so
	 * changing a value, rather than a constant's name, leaves that saved data unread.
	 */
	private static final String AMOUNT_ACTIVATED = "amount_fields";
	private static final String PRICE_ACTIVATED = "price_field";
	private static final String COMMENT_ACTIVATED = "comment_field";
	private static final String IMPORTAINT_ACTIVATED = "importaint_field";
	private static final String COSTS_COMMENT_ACTIVATED = "costs_comment_field";
	private static final String COSTS_WITH_DATE = "costs_with_date";
	private static final String LAST_OPENED_LIST = "last_opened_list";
	/**
	 * Only a prefix. The real key appends a language code, so each language keeps its own
	 * catalogue version.
	 */
	public static final String CATALOG_VERSION = "catalogue_version";

	/**
	 * Although it is declared beside the PREF keys, this key is read and written in the default
	 * preferences store, as is LAST_RANDOM_COLOR_HUE.
	 */
	private static final String COSTS_DISPLAY_TYPE = "costs_details_enabled";
	private static final String ADD_FEATURES_CALL_FAILED = "add_features_call_failed";
	private static final String LAST_RANDOM_COLOR_HUE = "last_random_color_hue";

    public static boolean isAmountActivated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(AMOUNT_ACTIVATED, false);
	}

	public static void setAmountActivated(Context context, boolean val) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AMOUNT_ACTIVATED, val);
		editor.commit();		
	}

	public static boolean isCommentsActivated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(COMMENT_ACTIVATED, false);
	}

	public static void setCommentsActivated(Context context, boolean val) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(COMMENT_ACTIVATED, val);
		editor.commit();		
	}
	
	public static boolean isPriceActivated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(PRICE_ACTIVATED, false);
	}

	public static void setPriceActivated(Context context, boolean val) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PRICE_ACTIVATED, val);
		editor.commit();		
	}

	/**
	 * Unlike the other field toggles, this one reads as true until something stores false.
	 */
	public static boolean isImportaintActivated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(IMPORTAINT_ACTIVATED, true);
	}

	public static void setImportaintActivated(Context context, boolean val) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IMPORTAINT_ACTIVATED, val);
		editor.commit();		
	}
	
	public static boolean isCostsCommentsActivated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(COSTS_COMMENT_ACTIVATED, false);
	}

	/**
	 * Flips the stored flag and returns the value it had before the flip. For example, a stored
	 * false or an unset key becomes true, and the call returns false.
	 */
	public static boolean switchCostsCommentsActivated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		boolean prev = settings.getBoolean(COSTS_COMMENT_ACTIVATED, false);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(COSTS_COMMENT_ACTIVATED, !prev);
		editor.commit();
		return prev;
	}
	
	public static boolean isCostsDateActivated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(COSTS_WITH_DATE, false);
	}

	/**
	 * Reads the current value through isCostsDateActivated and stores its negation. Nothing is
	 * returned, so a caller re-reads if it needs the new state.
	 */
	public static void switchCostsDateActivated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(COSTS_WITH_DATE, !isCostsDateActivated(context));
		editor.commit();
	}

	/**
	 * Only the app language "ru" maps to RUB, and any other language gets USD.
	 */
	public static Currencies getDefaultCurrency(Context context) {
		Currencies defaultCurrency;
		if (getLanguage(context).equals("ru")) {
			defaultCurrency = Currencies.RUB;
		} else {
			defaultCurrency = Currencies.USD;
		}
		return defaultCurrency;
	}

	/**
	 * Reads the currency name stored in the default preferences under a resource-defined key and
	 * converts it to the enum by constant name.
	 */
	public static Currencies getCurrency(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString(context.getString(R.string.pref_currency), "");

		Currencies cur = null;
		// An empty string means no choice has been saved, so the language-based default applies.
		if (TextUtils.isEmpty(value)) {
			cur = getDefaultCurrency(context);
		} else {
			if (!TextUtils.isEmpty(value)) {
				// valueOf throws IllegalArgumentException for a name that matches no constant. The
				// exception is swallowed and cur stays null, so the check below falls back to the
				// default. A stored name must match a constant's name exactly, including case.
				try {
					cur = Currencies.valueOf(value);
				} catch (Exception e) {
				}
			}

			if (cur == null) {
				cur = getDefaultCurrency(context);
			}
		}
		
		return cur;
	}
	
	/**
	 * getSign yields a string resource id, which is resolved to text here through the Context's
	 * resources.
	 */
	public static String getCurrencySign(Context context) {
		int stringId = getCurrency(context).getSign();
		return context.getResources().getString(stringId);
	}

	/**
	 * The result depends only on the JVM default locale, mapped to an app language by LangUtils,
	 * and the Context argument is not read.
	 */
	public static String getLanguage(Context context) {
		String systemLang = Locale.getDefault().getLanguage();
		return LangUtils.getAppLanguageForSystemLanguage(systemLang);
	}

	/**
	 * Builds a language-only Locale with no country, used by the date formatting below.
	 */
	public static Locale getLocale(Context context) {
		return new Locale(getLanguage(context));
	}
	
	/**
	 * Formats today's date with the list_title_date_format pattern in the app locale, then passes
	 * the result as the format argument of the default_list_name string resource.
	 */
	public static String getDefaultListName(Context context) {
		return context.getString(R.string.default_list_name, 
				new SimpleDateFormat(context.getString(R.string.list_title_date_format), UserPreferences.getLocale(context)).format(new Date()));
	}

	/**
	 * Uses the same date logic with the template pattern and returns the bare formatted date.
	 */
	public static String getDateForTemplate(Context context) {
		return new SimpleDateFormat(context.getString(R.string.template_title_date_format), UserPreferences.getLocale(context)).format(new Date());
	}

	/**
	 * A stored id of 0 means no list has been recorded, and then every listId counts as last
	 * opened. For example, stored 0 with listId 42 gives true, while stored 7 gives true only for
	 * listId 7.
	 */
	public static boolean isLastOpenedList(Context context, long listId) {
		long lastOpened = getLastOpenedListId(context);
		return (lastOpened == 0) || (lastOpened == listId);
	}
	
	public static long getLastOpenedListId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getLong(LAST_OPENED_LIST, 0);
	}

	public static void setLastOpenedListId(Context context, long currentListId) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(LAST_OPENED_LIST, currentListId);
		editor.commit();		
	}

	/**
	 * Reads from the default store under a resource key and is false until set.
	 */
	public static boolean isKeepScreenOn(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.pref_allways_on), false);
	}

	public static void setKeepScreenOn(Context context, boolean isOn) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(context.getString(R.string.pref_allways_on), isOn);
		e.commit();
	}

	/**
	 * Categories count as shown unless false has been stored.
	 */
	public static boolean isShowCategories(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.pref_categories_is_on), true);
	}

	public static void setCategoriesShown(Context context, boolean isChecked) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(context.getString(R.string.pref_categories_is_on), isChecked);
		e.commit();
	}

	/**
	 * Returns the stored background name, or the pref_bg_default resource string when nothing is
	 * saved.
	 */
	public static String getSkin(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(context.getString(R.string.pref_bg), context.getString(R.string.pref_bg_default));
	}

	/**
	 * The overloads without a language use the current app language. A version stored under one
	 * language is therefore not seen after the system language maps to another.
	 */
	public static void setCatalogueVersion(Context context, long currentVersion) {
		setCatalogueVersion(context, currentVersion, UserPreferences.getLanguage(context));
	}

	public static void setCatalogueVersion(Context context, long currentVersion, String lang) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The key is the prefix joined with the language code, so "catalogue_version" plus "ru"
		// gives "catalogue_versionru".
		editor.putLong(CATALOG_VERSION + lang, currentVersion);
		editor.commit();
	}

	/**
	 * Returns 0 when no version has been stored for that language.
	 */
	public static long getCatalogueVersion(Context context, String lang) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getLong(CATALOG_VERSION + lang, 0L);
	}

	public static long getCatalogueVersion(Context context) {
		return getCatalogueVersion(context, UserPreferences.getLanguage(context));
	}

	public static void setShowCostsByDate(Context context, boolean showCostsBasedByDate) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(COSTS_DISPLAY_TYPE, showCostsBasedByDate);
		e.commit();
	}

	/**
	 * Costs are shown by date unless false has been stored.
	 */
	public static boolean isShowCostsByDate(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(COSTS_DISPLAY_TYPE, true);
	}

	/**
	 * Returns the item font size as an int parsed from a stored string. On first use the first
	 * entry of font_size_values is saved, so later calls read it back.
	 */
	public static int getPrimaryFontSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String font = prefs.getString(context.getString(R.string.pref_item_font), "<fallback>");
		// nothing stored yet: take the first available size and store it
		if ("<fallback>".equals(font)) {
			String[] array = context.getResources().getStringArray(R.array.font_size_values);
			font = array[0];
			if (array.length > 0) {
				SharedPreferences.Editor e = prefs.edit();
				e.putString(context.getString(R.string.pref_item_font), font);
				e.commit();
			}
		}
		
		// A stored value must be a decimal integer string, otherwise parseInt throws
		// NumberFormatException.
		return Integer.parseInt(font);
	}

	/**
	 * When no hue has been saved, each call returns a fresh random value in [0, 1) without storing
	 * it, so unset reads differ until setLastRandomColorHue is called.
	 */
	public static float getLastRadomColorHue(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getFloat(LAST_RANDOM_COLOR_HUE, (float) Math.random());
	}

	public static void setLastRandomColorHue(Context context, float value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(LAST_RANDOM_COLOR_HUE, value);
		editor.commit();
	}

	/**
	 * The flag lives in the PREF file and is false until set to true.
	 */
	public static boolean isAddFeaturesCallFailed(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(ADD_FEATURES_CALL_FAILED, false);
	}

	public static void setAddFeaturesCallFailed(Context context, boolean val) {
		SharedPreferences settings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ADD_FEATURES_CALL_FAILED, val);
		editor.commit();
	}

	/**
	 * Names the private preferences file that most accessors above open. It is public, so other
	 * code can open the same file.
	 */
	public static final String PREF = "shoppinglist.pref";
}
