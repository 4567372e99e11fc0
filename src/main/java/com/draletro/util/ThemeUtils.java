package com.draletro.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class ThemeUtils {
    
    public static int getDrawableRes(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // Without resolving references, data holds the resource id the attribute points to rather
        // than the final value.
        context.getTheme().resolveAttribute(attr, tv, false);
        return tv.data;
    }
    
    public static Drawable getDrawable(Context context, int attr) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attr, tv, false);
        // Empty attributes give null, references load the drawable, and anything else is taken as
        // a color value.
        if (tv.type == TypedValue.TYPE_NULL) {
            return null;
        } else if (tv.type == TypedValue.TYPE_REFERENCE) {
            return context.getResources().getDrawable(tv.data);
        }
        return new ColorDrawable(tv.data);
    }
    
    public static int getColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // Resolving references follows them to the final value, so a color reference yields the
        // color itself rather than its id.
        context.getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }
}
