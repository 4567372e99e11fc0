package com.drarovik.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Utils method for work with layout files
 * 
 */
public class LayoutUtils 
{
	/**
	 * Loads the layout resource to inflate using layout resource id
	 * 
	 * @param context 
	 * 		Context instance
	 * @param layoutResId 
	 * 		Identifier of the layout resource
	 * @return
	 * 		View instance for layout resource
	 */ 
	public static View loadLayout(Context context, int layoutResId)
	{
		// No parent is given, so the view is returned without layout parameters from a parent.
		return loadLayout(context, null, layoutResId);
	}
	
	/**
	 * Loads the layout resource to inflate using layout resource id and parent
	 * view group
	 * 
	 * @param context 
	 * 		Context instance
	 * @param parentView
	 * 		Parent group of the view
	 * @param layoutResId 
	 * 		Identifier of the layout resource
	 * @return
	 * 		View instance for layout resource
	 */
	public static View loadLayout(Context context, ViewGroup parentView, int layoutResId)
	{
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// With a non-null parent, the view takes the parent's layout parameters and is attached to
		// it; the inflated view, not the parent, is returned.
		View view = inflator.inflate(layoutResId, parentView, false);
		if (parentView != null) {
			parentView.addView(view);
		}
		return view;
	}
}
