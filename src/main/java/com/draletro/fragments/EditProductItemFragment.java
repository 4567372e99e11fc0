/*
 * Drives an Android form for adding a shopping list item or editing a stored one: name with
 * autocomplete and voice input, amount with unit, price, comment, category and a priority toggle.
 * The form switches between a collapsed state that shows only the name line and an expanded edit
 * state. Typing three or more non-blank characters, or loading a stored item, expands it; saving,
 * deleting or resetting collapses it again. Two loaders feed the category spinner, one with every
 * category of the list language and one with a category matching the typed name, and nextCategory
 * carries a wanted selection until the spinner cursor arrives. onActivityCreated wires listeners
 * to the views found in onCreateView, so it relies on that order.
 */
package com.draletro.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draletro.adapters.CategoryCursorAdapter;
import com.draletro.adapters.ItemCursorAdapter;
import com.draletro.adapters.MeasureListBinder;
import com.draletro.db.DatabaseAccessor;
import com.draletro.db.PurchaseListItem;
import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.settings.Configuration;
import com.draletro.settings.Features;
import com.draletro.settings.UserPreferences;
import com.draletro.ui.BaseActivity;
import com.draletro.ui.ShoppingListActivity;
import com.draletro.util.DecimalDigitsInputFilter;
import com.draletro.util.ThemeUtils;
import com.draletro.util.VoiceRecognitionManager;

import java.util.List;

/**
 * Serves as focus listener for every input field, as receiver of new categories from the
 * CategoryEditFragment dialog, and as callback for both category loaders.
 */
public class EditProductItemFragment extends Fragment implements View.OnFocusChangeListener,
		CategoryEditFragment.CategoryEditListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Used both as the autocomplete threshold and as the trimmed name length at which typing
	 * expands the form and starts a category lookup.
	 */
	public static final int AUTOCOMPLETE_THRESHOLD = 3;

	/**
	 * Loader ids told apart in onCreateLoader and onLoadFinished: the full category list for the
	 * spinner, and the lookup of a category for the typed name.
	 */
	private static final int LOADER_SPINNER = 0;
	private static final int LOADER_CHECK_CATEGORY = 1;

	/**
	 * Argument keys read in onCreate; storeListInfo writes the list values back into the same
	 * bundle, together with the literal "is_template" key.
	 */
	public static final String LIST_ID = "list_id";
	public static final String LIST_LANGUAGE = "list_lang";
	public static final String LIST_NAME = "list_name";
	public static final String ITEM_ID = "id";

	/**
	 * Read in onStart; when true, the keyboard is opened on the name field one second later.
	 */
	public static final String Param_ShowKeyboardOnStart = "Param_ShowKeyboardOnStart";

	private View btnImportaint;
	private View btnMic;
	private AutoCompleteTextView name;
	private EditText amount;
	private EditText price;
	private EditText comment;
	private EditText filledAmount;
	private Spinner measureSpinner, categorySpinner;
	private SimpleCursorAdapter categorySpinnerAdapter;
	private TextView currency;
	private View measureLine;
	private View btnSave;
	private View btnDelete;
	private View panelSaveDelete;
	private View btnAdd;
	private View spentContainer;
	private View contentContainer;

	/**
	 * True while the expanded form is shown; changed only through setEditState, so
	 * updateVisibility runs once per real change.
	 */
	private boolean mInEditState;
	private String listLanguage;

	/**
	 * The item being edited; an id of 0 marks a new item. It is replaced by setListId and by
	 * fillData with the stored copy, and reused after each save.
	 */
	private PurchaseListItem purchaseListItem;

	/**
	 * A category name waiting to be selected once the spinner cursor loads; onLoadFinished applies
	 * it and then clears it.
	 */
	private String nextCategory;
	/**
	 * List id from the arguments; displayListInfo falls back to it when the id it is given is 0.
	 */
	private long mListId;
	private AutocompleteAdapter autocompleteAdapter;
	private View topLayer;
	private View topLine;
	private View topStub;
	private boolean mIsTemplate;
	private VoiceRecognitionManager voiceRecognitionManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (purchaseListItem == null) {
			purchaseListItem = new PurchaseListItem();
		}
		// Without an ITEM_ID argument getLong returns 0, so the form starts as a new item on the
		// given list.
		Bundle extras = getArguments();
		if (extras != null) {
			purchaseListItem.setId(extras.getLong(ITEM_ID));
			purchaseListItem.setListId(extras.getLong(LIST_ID));
			listLanguage = extras.getString(LIST_LANGUAGE);
			mIsTemplate = extras.getBoolean("is_template");
			mListId = purchaseListItem.getListId();
			String listName = extras.getString(LIST_NAME);
			if (!TextUtils.isEmpty(listName)) {
				getActivity().setTitle(listName);
			}
		}
	}

	/**
	 * Loads the stored item with the given id into the form and expands it; fillData replaces
	 * purchaseListItem only when the database returns an item.
	 */
	public void editListItem(long id) {
		purchaseListItem.setId(id);
		fillData();
		name.requestFocus();
		setEditState(true);
		// setEditState skips it when a new item was already being typed.
		updateVisibility();
	}

	/**
	 * Ids above zero are stored items; resetEditState sets 0 to start a new one.
	 */
	private boolean isEdit() {
		return purchaseListItem.getId() > 0;
	}

	/**
	 * Does nothing when list id, language and template flag all match the current ones; a null
	 * current language always counts as a change. Otherwise the current item is dropped for a new
	 * one on that list, the values are written into the arguments so a later onCreate reads them,
	 * and theme, units, categories and autocomplete are rebuilt for the language.
	 */
	public void setListId(long listId, String lang, boolean isTemplate) {
		if (!(purchaseListItem.getListId() == listId && listLanguage != null && listLanguage.equals(lang) && mIsTemplate == isTemplate)) {
			listLanguage = lang;
			purchaseListItem = new PurchaseListItem();
			purchaseListItem.setListId(listId);
			mIsTemplate = isTemplate;
			storeListInfo(listId, lang, isTemplate);
			displayListInfo(listId, lang, isTemplate);
			initializeLanguage(lang);
		}
	}

	/**
	 * Rebuilds the three language-dependent sources: the unit cursor, the category loader and the
	 * name suggestions.
	 */
	private void initializeLanguage(String lang) {
		createUnitsList();
		loadCategories(lang);
		initAutocompleteData(lang);
	}

	/**
	 * Acts only when some list is known (given id or stored mListId non-zero) and a language is
	 * set. Suggestions are detached here and reattached by initAutocompleteData, and templates get
	 * a different background drawable from the theme.
	 */
	private void displayListInfo(long listId, String lang, boolean isTemplate) {
		if ((listId != 0 || mListId != 0) && lang != null) {
			name.setAdapter((AutocompleteAdapter) null); // turn off autocomplete

			Drawable drawable = isTemplate ? ThemeUtils.getDrawable(getActivity(), R.attr.addItemColorTemplate) : ThemeUtils.getDrawable(
					getActivity(), R.attr.addItemColorLayer);
			topLayer.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Requires the fragment to have been given an arguments bundle; getArguments is written into
	 * directly.
	 */
	private void storeListInfo(long listId, String lang, boolean isTemplate) {
		getArguments().putString(EditProductItemFragment.LIST_LANGUAGE, lang);
		getArguments().putLong(EditProductItemFragment.LIST_ID, listId);
		getArguments().putBoolean("is_template", isTemplate);
	}

	/**
	 * Only inflates the layout and finds the views; listeners and adapters are attached later in
	 * onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_edit_list_item, container, false);

		spentContainer = v.findViewById(R.id.spentContainer);

		btnImportaint = v.findViewById(R.id.importaint);
		btnMic = v.findViewById(R.id.mic);
		name = (AutoCompleteTextView) v.findViewById(R.id.name);
		amount = (EditText) v.findViewById(R.id.amount);
		price = (EditText) v.findViewById(R.id.price);
		comment = (EditText) v.findViewById(R.id.comment);
		filledAmount = (EditText) v.findViewById(R.id.filledAmount);
		measureSpinner = (Spinner) v.findViewById(R.id.units);
		categorySpinner = (Spinner) v.findViewById(R.id.categories);
		currency = (TextView) v.findViewById(R.id.currency);
		topStub = v.findViewById(R.id.top_stub);
		topLine = v.findViewById(R.id.top_line);
		measureLine = v.findViewById(R.id.measureLine);

		btnAdd = v.findViewById(R.id.button_add);
		btnDelete = v.findViewById(R.id.button_delete);
		btnSave = v.findViewById(R.id.button_save);
		panelSaveDelete = v.findViewById(R.id.save_delete_controls);

		contentContainer = v.findViewById(R.id.add_item_container);
		topLayer = v.findViewById(R.id.top_layer);

		// setFilters replaces any filters from the layout, so amount and price carry only this
		// decimal filter.
		amount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter() });
		price.setFilters(new InputFilter[] { new DecimalDigitsInputFilter() });

		return v;
	}

	/**
	 * Builds a fresh unit adapter for listLanguage and swaps it in before closing the old
	 * adapter's cursor, so the spinner never holds a closed cursor and only one unit cursor stays
	 * open. With no language the current adapter is kept.
	 */
	private void createUnitsList() {
		if (listLanguage != null) {
			ItemCursorAdapter adapter = new ItemCursorAdapter(getActivity(), DatabaseAccessor.getMeasureCursor(getActivity(), listLanguage),
					new MeasureListBinder(getActivity()));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ItemCursorAdapter old = (ItemCursorAdapter) measureSpinner.getAdapter();
			measureSpinner.setAdapter(adapter);
			if (old != null) {
				old.getCursor().close();
			}
		}
	}

	/**
	 * Order matters: listeners and adapters first, then keyboard navigation, then loading a stored
	 * item, then the name field and language setup, and a final visibility pass.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setMicHidingAnimation();

		amount.setOnFocusChangeListener(this);
		measureSpinner.setOnFocusChangeListener(this);
		categorySpinner.setOnFocusChangeListener(this);
		price.setOnFocusChangeListener(this);
		comment.setOnFocusChangeListener(this);

		createUnitsList();

		// Starts with no cursor; LOADER_SPINNER swaps one in when categories arrive.
		categorySpinnerAdapter = new CategoryCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
				new String[] { "category" }, new int[] { android.R.id.text1 });
		categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categorySpinnerAdapter);

		filledAmount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the amount summary opens the amount editor only while amount entry is
				// enabled in the preferences.
				if (UserPreferences.isAmountActivated(getActivity())) {
					enableAmountEditing(true);
				}
			}

		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteItem();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOrUpdateItem();
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOrUpdateItem();
			}
		});

		// The selected state of this toggle is what addOrUpdateListItem saves as priority 1 or 0;
		// it only flips after the feature check succeeds.
		btnImportaint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Features.checkFeature(getActivity(), "FeatureId_ExpensesAndCategories", new Features.CheckCallback() {
					@Override
					public void onSuccess() {
						btnImportaint.setSelected(!btnImportaint.isSelected());
					}
				});
			}
		});

		// Sets the Next/Done chain between fields before any stored item is loaded.
		performFocusChange();

		// A stored item passed through the arguments is loaded and the form expanded at once.
		if (isEdit()) {
			fillData();
			setEditState(true);
		}

		initializeNameFiled();
		// The last spinner row acts as an add-category entry rather than a category. Choosing it
		// opens the dialog when the feature check passes, and in every case restores the previous
		// row, so that entry never stays selected; prevSelected starts at 0. With 5 rows, picking
		// position 4 triggers this path.
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			int prevSelected;

			@Override
			public void onItemSelected(final AdapterView<?> parent, View view, int pos, long id) {
				if (pos == categorySpinnerAdapter.getCount() - 1) {
					Features.checkFeature(getActivity(), "FeatureId_ExpensesAndCategories", new Features.CheckCallback() {

						@Override
						public void onSuccess() {
							showAddCategory(parent.getContext());
							categorySpinner.setSelection(prevSelected);
						}

						@Override
						public void onFail() {
							categorySpinner.setSelection(prevSelected);
						}
					});
					return;
				}
				prevSelected = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		btnMic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// voiceRecognitionManager is created in initializeNameFiled, which runs earlier in
				// onActivityCreated, so it exists by the time this click can happen.
				voiceRecognitionManager.startVoiceRecognition("Start talking");
			}
		});

		// With a language from the arguments the list is set up now; otherwise setup waits for
		// setListId.
		if (listLanguage != null) {
			displayListInfo(purchaseListItem.getId(), listLanguage, mIsTemplate);
			initializeLanguage(listLanguage);
		}

		// Runs even if setEditState made no change, so the views always match mInEditState after
		// creation.
		updateVisibility();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requires an arguments bundle; the key defaults to false when absent.
		if (getArguments().getBoolean(Param_ShowKeyboardOnStart, false)) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The screen may have been left within the delay.
					if (isAdded()) {
						showSoftKeyboard();
					}
				}
			}, 1000);

		}
	}

	/**
	 * Forces the keyboard open for the name field.
	 */
	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(name, InputMethodManager.SHOW_FORCED);
	}

	/*
	 * Handle currency change
	 */
	private void updateCurrencyInEditText() {
		// Called each time the form expands, so the price field reflects the current currency
		// setting.
		Utils.TextUtils.formatCurrencyInEditText(getActivity(), currency, price);
	}

	/**
	 * Attaches the name field's focus listener, threshold, voice input and text watcher. A single
	 * voice result replaces the name, puts the cursor at the end and opens the keyboard; the list
	 * variant is ignored.
	 */
	private void initializeNameFiled() {
		name.setOnFocusChangeListener(this);
		name.setThreshold(AUTOCOMPLETE_THRESHOLD);

		voiceRecognitionManager = new VoiceRecognitionManager(EditProductItemFragment.this, new VoiceRecognitionManager.RecognitionResult() {
			@Override
			public void onResult(List<String> strings) {
			}

			@Override
			public void onResult(String item) {
				name.setText(item);
				name.setSelection(item.length());
				showSoftKeyboard();
			}
		});

		name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit at three or more trimmed characters restarts the category lookup and
				// expands the form; shorter text collapses it only for new items. For a new item,
				// "ap" keeps it collapsed and "app " expands it and looks up "app".
				if (TextUtils.getTrimmedLength(s) >= AUTOCOMPLETE_THRESHOLD) {
					checkCategory(s.toString().trim());
					setEditState(true);
				} else if (!isEdit()) {
					setEditState(false);
				}
			}
		});
	}

	/**
	 * use 3.0+ layout animations tools
	 */
	@SuppressLint("NewApi")
	private void setMicHidingAnimationHC() {
		// Animates the mic button appearing and disappearing inside the name line; on API 14 and
		// later parent layouts are left unanimated. Uses getView, so it needs onCreateView to have
		// run.
		LayoutTransition transitioner = new LayoutTransition();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			transitioner.setAnimateParentHierarchy(false);
		}
		ViewGroup container = (ViewGroup) getView().findViewById(R.id.name_line);
		container.setLayoutTransition(transitioner);
	}

	private boolean isHC() {
		// LayoutTransition needs API 11 or later.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	private void setMicHidingAnimation() {
		if (isHC()) {
			setMicHidingAnimationHC();
		}
	}

	/**
	 * Called by the CategoryEditFragment dialog; the capitalized name is queued as the next
	 * selection and applied in onLoadFinished when the category loader next delivers.
	 */
	@Override
	public void onCreateCategory(String category) {
		setNextCategoryDisplay(Utils.TextUtils.capitalize(category));
		DatabaseAccessor.addCategory(getActivity(), category, listLanguage);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands results to the voice manager, which needs onActivityCreated to have created it.
		voiceRecognitionManager.onActivityResult(requestCode, resultCode, data);
	}

	private void showAddCategory(Context context) {
		// Removes any open "dialog" fragment in the same transaction and adds it to the back
		// stack, so Back dismisses the new dialog; the target fragment routes the new category to
		// onCreateCategory.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = new CategoryEditFragment();
		newFragment.setTargetFragment(this, 0);
		newFragment.show(ft, "dialog");
	}

	public boolean isInEditState() {
		return mInEditState;
	}

	private void setEditState(boolean isEditState) {
		// Same-state calls are ignored, so repeated text changes do not redo the layout.
		if (mInEditState != isEditState) {
			mInEditState = isEditState;
			updateVisibility();
		}
	}

	/**
	 * Expanded branch: shows the fields enabled in the preferences, picks Add for new items or
	 * Save/Delete for stored ones, and hides the action bar. Collapsed branch: leaves only the
	 * name line, keeps the add button's space with INVISIBLE, and shows the mic except on tablets.
	 * The host activity must be a ShoppingListActivity or a BaseActivity because of the casts.
	 */
	private void updateVisibility() {
		if (mInEditState) {
			contentContainer.setVisibility(View.VISIBLE);
			topStub.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);
			btnImportaint.setVisibility(UserPreferences.isImportaintActivated(getActivity()) ? View.VISIBLE : View.GONE);
			if (isEdit()) {
				btnAdd.setVisibility(View.GONE);
				panelSaveDelete.setVisibility(View.VISIBLE);
			} else {
				btnAdd.setVisibility(View.VISIBLE);
				panelSaveDelete.setVisibility(View.GONE);
			}
			categorySpinner.setVisibility(UserPreferences.isShowCategories(getActivity()) ? View.VISIBLE : View.GONE);
			comment.setVisibility(UserPreferences.isCommentsActivated(getActivity()) ? View.VISIBLE : View.GONE);
			filledAmount.setVisibility(UserPreferences.isAmountActivated(getActivity()) ? View.VISIBLE : View.GONE);
			spentContainer.setVisibility(UserPreferences.isPriceActivated(getActivity()) ? View.VISIBLE : View.GONE);
			// The measure line stays whenever amount or price entry is enabled.
			measureLine.setVisibility(UserPreferences.isAmountActivated(getActivity()) || UserPreferences.isPriceActivated(getActivity()) ? View.VISIBLE : View.GONE);
			if (getActivity() instanceof ShoppingListActivity) {
				((ShoppingListActivity) getActivity()).hideSliderActionBar();
			} else {
				((BaseActivity) getActivity()).getActionBarHelper().setShown(false);
			}
			btnMic.setVisibility(View.GONE);
			
			// Amount and unit visibility is left to enableAmountEditing; after expanding, the
			// currency and the keyboard chain are refreshed.
			updateCurrencyInEditText();
			performFocusChange();
		} else {
			name.requestFocus();
			btnAdd.setVisibility(View.INVISIBLE);
			categorySpinner.setVisibility(View.GONE);
			topStub.setVisibility(View.INVISIBLE);
			topLine.setVisibility(View.VISIBLE);
			btnImportaint.setVisibility(View.GONE);
			comment.setVisibility(View.GONE);
			spentContainer.setVisibility(View.GONE);
			amount.setVisibility(View.GONE);
			measureSpinner.setVisibility(View.GONE);
			filledAmount.setVisibility(View.GONE);
			
			contentContainer.setVisibility(View.GONE);
			if (getActivity() instanceof ShoppingListActivity) {
				((ShoppingListActivity) getActivity()).showSliderActionBar();
			} else {
				((BaseActivity) getActivity()).getActionBarHelper().setShown(true);
			}
			btnMic.setVisibility(Configuration.isTabletsVersion(getActivity()) ? View.GONE  :View.VISIBLE);
		}
	}

	/**
	 * Sends unlock_list for the current list, clears the fields, marks the item as new with id 0
	 * and collapses. Runs after every save, update and delete.
	 */
	public void resetEditState() {
		Intent i = new Intent("unlock_list");
		i.putExtra("list_id", purchaseListItem.getListId());
		getActivity().sendBroadcast(i);
		clearEdits();
		purchaseListItem.setId(0);
		setEditState(false);
	}

	/**
	 * nextCategory is read and written only through this synchronized pair.
	 */
	private synchronized void setNextCategoryDisplay(String nextCategory) {
		this.nextCategory = nextCategory;
	}

	public synchronized String getNextCategory() {
		return nextCategory;
	}

	private void loadCategories(String lang) {
		Bundle args = new Bundle();
		args.putString("lang", lang);
		// restartLoader drops a previous load, so after a language change only categories of the
		// new language arrive.
		getLoaderManager().restartLoader(LOADER_SPINNER, args, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initAutocompleteData(String lang) {
		// Replaces the name suggestions with a product adapter for the given language.
		autocompleteAdapter = new AutocompleteAdapter(getActivity(), lang, AutocompleteAdapter.PRODUCTS_ADAPTER);
		name.setAdapter(autocompleteAdapter);
	}

	private void checkCategory(final String text) {
		Bundle args = new Bundle();
		args.putString("text", text);
		// Uses the user's preferred language until a list language is known; restartLoader cancels
		// the previous lookup, so only the latest text's result is delivered.
		args.putString("lang", listLanguage == null ? UserPreferences.getLanguage(getActivity()) : listLanguage);

		getLoaderManager().restartLoader(LOADER_CHECK_CATEGORY, args, this);
	}

	/**
	 * Builds the keyboard chain: name goes to amount, price or comment, whichever comes first
	 * enabled; amount moves on via setAmountNextFocusable; price goes to comment if comments are
	 * enabled and otherwise saves; comment always saves. With amount off, price on and comments
	 * off, name's Next focuses price and price's Done saves.
	 */
	private void performFocusChange() {

		handleTextViewDoneAction(name, UserPreferences.isAmountActivated(getActivity()), UserPreferences.isPriceActivated(getActivity()),
				UserPreferences.isCommentsActivated(getActivity()));

		if (UserPreferences.isAmountActivated(getActivity())) {
			setAmountNextFocusable();
			refreshIME(amount);
		}
		if (UserPreferences.isCommentsActivated(getActivity())) {
			setKeyboardNavigationHandler(price, comment);
		} else {
			setAddOnKeyboardHandler(price);
		}
		setAddOnKeyboardHandler(comment);
	}

	/**
	 * Must be called when keyboard hint is changed
	 */
	private void refreshIME(TextView view) {
		// restartInput makes the open keyboard pick up the changed IME action.
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(view);
	}

	private void handleTextViewDoneAction(TextView currentView, final boolean isAmountActive, final boolean isPriceActive,
			final boolean isCommentActive) {
		// With every optional field disabled, Done on the name saves at once.
		if (!isAmountActive && !isPriceActive && !isCommentActive) {
			setAddOnKeyboardHandler(currentView);
		} else {
			currentView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			refreshIME(currentView);
			currentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
							|| ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

						// Moving on to amount goes through initAmountViewsHandling, which reveals
						// and focuses the amount editor.
						if (isAmountActive) {
							initAmountViewsHandling();
						} else {
							if (isPriceActive) {
								price.requestFocus();
							} else {
								if (isCommentActive) {
									comment.requestFocus();
								}
							}
						}
					}
					// Every action is consumed, so the keyboard never runs its default handling
					// for this field.
					return true;
				}
			});
		}
	}

	private void setKeyboardNavigationHandler(TextView currentView, final TextView nextView) {
		// A null next view falls back to saving on Done; Next, Done or an Enter key-down all move
		// focus.
		if (nextView != null) {
			currentView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			currentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
							|| ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

						nextView.requestFocus();
					}
					return true;
				}
			});
		} else {
			setAddOnKeyboardHandler(currentView);
		}
	}

	private void setAddOnKeyboardHandler(TextView addToListView) {
		// Done or an Enter key-down saves the item; other actions are consumed without effect.
		addToListView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		addToListView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					addOrUpdateItem();
				}
				return true;
			}
		});
	}

	/**
	 * Switches between the editable amount and unit pair and the read-only summary field. When
	 * collapsing, the summary reads "amount unit" only when the amount parses above 0, so "2.5"
	 * with unit "kg" gives "2.5 kg" while "0" or "abc" gives an empty summary. With amount entry
	 * disabled all three views are hidden whatever the argument.
	 */
	void enableAmountEditing(boolean isEnable) {
		if (UserPreferences.isAmountActivated(getActivity())) {
			if (isEnable) {
				filledAmount.setVisibility(View.GONE);
				amount.setVisibility(View.VISIBLE);
				measureSpinner.setVisibility(View.VISIBLE);
				// Places the cursor after the existing amount.
				amount.setSelection(amount.getText().toString().length());
				amount.requestFocus();
			} else {
				String amountStr = amount.getText().toString();
				if (getDouble(amountStr) > 0) {
					filledAmount.setText(amountStr + " " + Utils.DatabaseUtils.getString((Cursor) measureSpinner.getSelectedItem(), "name"));
				} else {
					filledAmount.setText("");
				}
				amount.setVisibility(View.GONE);
				measureSpinner.setVisibility(View.GONE);
				filledAmount.setVisibility(View.VISIBLE);
			}

		} else {
			filledAmount.setVisibility(View.GONE);
			amount.setVisibility(View.GONE);
			measureSpinner.setVisibility(View.GONE);
		}
	}

	 /**
	  * Any parse failure, including empty or null input, yields 0, which callers treat as no
	  * amount or price.
	  */
	 double getDouble(String value) {
		double amount = 0;
		try {
			amount = Double.parseDouble(value.trim());
		} catch (Exception e) {
		}
		return amount;
	}

	/**
	 * Reveals the amount editor and then sets where its Next key leads.
	 */
	private void initAmountViewsHandling() {
		enableAmountEditing(true);
		setAmountNextFocusable();
	}

	private void setAmountNextFocusable() {
		// Amount's Next goes to price if enabled, else to comment, else Done saves.
		if (UserPreferences.isPriceActivated(getActivity())) {
			setKeyboardNavigationHandler(amount, price);
		} else {
			if (UserPreferences.isCommentsActivated(getActivity())) {
				setKeyboardNavigationHandler(amount, comment);
			} else {
				setAddOnKeyboardHandler(amount);
			}
		}
	}

	/**
	 * Clears the form, then reads the item by id; when none is found the form stays empty and
	 * purchaseListItem keeps the requested id. Amount and price are shown only above 0, so stored
	 * "0" values leave the fields blank. It ends by collapsing the amount into its summary and
	 * sending lock_list, which resetEditState pairs with unlock_list.
	 */
	private void fillData() {

		clearEdits();

		PurchaseListItem item = DatabaseAccessor.getItemById(getActivity(), purchaseListItem.getId());
		if (item != null) {
			purchaseListItem = item;

			AutocompleteAdapter autocompleteAdapter = (AutocompleteAdapter) name.getAdapter();
			// Suggestions are detached while the name is set so no dropdown opens for it.
			name.setAdapter((AutocompleteAdapter) null); // turn off
															// autocomplete
															// temporarily

			name.setText(item.getName());
			name.setSelection(item.getName().length());
			name.setAdapter(autocompleteAdapter);
			if (getDouble(item.getAmount()) > 0) {
				amount.setText(item.getAmount());
			}
			ItemCursorAdapter adapter = new ItemCursorAdapter(getActivity(), DatabaseAccessor.getMeasureCursor(getActivity(), listLanguage),
					new MeasureListBinder(getActivity()));

			// The unit row is looked up in a separate cursor from the same measure query the
			// spinner uses, which is closed right after.
			int position = Utils.DatabaseUtils.getPosition(adapter.getCursor(), "name", item.getMeasure());
			adapter.getCursor().close();
			measureSpinner.setSelection(position);
			if (getDouble(item.getPrice()) > 0) {
				price.setText(item.getPrice());
			}
			comment.setText(item.getComment());
			btnImportaint.setSelected(item.getPriority() != 0);
			// Shown at once when the categories are loaded, else queued for onLoadFinished. The
			// guess that setting the name started is dropped, so it does not replace the stored
			// category.
			if (categorySpinnerAdapter.getCursor() != null) {
				updateCategoryDisplay(purchaseListItem.getCategory());
			} else {
				setNextCategoryDisplay(purchaseListItem.getCategory());
			}
			getLoaderManager().destroyLoader(LOADER_CHECK_CATEGORY);
			enableAmountEditing(false);
			Intent i = new Intent("lock_list");
			i.putExtra("list_id", purchaseListItem.getListId());
			getActivity().sendBroadcast(i);
		}
	}

	void showOtherCategory() {
		// Selects the row whose "origin" column is -1; nothing changes if no row matches or no
		// cursor is loaded.
		int pos = getSelectedPosition(-1, "origin", categorySpinnerAdapter);
		if (pos >= 0) {
			categorySpinner.setSelection(pos);
		}
	}

	void updateCategoryDisplay(String category) {
		// An empty name, a missing cursor or an unknown category leaves the selection unchanged.
		int pos = getSelectedPosition(category, "category", categorySpinnerAdapter);
		if (pos >= 0) {
			categorySpinner.setSelection(pos);
		}
	}

	private void addOrUpdateItem() {
		// An empty name only sets an error on the field; nothing is saved.
		if (TextUtils.isEmpty(name.getText())) {
			name.setError("fill the name");
		} else {
			// A new item on a list that already has 10 or more items is saved only after the
			// feature check succeeds; 9 items save directly. Edits of stored items skip the check.
			if (purchaseListItem.getId() == 0 && DatabaseAccessor.getListItemsCount(getActivity(), purchaseListItem.getListId()) >= 10) {
				Features.checkFeature(getActivity(), "FeatureId_MultipleListsAndTemplates", new Features.CheckCallback() {
					@Override
					public void onSuccess() {
						addOrUpdateListItem();
					}
				});
			} else {
				addOrUpdateListItem();
			}
		}
	}

	private void addOrUpdateListItem() {
		// Writes every widget into the shared item. An empty amount is stored as "0" with the
		// first unit row, and an empty price as "0". The category spinner must have a selected
		// row, since its cursor is read directly.
		PurchaseListItem data = purchaseListItem;

		data.setName(name.getText().toString().trim());
		String amountText = amount.getText().toString().trim();
		if (!TextUtils.isEmpty(amountText)) {
			data.setAmount(amountText);
			data.setMeasure(Utils.DatabaseUtils.getString((Cursor) measureSpinner.getSelectedItem(), "name"));
		} else {
			data.setAmount("0");
			data.setMeasure(Utils.DatabaseUtils.getString((Cursor) measureSpinner.getItemAtPosition(0), "name"));
		}
		String spentText = price.getText().toString().trim();
		if (!TextUtils.isEmpty(spentText)) {
			data.setPrice(spentText);
		} else {
			data.setPrice("0");
		}
		data.setComment(comment.getText().toString().trim());

		Cursor curCat = (Cursor) categorySpinner.getSelectedItem();
		data.setCategory(curCat.getString(curCat.getColumnIndex("category")));
		data.setCategoryId(curCat.getLong(curCat.getColumnIndex("_id")));

		data.setPriority(btnImportaint.isSelected() ? 1 : 0);
		// A non-zero id updates the stored item, zero inserts a new one; both then reset the form.
		if (data.getId() != 0) {
			DatabaseAccessor.updateItem(getActivity(), data);
			resetEditState();
		} else {
			DatabaseAccessor.insertItem(getActivity(), data);
			resetEditState();
		}
	}

	private void clearEdits() {
		name.setText("");
		amount.setText("");
		// Any unit selection listener is removed before the unit spinner goes back to row 0.
		measureSpinner.setOnItemSelectedListener(null);
		measureSpinner.setSelection(0);
		filledAmount.setText("");
		price.setText("");
		comment.setText("");
		categorySpinner.setSelection(0);
		name.requestFocus();
		btnImportaint.setSelected(false);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// While expanded, focus moving to any listened field other than amount or the unit spinner
		// folds the amount editor back into its summary.
		if (hasFocus && mInEditState) {
			if (amount != v && measureSpinner != v) {
				enableAmountEditing(false);
			}
		}
	}

	/**
	 * Scans the adapter's cursor from the first row, comparing the column text, and returns the
	 * row index or -1 for an empty name, no cursor or no match; it moves the shared cursor
	 * position. With rows "Dairy" and "Fruit", "Fruit" gives 1.
	 */
	private int getSelectedPosition(String name, String column, CursorAdapter adapter) {
		if (!TextUtils.isEmpty(name) && adapter.getCursor() != null) {
			Cursor c = adapter.getCursor();
			int pos = 0;
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (name.equals(c.getString(c.getColumnIndex(column)))) {
					return pos;
				}
				pos++;
				c.moveToNext();
			}
			return -1;
		} else {
			return -1;
		}

	}

	/**
	 * Same scan comparing an integer column; there is no empty check, only the cursor check.
	 */
	private int getSelectedPosition(int id, String column, CursorAdapter adapter) {
		if (adapter.getCursor() != null) {
			Cursor c = adapter.getCursor();
			int pos = 0;
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (id == c.getInt(c.getColumnIndex(column))) {
					return pos;
				}
				pos++;
				c.moveToNext();
			}
			return -1;
		} else {
			return -1;
		}
	}

	private void deleteItem() {
		// Passes the current id to setRemovedItem, then resets the form to a new item.
		DatabaseAccessor.setRemovedItem(getActivity(), purchaseListItem.getId());
		resetEditState();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == LOADER_SPINNER) {
			return DatabaseAccessor.getCategoryLoader(getActivity(), args.getString("lang"));
		}
		if (id == LOADER_CHECK_CATEGORY) {
			return DatabaseAccessor.getCategoryLoader(getActivity(), args.getString("lang"), args.getString("text"));
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The spinner cursor arrives: the queued category is selected and then cleared. With none
		// queued, a lookup runs on the current name, even when it is empty.
		if (loader.getId() == LOADER_SPINNER) {
			categorySpinnerAdapter.swapCursor(data);
			String category = getNextCategory();
			updateCategoryDisplay(category);
			if (TextUtils.isEmpty(category)) {
				String text = name.getText().toString();
				if (text != null) {
					checkCategory(text);
				}
			} else {
				setNextCategoryDisplay(null);
			}

		} else if (loader.getId() == LOADER_CHECK_CATEGORY) {
			// The first match is selected and remembered on the item with its category_id; with no
			// match the "origin" -1 row is selected and the remembered category is cleared to null
			// and 0.
			if (data != null && data.moveToFirst()) {
				String categoryName = data.getString(data.getColumnIndex("category"));
				updateCategoryDisplay(categoryName);
				purchaseListItem.setDatabaseCategory(categoryName);
				purchaseListItem.setDatabaseCategoryId(data.getLong(data.getColumnIndex("category_id")));
			} else {
				showOtherCategory();
				purchaseListItem.setDatabaseCategory(null);
				purchaseListItem.setDatabaseCategoryId(0);

			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the spinner loader's cursor is held by an adapter, so only it is detached when its
		// loader resets.
		if (loader.getId() == LOADER_SPINNER) {
			categorySpinnerAdapter.swapCursor(null);
		}
	}

	/**
	 * Colors the top line, which is visible only while the form is collapsed.
	 */
	public void setListColor(int color) {
		topLine.setBackgroundColor(color);
	}
}
