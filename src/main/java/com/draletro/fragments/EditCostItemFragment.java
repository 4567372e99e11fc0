/*
 * Provides the form for entering a spending amount with a comment and a spending category, used
 * both to add a new cost and to edit or delete one opened through openCost. costId equal to 0
 * means a new cost; it decides whether the add button or the save/delete controls are shown and
 * whether addOrUpdateCost inserts or updates. Categories for costLanguage fill the spinner through
 * a LoaderManager loader. A category name to select is queued in nextCategory until a loaded
 * cursor contains it. Choosing the last spinner entry opens CategoryEditFragment as a dialog, and
 * new categories come back through onCreateCategory.
 */
package com.draletro.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draletro.adapters.CategoryCursorAdapter;
import com.draletro.db.DatabaseAccessor;
import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.settings.UserPreferences;
import com.draletro.util.DecimalDigitsInputFilter;
import com.draletro.util.PriceFormatter;

public class EditCostItemFragment extends Fragment implements CategoryEditFragment.CategoryEditListener, LoaderManager.LoaderCallbacks<Cursor> {
    public static final String ID = "id";
    public static final String LANGUAGE = "language";
    /**
     * Loader id for the category cursor; restartLoader with this id replaces the earlier query
     * whenever costLanguage changes.
     */
    private static final int LOADER_SPINNER = 0;

    private EditText price;
    private EditText comment;
    private View buttonSave;
    private View buttonDelete;

    private View buttonAdd;
    private Spinner categorySpinner;
    private SimpleCursorAdapter categorySpinnerAdapter;
    /**
     * Language whose categories fill the spinner: the user preference, unless an opened cost
     * carries its own.
     */
    private String costLanguage;
    /**
     * Category name waiting to be selected in the spinner; null or empty means nothing is pending.
     */
    private String nextCategory;

    private View panelSaveDelete;
    /**
     * Id of the opened cost, or 0 for a new one.
     */
    private long costId;
    private boolean mInEditState;
    /**
     * Amount handed to openCost; it is shown on activity creation only when positive, and it is
     * reset to 0 together with the form.
     */
    private double prefilledPrice;
    private View containerComment;
    private TextView currency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        costLanguage = UserPreferences.getLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_edit_cost_item, container, false);

        price = (EditText) v.findViewById(R.id.price);
        currency = (TextView) v.findViewById(R.id.currency);
        comment = (EditText) v.findViewById(R.id.comment);
        categorySpinner = (Spinner) v.findViewById(R.id.categories);
        buttonDelete = v.findViewById(R.id.button_delete);
        buttonAdd = v.findViewById(R.id.button_add);
        buttonSave = v.findViewById(R.id.button_save);
        panelSaveDelete = v.findViewById(R.id.save_delete_controls);
        containerComment = v.findViewById(R.id.comment_container);

        price.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(8)});

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each row shows the category's name column; the adapter has no cursor until
        // onLoadFinished swaps one in.
        categorySpinnerAdapter = new CategoryCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                new String[]{"name"}, new int[]{android.R.id.text1});
        categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categorySpinnerAdapter);

        loadCategories();

        buttonAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addOrUpdateCost();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOrUpdateCost();
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCost();
            }
        });

        price.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a new cost switches edit mode from typing: the first non-blank character
                // reveals the add button and the comment field, and clearing the price hides them
                // again.
                if (costId == 0) {
                    setEditState(TextUtils.getTrimmedLength(editable) > 0);
                }
            }
        });

        // A new cost starts with the price focused and the keyboard shown.
        if (costId == 0) {
            price.requestFocus();
            showSoftKeyboard(price);
        }

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Last real category position, starting at 0; it is restored whenever the add-category
            // entry is picked, so that entry never stays selected.
            int prevSelected;

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                // The last spinner entry opens the "add category" dialog
                if (position == categorySpinnerAdapter.getCount() - 1) {
                    // The dialog opens only if the feature check succeeds. Either way the
                    // selection returns to the previous category; a newly created one is selected
                    // later through onCreateCategory and onLoadFinished.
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
                } else {
                    prevSelected = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Utils.TextUtils.formatCurrencyInEditText(getActivity(), currency, price);

        // prefilledPrice is applied only on a fresh start, so price text restored from saved state
        // is kept.
        if (savedInstanceState == null) {
            if (prefilledPrice > 0) {
                PriceFormatter priceFormatter = new PriceFormatter(getActivity());
                price.setText(priceFormatter.formatPrice(prefilledPrice));
            }
        }

        updateVisibility();

        // A "sum" argument overrides the price and puts the cursor at its end. Whole values drop
        // the decimal part, so 12.0 shows as "12" while 12.5 stays "12.5". Arguments must be
        // present, because getArguments() is read here without a null check.
        if (getArguments().containsKey("sum")) {
            float sum = getArguments().getFloat("sum");
            String strSum = Float.toString(sum);
            if (sum % 1 == 0) {
                strSum = Integer.toString((int) sum);
            }
            price.setText(strSum);
            price.setSelection(strSum.length());
        }
    }

    /**
     * Falls back to the user language when the cost has none, and loads that language's categories.
     * fillData queues the stored category, which is selected once the spinner cursor has that name.
     */
    public void openCost(long id, String language, double sum) {
        costId = id;
        costLanguage = language;
        prefilledPrice = sum;
        if (TextUtils.isEmpty(costLanguage)) {
            costLanguage = UserPreferences.getLanguage(getActivity());
        }
        loadCategories();
        fillData();
        setEditState(true);
        // setEditState skips it when a new cost was already being typed.
        updateVisibility();
        price.requestFocus();
        // Puts the cursor at the end of the price that fillData wrote.
        price.setSelection(price.getText().toString().length());
    }

    /**
     * Synchronized together with getNextCategory, so the queued name is read and written under the
     * fragment's lock.
     */
    private synchronized void setNextCategoryDisplay(String str) {
        nextCategory = str;
    }

    public synchronized String getNextCategory() {
        return nextCategory;
    }

    /**
     * Callback from the add-category dialog. It queues the capitalized name and stores the
     * category under costLanguage; the name is selected once a loaded cursor reaching
     * onLoadFinished contains it.
     */
    @Override
    public void onCreateCategory(final String cat) {
        setNextCategoryDisplay(Utils.TextUtils.capitalize(cat));
        DatabaseAccessor.addSpentCategory(getActivity(), cat, costLanguage);
    }

    /**
     * Removes any earlier fragment tagged "dialog" in the same transaction, adds the transaction
     * to the back stack and makes this fragment the dialog's target.
     */
    private void showAddCategory(Context context) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = new CategoryEditFragment();
        newFragment.setTargetFragment(this, 0);

        newFragment.show(ft, "dialog");
    }

    /**
     * The language travels in the loader arguments and is read back in onCreateLoader.
     */
    private void loadCategories() {
        Bundle args = new Bundle();
        args.putString("lang", costLanguage);
        getLoaderManager().restartLoader(LOADER_SPINNER, args, this);
    }

    /**
     * Removes the open cost by its id and clears the form back to a new cost.
     */
    private void deleteCost() {
        DatabaseAccessor.removeSpentSum(getActivity(), costId);
        resetEditState();
    }

    /**
     * A blank price only shows an error. Otherwise the category is the name column of the cursor
     * row behind the spinner selection. New costs are inserted with the user language; updates
     * pass only the id, price, comment and category.
     */
    private void addOrUpdateCost() {
        String priceText = price.getText().toString().trim();
        if (TextUtils.isEmpty(priceText)) {
            price.setError(getString(R.string.edit_cost_empty_text));
        } else {
            Cursor categoryCursor = (Cursor) categorySpinner.getSelectedItem();
            String category = Utils.DatabaseUtils.getString(categoryCursor, "name");
            if (costId == 0) {
                //insert new cost
                DatabaseAccessor.insertCost(getActivity(), priceText, comment.getText().toString().trim(), category, UserPreferences.getLanguage(getActivity()));
                price.setError(null);
            } else {
                //update item
                DatabaseAccessor.updateCost(getActivity(), costId, priceText, comment.getText().toString().trim(), category);
            }
            resetEditState();
        }
    }

    private void clearEdits() {
        // Position 0 is the first category of the current cursor.
        categorySpinner.setSelection(0);
        price.setText(null);
        comment.setText(null);
    }

    /**
     * Selects the queued category if the current cursor holds it and then clears the queue;
     * otherwise the name stays queued for the next onLoadFinished.
     */
    void updateCategoryDisplay() {
        String cat = getNextCategory();
        if (getSelectedPosition(cat, "name", categorySpinnerAdapter) >= 0) {
            updateCategoryDisplay(cat);
            setNextCategoryDisplay(null);
        }
    }

    void updateCategoryDisplay(String cat) {
        int position = getSelectedPosition(cat, "name", categorySpinnerAdapter);
        if (position >= 0) {
            categorySpinner.setSelection(position);
        }
    }

    /**
     * Walks the adapter's cursor from its first row, comparing the given column with exact,
     * case-sensitive equals, and returns the 0-based index of the first match. Returns -1 for an
     * empty value, a missing cursor or no match. The shared cursor is moved, so it is left on the
     * match or past the last row.
     */
    private int getSelectedPosition(String value, String displayFieldName, CursorAdapter cursorAdapter) {
        int i = 0;
        if (!TextUtils.isEmpty(value) && cursorAdapter.getCursor() != null) {
            Cursor cursor = cursorAdapter.getCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String sectionValue = cursor.getString(cursor.getColumnIndex(displayFieldName));
                if (value.equals(sectionValue)) {
                    return i;
                }
                i++;
                cursor.moveToNext();
            }
        }
        return -1;
    }

    /**
     * Reads the sum, comment and category of costId into the form and then closes the cursor; when
     * no row is found, the fields keep their current contents.
     */
    private void fillData() {
        Cursor cur = DatabaseAccessor.getCostById(getActivity(), costId);
        if (cur != null && cur.moveToFirst()) {
            price.setText(Utils.DatabaseUtils.getString(cur, "sum"));
            comment.setText(Utils.DatabaseUtils.getString(cur, "comment"));
            // Written straight to the field, unlike setNextCategoryDisplay. If the spinner does not
            // hold it yet (not loaded, or another language's), it stays queued until onLoadFinished.
            nextCategory = Utils.DatabaseUtils.getString(cur, "category");
            updateCategoryDisplay();
        }
        if (cur != null) cur.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the spending categories of the language that loadCategories put into the
        // arguments.
        return DatabaseAccessor.getSpentCategoryLoader(getActivity(), args.getString("lang"), false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves closing the old cursor to the loader. A category queued before the
        // data arrived is then selected, if this cursor holds it.
        categorySpinnerAdapter.swapCursor(data);
        updateCategoryDisplay();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader releases it, so the spinner stops reading from it.
        categorySpinnerAdapter.swapCursor(null);
    }


    private void showSoftKeyboard(View input) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, 0);
    }

    public boolean isInEditState() {
        return mInEditState;
    }

    /**
     * Refreshes the controls only when the value actually changes; openCost calls updateVisibility
     * itself for the case where edit mode was already on.
     */
    public void setEditState(boolean editState) {
        if (mInEditState != editState) {
            mInEditState = editState;
            updateVisibility();
        }
    }

    /**
     * The language and its categories go back to the user default, so later additions use them.
     * Clearing the price text lets afterTextChanged run while costId is already 0.
     */
    public void resetEditState() {
        costId = 0;
        costLanguage = UserPreferences.getLanguage(getActivity());
        prefilledPrice = 0;
        loadCategories();
        clearEdits();
        setEditState(false);
    }

    /**
     * Edit mode shows the comment field plus either the save/delete panel for a saved cost or the
     * add button for a new one; the idle state hides all three.
     */
    private void updateVisibility() {
        if (isInEditState()) {
            if (costId != 0) {
                buttonAdd.setVisibility(View.GONE);
                panelSaveDelete.setVisibility(View.VISIBLE);
            } else {
                buttonAdd.setVisibility(View.VISIBLE);
                panelSaveDelete.setVisibility(View.GONE);
            }
            containerComment.setVisibility(View.VISIBLE);
        } else {
            buttonAdd.setVisibility(View.GONE);
            panelSaveDelete.setVisibility(View.GONE);
            containerComment.setVisibility(View.GONE);
        }
    }
}
