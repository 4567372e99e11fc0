/*
 * Builds the shopping list's slide-out menu of action buttons and sends each tap to the hosting
 * ShoppingListActivity, which does the actual work. onCreateView inflates the layout, looks up the
 * buttons and starts watching shared preferences; onActivityCreated then attaches the click
 * handlers. updateButtons refreshes the market button, the template-dependent buttons and the
 * categories label. It runs on activity creation, on resume and when the host reports a loaded
 * list, and the label alone is also refreshed when the categories preference changes.
 */
package com.draletro.fragments;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.draletro.library.R;
import com.draletro.settings.Configuration;
import com.draletro.settings.Features;
import com.draletro.settings.UserPreferences;
import com.draletro.ui.ShoppingListActivity;

public class ShoppingListMenuFragment extends Fragment {

	private Button buttonAccount;
	private Button buttonCosts;
	private Button buttonMarket;
	private Button buttonSettings;
	private Button buttonSms;
	private Button buttonCategories;
	private Button buttonRemoveMarked;
	private Button buttonRestoreMarked;
	private Button buttonRemove;
    private Button buttonRemoveTemplate;
	private Button buttonShare;
    private Button buttonSaveAsTemplate;
    private Button buttonCreateFromTemplate;

	/**
	 * Casts the host on every call, so this fragment works only inside a ShoppingListActivity; any
	 * other host throws ClassCastException on the first tap or refresh.
	 */
	protected ShoppingListActivity getShoppingList() {
		return (ShoppingListActivity)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_list_menu, container, false);
		
		// Paired with the unregister in onDestroy; the listener reads buttonCategories, which is
		// assigned below.
		registerPreferencesChangeListener();
		
		buttonAccount = (Button)v.findViewById(R.id.list_menu_item_account);
		buttonCosts = (Button)v.findViewById(R.id.list_menu_item_costs);
		buttonMarket = (Button)v.findViewById(R.id.list_menu_item_market);
		buttonSettings = (Button)v.findViewById(R.id.list_menu_item_settings);
		buttonSms = (Button)v.findViewById(R.id.list_menu_item_sms);
		
		buttonCategories = (Button)v.findViewById(R.id.list_action_show_categories);
		buttonRemoveMarked = (Button)v.findViewById(R.id.list_action_remove_crossed_items);
		buttonRestoreMarked = (Button)v.findViewById(R.id.list_action_restore_crossed_items);
		buttonRemove = (Button)v.findViewById(R.id.list_action_remove);
        buttonRemoveTemplate = (Button)v.findViewById(R.id.template_action_remove);
        buttonShare = (Button)v.findViewById(R.id.list_action_share);
		buttonSaveAsTemplate = (Button)v.findViewById(R.id.list_action_save_as_template);
        buttonCreateFromTemplate = (Button)v.findViewById(R.id.list_action_create_from_template);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Most handlers run an action and then call openCurrnetList on the host; the SMS import,
		// remove, remove-template, save-as-template and create-from-template handlers skip that
		// second call.
		buttonAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().startAccount();
				getShoppingList().openCurrnetList();
			}
		});
		buttonCosts.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().startCosts();
				getShoppingList().openCurrnetList();
			}
		});
		buttonMarket.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().startFeatureStore();
				getShoppingList().openCurrnetList();
			}
		});
		buttonSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().showSettings();
				getShoppingList().openCurrnetList();
			}
		});
		// On the tablet build, as reported by Configuration.isTabletsVersion, the SMS import
		// button is removed from layout; its handler is still attached.
		buttonSms.setVisibility(Configuration.isTabletsVersion(getActivity())?View.GONE:View.VISIBLE);
		buttonSms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().openSmsImport();
			}
		});
		
		buttonCategories.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().changeCategoriesShown();
				getShoppingList().openCurrnetList();
			}
		});
		buttonRemoveMarked.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().removeMarkedItems();
				getShoppingList().openCurrnetList();
			}
		});
		buttonRestoreMarked.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().restoreMarkedItems();
				getShoppingList().openCurrnetList();
			}
		});
		buttonRemove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getShoppingList().removeList();
			}
		});
        // Deleting a template goes through the same removeList call as deleting a list; only which
        // of the two buttons is visible differs, as set in updateTemplateButtons.
        buttonRemoveTemplate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getShoppingList().removeList();
            }
        });
        buttonShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getShoppingList().startShare();
                getShoppingList().openCurrnetList();
            }
        });
        
        buttonSaveAsTemplate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getShoppingList().saveAsTemplateAndOpen();
            }
        });
        buttonCreateFromTemplate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getShoppingList().createNewListFromCurrentTemplate();
            }
        });
		// Applies the initial visibility, enabled state and label once the handlers are in place;
		// onResume and onListLoaded repeat it when the host's state may have changed.
		updateButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateButtons();
	}
	
	/**
	 * Kept in a field because unregistering needs the same instance, and because SharedPreferences
	 * holds registered listeners only weakly, so this field also keeps the listener alive.
	 */
	private OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
	
	private void registerPreferencesChangeListener() {
		String categoryPrefKey = getString(R.string.pref_categories_is_on); 
		onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Only the categories preference matters here and other keys are ignored; the
				// label is re-read through UserPreferences rather than taken from the changed
				// value.
				if(categoryPrefKey.equals(key)) {
					updateCategoriesButtonLabel();
				}
			}
		};
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	/**
	 * Called from outside when a list finishes loading, since whether the open list is a template
	 * can change with it.
	 */
	public void onListLoaded() {
		updateButtons();
	}
	
	public void updateButtons() {
		updateFeaturesButton();
        updateTemplateButtons();
		updateCategoriesButtonLabel();
	}
	
	private void updateFeaturesButton() {
		// The market button is shown only when Features.hasUnavaibledFeatures reports true, and is
		// GONE otherwise.
		boolean hasFeatures = Features.hasUnavaibledFeatures(getActivity());
		buttonMarket.setVisibility(hasFeatures?View.VISIBLE:View.GONE);
	}

	private void updateCategoriesButtonLabel() {
		boolean shown = UserPreferences.isShowCategories(getActivity());
		// The label names the opposite action: with categories shown it offers to disable them,
		// otherwise to enable them.
		buttonCategories.setText(shown?R.string.list_menu_action_disable_categories:R.string.list_menu_action_enable_categories);
	}
    private void updateTemplateButtons() {
        // For a template, share, remove-marked and restore-marked stay visible but disabled,
        // remove and save-as-template disappear, and remove-template and create-from-template
        // appear; a regular list gets the reverse, so exactly one button of each remove pair is
        // visible.
        boolean isTemplate = getShoppingList().getIsTemplate();
        buttonShare.setEnabled(!isTemplate);
        buttonRemoveMarked.setEnabled(!isTemplate);
        buttonRestoreMarked.setEnabled(!isTemplate);

        buttonRemove.setVisibility(isTemplate?View.GONE:View.VISIBLE);
        buttonSaveAsTemplate.setVisibility(isTemplate?View.GONE:View.VISIBLE);
        
        buttonRemoveTemplate.setVisibility(isTemplate?View.VISIBLE:View.GONE);
        buttonCreateFromTemplate.setVisibility(!isTemplate?View.GONE:View.VISIBLE);
    }
}
