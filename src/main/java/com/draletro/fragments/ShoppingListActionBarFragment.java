/*
 * Draws a custom action bar for the shopping list screen: a button to all lists, a menu button and
 * a title that turns into an inline editor when tapped. Every edit to the title text is passed
 * straight to the host `ShoppingListActivity` as a rename, so the host must be that activity. The
 * editor closes on losing focus, on any keyboard action, or on a touch outside it that the host
 * forwards through `onActivtiyTouch`.
 */
package com.draletro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draletro.library.R;
import com.draletro.ui.ShoppingListActivity;

public class ShoppingListActionBarFragment extends Fragment {
    
    private TextView title;
    private EditText titleEditor;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) 
    {
        View actionBarView = inflater.inflate(R.layout.actionbar_custom_shopping_list, container, false);
        actionBarView.findViewById(R.id.actionbar_button_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ShoppingListActivity)getActivity()).openAllLists();
            }
        });
        actionBarView.findViewById(R.id.actionbar_button_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ShoppingListActivity)getActivity()).openMenu();
            }
        });
        title = (TextView)actionBarView.findViewById(R.id.actionbar_title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                showTitleEditor();
            }
        });
        titleEditor = (EditText)actionBarView.findViewById(R.id.actionbar_title_editor);
        // The editor starts hidden, and `isTitleEditorShown` relies on its visibility as the only
        // record of edit mode.
        titleEditor.setVisibility(View.GONE);
        
        // Losing focus while editing closes the editor. The rename has already been applied
        // keystroke by keystroke.
        titleEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(isTitleEditorShown() && !hasFocus) {
                    hideTitleEditor();
                }
            }
        });
        
        titleEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            
            // Runs on every change, including the `setText` in `showTitleEditor`, which renames
            // the list to its current name.
            @Override
            public void afterTextChanged(Editable s) {
                ((ShoppingListActivity)getActivity()).renameList(titleEditor.getText().toString());
            }
        });
        
        // Any editor action, not only Done, hides the keyboard and closes the editor. Returning
        // true consumes the event.
        titleEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, 
                    KeyEvent event) 
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(titleEditor.getWindowToken(), 0);
                hideTitleEditor();
                return true;
            }
        });
        return actionBarView;
    }
    
    public boolean isTitleEditorShown() {
        return titleEditor.getVisibility() == View.VISIBLE;
    }
    
    public void showTitleEditor() 
    {
        title.setVisibility(View.GONE);
        titleEditor.setVisibility(View.VISIBLE);
        // Loads the list name from the activity rather than from `title`, so editing starts from
        // the stored name.
        titleEditor.setText(((ShoppingListActivity)getActivity()).getListName());
        titleEditor.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open because `requestFocus` alone doesn't show it.
        imm.showSoftInput(titleEditor, InputMethodManager.SHOW_FORCED);
    }
    
    public void hideTitleEditor() 
    {
        // The keyboard that showTitleEditor forced open closes with the editor.
        InputMethodManager imm = (InputMethodManager) titleEditor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditor.getWindowToken(), 0);
        title.setVisibility(View.VISIBLE);
        titleEditor.setVisibility(View.GONE);
    }
    
    public String getTitle() {
        return title.getText().toString();
    }
    
    public void setTitle(CharSequence value) {
        title.setText(value);
    }
    
    /**
     * Called by the host activity with its touch events. A touch outside the editor's bounds
     * closes edit mode, and touches do nothing while the editor is hidden.
     */
    public void onActivtiyTouch(MotionEvent event) {
        if(isTitleEditorShown()) {
            float px = event.getX();
            float py = event.getY();
            if(!isPointInsideView(px, py, titleEditor)) {
                hideTitleEditor();
            }
        }
    }
    
    private boolean isPointInsideView(float x, float y, View view) {

        // Compares the point with the view's on-screen rectangle using strict inequalities, so
        // edges count as outside. For a view at (100, 50) sized 200×40, the point (150, 60) is
        // inside, but (100, 60) is outside.
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        //point is inside view bounds
        if(x > viewX && x < (viewX + view.getWidth()) &&
            y > viewY && y < (viewY + view.getHeight())) {
            return true;
        } else {
            return false;
        }
    }
}
