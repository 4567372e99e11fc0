/*
 * Adapts the native ActionBar of the host activity to the common helper interface, so callers can
 * show a custom view, show or hide the bar, toggle the up arrow and rebuild the options menu. Each
 * method forwards to the activity's action bar or to the activity itself through the inherited
 * mActivity.
 */
package com.draletro.ui.menu;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Action bar helper for Android 3.0 (API level 11) and newer, backed by the
 * native action bar.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActionBarHelperHoneycomb extends ActionBarHelper {
    protected ActionBarHelperHoneycomb(Activity activity) {
        super(activity);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void setCustomView(View view, boolean fillWidth) {
        ActionBar actionBar = mActivity.getActionBar();
        if (view == null) {
            // With no view, the mask covers both the custom and title flags while only the title
            // flag is set, so the custom view is switched off and the title back on in one call.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_TITLE);
        } else {
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Clears only the horizontal gravity bits and sets right alignment, so any vertical
            // gravity already in the params is kept.
            lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT;
            actionBar.setCustomView(view, lp);
            // A full-width view hides the title so it can take the whole bar; otherwise the title
            // stays beside it, right-aligned view.
            actionBar.setDisplayOptions(fillWidth ? 0 : ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
            // Its own masked call so that turning the custom view on leaves the title flag chosen
            // just above untouched.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    @Override
    public void setShown(boolean show) {
        if (show) {
            mActivity.getActionBar().show();
        } else {
            mActivity.getActionBar().hide();
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        mActivity.invalidateOptionsMenu();
    }

    @Override
    public void setBackShown(boolean shown) {
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(shown);
    }
}
