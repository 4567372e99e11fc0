/*
 * A product row that opens the product's edit screen on a tap and, when marking is allowed, shows
 * a marker bar during a slide and toggles the product's mark through DatabaseAccessor when the
 * slide ends. The product id and state must be set before touches arrive, as both callbacks read
 * them.
 */
package com.draletro.list;

import android.content.Context;

import com.draletro.db.DatabaseAccessor;
import com.draletro.ui.ShoppingListActivity;

public class ProductDataListItem extends ProductListItem {
    private String listName;
    private String listLanguage;
    private long id;
    private int state;
    private boolean canMarkItems;

    public ProductDataListItem(Context context, boolean canMarkItems) {
    	super(context);
		this.canMarkItems = canMarkItems;
	}

	public void setProductId(long id) {
        this.id = id;
    }
	
	public void setProductState(int state) {
		this.state = state;
	}

    @Override
	protected void onSlide(int x, int dx) {
    	if (canMarkItems) {
    		System.out.println("onSlide x = " + x + "; dx = " + dx);
    		// dx is measured from the touch-down point, so a slide of 35 pixels left (dx = -35)
    		// shows the marker and one of 20 does not.
    		if (Math.abs(dx) >= 30) {
        		setMarked(true);
        		// setMarked resets the width to 0 (full row), so x is set after it and becomes the
        		// marker's right edge.
        		mMarkerWidth = x;
        		requestLayout();
    		}
    	}
	}

    @Override
	protected void onClick() {
		System.out.println("ProductDataListItem onClick");
    	showEditProductScreen();
	}

    @Override
	protected void onEndSlide() {
		if (canMarkItems) {
			System.out.println("ProductDataListItem onEndSlide");
			// Toggle the product between marked (1) and normal (0)
			DatabaseAccessor.markItem(getContext(), id, state == 1 ? 0 : 1);
		}
	}

	@Override
	protected void onLongPress() {
		System.out.println("ProductDataListItem onLongPress");
	}

    /**
     * The row must be created with a ShoppingListActivity as its context, or this cast throws
     * ClassCastException.
     */
    private void showEditProductScreen() {
    	((ShoppingListActivity) getContext()).editListItem(id);
    }

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public void setListLanguage(String listLanguage) {
		this.listLanguage = listLanguage;
	}

	public void setCanMarkItems(boolean canMarkItems) {
		this.canMarkItems = canMarkItems;
	}
	
}
