/*
 * Provides a one-field editor that adds, renames and deletes either a product category or a
 * spending category, chosen once from the manage_product_categories argument. An unset categoryId
 * together with an empty categoryName means a new category, and updateVisibility, addOrUpdateItem
 * and deleteCategory all test that same condition. A host opens an existing category with
 * editCategory; otherwise typing into the empty field switches to add mode. The add button, the
 * save button and the keyboard Done key all lead to addOrUpdateItem, which writes through
 * DatabaseAccessor and then returns the form to its blank idle state. Spoken input reaches the
 * field through VoiceRecognitionManager, which needs onActivityResult forwarded to it.
 */
package com.draletro.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draletro.db.DatabaseAccessor;
import com.draletro.library.R;
import com.draletro.settings.Configuration;
import com.draletro.settings.UserPreferences;
import com.draletro.util.VoiceRecognitionManager;

import java.util.List;

public class EditCategoryFragment extends Fragment {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String LANG = "lang";

    private View saveButton;
    private View deleteButton;
    private View addButton;
    private EditText name;
    private View panelSaveDelete;
    private VoiceRecognitionManager voiceRecognitionManager;
    private View btnMic;

    /**
     * True while the field holds a category being added or edited; updateVisibility uses it to
     * choose between the idle layout and the add or save/delete controls.
     */
    private boolean mInEditState;

    /**
     * Decides which DatabaseAccessor calls are used; product categories are renamed and deleted by
     * id, spending categories by name.
     */
    private boolean isProductCategory;
    private long categoryId;
    private String categoryName;
    private String categoryLang;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the flag keeps its default false, so the spending-category calls are
        // used.
        if (getArguments() != null) {
            isProductCategory = getArguments().getBoolean("manage_product_categories");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_edit_category_item, container, false);

        deleteButton = v.findViewById(R.id.button_delete);
        saveButton = v.findViewById(R.id.button_save);
        addButton = v.findViewById(R.id.button_add);
        panelSaveDelete = v.findViewById(R.id.save_delete_controls);
        name = (EditText) v.findViewById(R.id.name);
        btnMic = v.findViewById(R.id.mic);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOrUpdateItem();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOrUpdateItem();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCategory();
            }
        });

        // Done on the soft keyboard, or a hardware Enter, saves the same way as the buttons.
        setAddOnKeyboardHandler(name);

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only a new category switches edit mode from typing: the first non-blank
                // character shows the add button, and clearing the field back to blanks hides it
                // again. While an existing category is open, text changes never leave edit mode.
                if (categoryId == 0 && TextUtils.isEmpty(categoryName)) {
                    setEditState(TextUtils.getTrimmedLength(editable) > 0);
                }
            }
        });

        voiceRecognitionManager = new VoiceRecognitionManager(this, new VoiceRecognitionManager.RecognitionResult() {
            @Override
            public void onResult(String optionName) {
                // Setting the text fires afterTextChanged, so for a new category a non-blank
                // result enters edit mode and hides the microphone.
                name.setText(optionName);
                name.setSelection(optionName.length());
                showIME(name);
            }

            @Override
            public void onResult(List<String> matches) {

            }
        });

        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceRecognitionManager.startVoiceRecognition("Start talking");
            }
        });

        // When an existing category is already set on this instance, it is reopened with the
        // cursor after its name and the keyboard shown.
        if (categoryId != 0 && !TextUtils.isEmpty(categoryName)) {
            setEditState(true);
            name.setText(categoryName);
            name.setSelection(categoryName.length());
            name.requestFocus();
            showIME(name);
        }

        updateVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        voiceRecognitionManager.onActivityResult(requestCode, resultCode, data);
    }

    private void setAddOnKeyboardHandler(TextView view) {
        view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions arrive with a null event, hence the null check before the key test;
                // Enter counts only on key-down, so one press saves once.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    addOrUpdateItem();
                }
                // Returning true marks every editor action as handled, so the default Done
                // handling is skipped.
                return true;
            }
        });
    }

    /**
     * Loads an existing category for renaming or deleting; lang is kept only for deleteCategory.
     * The view must already exist, because the name field is written here.
     */
    public void editCategory(long categoryId, String categoryName, String lang) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryLang = lang;

        setEditState(true);
        // setEditState skips it when a new category was already being typed.
        updateVisibility();

        // afterTextChanged ignores this text because the category is now set.
        name.setText(categoryName);
        name.setSelection(categoryName.length());
        name.requestFocus();
        showIME(name);
    }

    private void showIME(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Trims the name before storing it, so "  Food " is saved as "Food". A new category is
     * inserted under the current user language; an existing one is renamed, a product category by
     * its id and a spending category by its previous name.
     */
    private void addOrUpdateItem() {
        // A blank or whitespace-only name only shows an error and leaves the state unchanged.
        if (TextUtils.getTrimmedLength(name.getText()) == 0) {
            name.setError("fill the name");
            return;
        }
        if (categoryId == 0 && TextUtils.isEmpty(categoryName)) {
            //insert new category
            if (isProductCategory) {
                DatabaseAccessor.addCategory(getActivity(), name.getText().toString().trim(), UserPreferences.getLanguage(getActivity()));
            } else {
                DatabaseAccessor.addSpentCategory(getActivity(), name.getText().toString().trim(), UserPreferences.getLanguage(getActivity()));
            }
            resetEditState();
        } else {
            if (isProductCategory) {
                DatabaseAccessor.renameCategory(getActivity(), categoryId, name.getText().toString().trim());
            } else {
                DatabaseAccessor.renameSpentCategory(getActivity(), categoryName, name.getText().toString().trim());
            }
        }
        resetEditState();
    }

    /**
     * Deletes the open category using the language it was loaded with; for a new, unsaved category
     * nothing happens and the typed text stays.
     */
    private void deleteCategory() {
        if (categoryId == 0 && TextUtils.isEmpty(categoryName)) {
            // Not saved yet.
        } else {
            if (isProductCategory) {
                DatabaseAccessor.deleteCategory(getActivity(), categoryId, categoryName, categoryLang);
            } else {
                DatabaseAccessor.deleteSpentCategory(getActivity(), categoryName, categoryLang);
            }
            resetEditState();
        }
    }

    public boolean isInEditState() {
        return mInEditState;
    }

    /**
     * Refreshes the controls only when the value actually changes.
     */
    public void setEditState(boolean editState) {
        if (mInEditState != editState) {
            mInEditState = editState;
            updateVisibility();
        }
    }

    /**
     * Clearing the id and name before the text matters: setText(null) fires afterTextChanged,
     * which then sees a new category with empty text and already turns edit mode off, so the final
     * call changes nothing.
     */
    public void resetEditState() {
        categoryId = 0;
        categoryName = null;
        categoryLang = null;
        name.setText(null);
        setEditState(false);
    }

    /**
     * Edit mode shows the add button for a new category or the save/delete panel for an existing
     * one, and always hides the microphone; the idle layout shows only the microphone, and only
     * when the tablet configuration is off.
     */
    public void updateVisibility() {
        if (isInEditState()) {
            if (categoryId == 0 && TextUtils.isEmpty(categoryName)) {
                addButton.setVisibility(View.VISIBLE);
                panelSaveDelete.setVisibility(View.GONE);
            } else {
                addButton.setVisibility(View.GONE);
                panelSaveDelete.setVisibility(View.VISIBLE);
            }
            btnMic.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.GONE);
            panelSaveDelete.setVisibility(View.GONE);
            btnMic.setVisibility(!Configuration.isTabletsVersion(getActivity()) ? View.VISIBLE : View.GONE);
        }
    }
}
