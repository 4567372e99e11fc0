/*
 * Adds nothing to the Honeycomb helper; every behavior is inherited unchanged.
 */
package com.draletro.ui.menu;

import android.app.Activity;

public class ActionBarHelperICS extends ActionBarHelperHoneycomb {
    protected ActionBarHelperICS(Activity activity) {
        super(activity);
    }
}
