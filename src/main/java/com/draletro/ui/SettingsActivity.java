/*
 * Builds the settings screen from an XML preference resource, then loads each preference from
 * UserPreferences or UserAccountManager and writes changes back through change listeners. List
 * preferences get their chosen entry shown as summary by setListPreferenceHint, whose listener
 * also asks any placed big widgets to refresh. Category editing and cloud sync pass through
 * Features.checkFeature and act inside its success callback. Resume and pause report screen time
 * to the statistics helper, and the home button returns to the shopping list.
 */
package com.draletro.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.draletro.appwidget.BigWidgetProvider;
import com.draletro.library.R;
import com.draletro.settings.Currencies;
import com.draletro.settings.Features;
import com.draletro.settings.Features.CheckCallback;
import com.draletro.settings.UserAccountManager;
import com.draletro.settings.UserPreferences;
import com.draletro.statistics.Capptain;

/**
 * Settings screen of the application.
 *
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar with its up arrow is only used from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.menu_settings);

		// Must run before any findPreference call below; without it the lookups return null and
		// the casts and listener calls fail.
		addPreferencesFromResource(R.xml.preferences);

		// Entries and values come from two parallel arrays that must match in length and order,
		// because setListPreferenceHint pairs them by index when it sets the summary.
		ListPreference themes = (ListPreference) findPreference(getString(R.string.pref_bg));
		CharSequence[] mainSkins = getResources().getStringArray(R.array.skin_bg);
		CharSequence[] mainSkinValues = getResources().getStringArray(R.array.skin_bg_values);
		themes.setEntries(mainSkins);
		themes.setEntryValues(mainSkinValues);
		setListPreferenceHint(themes);

		Preference productCategories = findPreference(getString(R.string.pref_edit_product_categories));
		productCategories.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The category screen opens only if the feature check calls onSuccess; the click
				// is reported as handled either way.
				Features.checkFeature(SettingsActivity.this, "FeatureId_ExpensesAndCategories",
						new CheckCallback() {

							@Override
							public void onSuccess() {
								Intent intent = new Intent(SettingsActivity.this, ManageCategoriesActivity.class);
								// true opens product categories; the costs preference below passes
								// false to the same activity.
								intent.putExtra("manage_product_categories", true);
								startActivity(intent);
							}
						});
				return true;
			}
		});

		Preference costsCategories = findPreference(getString(R.string.pref_edit_costs_categories));
		costsCategories.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Features.checkFeature(SettingsActivity.this, "FeatureId_ExpensesAndCategories",
						new CheckCallback() {

							@Override
							public void onSuccess() {
								Intent intent = new Intent(SettingsActivity.this, ManageCategoriesActivity.class);
								intent.putExtra("manage_product_categories", false);
								startActivity(intent);
							}
						});
				return true;
			}
		});

		// Sets both sync checkboxes from the authentication state; the lines after it then replace
		// each checked state with the stored sync flags, so only the enabled state set here stays.
		enableSyncPref();
		CheckBoxPreference sync = (CheckBoxPreference) findPreference(getString(R.string.pref_sync_is_on));
		sync.setChecked(UserAccountManager.isAccountSyncEnabled(this));
		sync.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean syncEnabled = (Boolean) newValue;
				// enableSyncPref disables this checkbox for users who are not authenticated, and
				// in that case nothing is stored here.
				if (UserAccountManager.isUserAuthenticated(SettingsActivity.this)) {
					// Enabling is stored only inside the success callback of the cloud feature
					// check.
					if (syncEnabled) {
						Features.checkFeature(SettingsActivity.this, "FeatureId_Cloud", new CheckCallback() {

							@Override
							public void onSuccess() {
								setSyncEnabled(true);
							}
						});

					} else {
						// Disabling is stored at once, before the check; its callback is empty, so
						// the check's only effect is whatever checkFeature itself does.
						setSyncEnabled(false);
						Features.checkFeature(SettingsActivity.this, "FeatureId_Cloud", new CheckCallback() {

							@Override
							public void onSuccess() {
							}
						});
					}
				}

				return true;
			}
		});
		CheckBoxPreference syncNotifications = (CheckBoxPreference) findPreference(getString(R.string.pref_sync_notifications_is_on));
		syncNotifications.setChecked(UserAccountManager.isAccountSyncNotificationsEnabled(this));
		syncNotifications.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (UserAccountManager.isUserAuthenticated(SettingsActivity.this))
					setSyncNotificationsEnabled((Boolean) newValue);
				return true;
			}
		});

		// The currency list is bound only when the resource defines it; setListPreferenceHint
		// below returns early on null.
		ListPreference currency = (ListPreference) findPreference(getString(R.string.pref_currency));
		if (currency != null) {
			CharSequence[] currencies = getResources().getStringArray(R.array.currencies);
			// Values are the Currencies enum names in declaration order, so R.array.currencies
			// must list labels in that same order; an enum with more constants than labels would
			// run past the end of currencyValues.
			CharSequence[] currencyValues = new CharSequence[currencies.length];
			Currencies[] curValues = Currencies.values();
			for (int i = 0; i < curValues.length; i++) {
				currencyValues[i] = curValues[i].name();
			}

			currency.setEntries(currencies);
			currency.setEntryValues(currencyValues);

			// getEntry is null when the stored value matches no entry value, for example when
			// nothing is stored yet, so the currency from UserPreferences is written as the
			// current value.
			if (currency.getEntry() == null) {
				currency.setValue(UserPreferences.getCurrency(this).name());
			}
			
		}
		setListPreferenceHint(currency);
		
		ListPreference itemFont = (ListPreference) findPreference(getString(R.string.pref_item_font));
		if (itemFont != null) {
			if(itemFont.getEntry() == null){
				// ListPreference values are strings, so the font size is turned into its decimal
				// text; it must equal one of the entry values for a summary to appear.
				itemFont.setValue(""+ UserPreferences.getPrimaryFontSize(this));
			}
		}
		setListPreferenceHint(itemFont);

		CheckBoxPreference keepScreenOn = (CheckBoxPreference) findPreference(getString(R.string.pref_allways_on));
		// Each checkbox from here on is loaded from UserPreferences, and its change is written
		// back through the matching setter; returning true lets the checkbox keep the new state.
		keepScreenOn.setChecked(UserPreferences.isKeepScreenOn(this));
		keepScreenOn.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				UserPreferences.setKeepScreenOn(SettingsActivity.this, (Boolean) newValue);
				return true;
			}
		});

		// PRODUCT PREFERENCES

		CheckBoxPreference showProductAmount = (CheckBoxPreference) findPreference(getString(R.string.pref_product_amount_show));
		showProductAmount.setChecked(UserPreferences.isAmountActivated(this));
		showProductAmount.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				UserPreferences.setAmountActivated(SettingsActivity.this, (Boolean) newValue);
				return true;
			}
		});

		CheckBoxPreference showProductPrice = (CheckBoxPreference) findPreference(getString(R.string.pref_product_price_show));
		showProductPrice.setChecked(UserPreferences.isPriceActivated(this));
		showProductPrice.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				UserPreferences.setPriceActivated(SettingsActivity.this, (Boolean) newValue);
				return true;
			}
		});

		CheckBoxPreference showProductComment = (CheckBoxPreference) findPreference(getString(R.string.pref_product_comment_show));
		showProductComment.setChecked(UserPreferences.isCommentsActivated(this));
		showProductComment.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				UserPreferences.setCommentsActivated(SettingsActivity.this, (Boolean) newValue);
				return true;
			}
		});

		CheckBoxPreference showProductPriority = (CheckBoxPreference) findPreference(getString(R.string.pref_product_priority_show));
		showProductPriority.setChecked(UserPreferences.isImportaintActivated(this));
		showProductPriority.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				UserPreferences.setImportaintActivated(SettingsActivity.this, (Boolean) newValue);
				return true;
			}
		});

	}

	/**
	 * Sets the current entry label as summary and installs the one change listener this preference
	 * keeps, replacing any set earlier.
	 */
	private void setListPreferenceHint(ListPreference pref) {
		if (pref == null) {
			return;
		}

		pref.setSummary(pref.getEntry());

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				CharSequence[] entryValues = ((ListPreference) preference).getEntryValues();
				CharSequence[] entries = ((ListPreference) preference).getEntries();
				for (int i = 0; i < entryValues.length; i++) {
					// The new value is compared by its text; e.g. choosing the value at index 2
					// sets the summary to entries[2], and a value that matches nothing leaves the
					// old summary.
					if (entryValues[i].equals(newValue.toString())) {
						preference.setSummary(entries[i]);
					}
				}
				// Runs on every list change, including theme, currency and font size.
				notifyWidget();
				return true;
			}
		});

	}

	/**
	 * Send update widget intent
	 */
	private void notifyWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		ComponentName cn = new ComponentName(this, BigWidgetProvider.class);
		// Only BigWidgetProvider instances are asked to refresh; with none placed no broadcast is
		// sent.
		int[] ids = appWidgetManager.getAppWidgetIds(cn);
		if (ids.length > 0) {
			Intent widgetUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.setClass(this, BigWidgetProvider.class);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			widgetUpdate.setData(Uri.parse(widgetUpdate.toUri(Intent.URI_INTENT_SCHEME)));
			sendBroadcast(widgetUpdate);
		}
	}

	private void setSyncEnabled(boolean enabled) {
		UserAccountManager.setSyncEnabled(this, enabled);
	}

	private void setSyncNotificationsEnabled(boolean enabled) {
		UserAccountManager.setSyncNotificationsEnabled(this, enabled);
	}

	/**
	 * Enables and checks the sync preferences when the user is authenticated,
	 * otherwise disables and unchecks them.
	 */
	private void enableSyncPref() {
		boolean accountCreated = UserAccountManager.isUserAuthenticated(this);

		// Must run before the stored sync flags are read in onCreate, which override the checked
		// state set here.
		findPreference(getString(R.string.pref_sync_is_on)).setEnabled(accountCreated);
		((CheckBoxPreference) findPreference(getString(R.string.pref_sync_is_on))).setChecked(accountCreated);

		findPreference(getString(R.string.pref_sync_notifications_is_on)).setEnabled(accountCreated);
		((CheckBoxPreference) findPreference(getString(R.string.pref_sync_notifications_is_on)))
				.setChecked(accountCreated);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with endActivity in onPause so each visible period is reported once.
		Capptain.startActivity(this, "SETTINGS_SCREEN");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Capptain.endActivity(this);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Runs when the user leaves this screen by their own action, such as pressing Home, and
		// passes that to AppStartHelper.
		AppStartHelper.onActivityStart(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, ShoppingListActivity.class);
			// Clears the activities above an existing ShoppingListActivity in the task, so up
			// returns to it instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
