/*
 * Cursor list adapter whose layout, column-to-view mapping and extra per-row binding all come from
 * one AdapterItemViewBinder, and which forwards removal-id state to that binder.
 */
package com.draletro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

public class ItemCursorAdapter extends SimpleCursorAdapter {

    private AdapterItemViewBinder itemBinder;

    public ItemCursorAdapter(Context context, Cursor c, AdapterItemViewBinder itemBinder) {
        super(context, itemBinder.getLayout(), c, itemBinder.getFrom(), itemBinder.getTo());
        this.itemBinder = itemBinder;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        itemBinder.bindView(view, context, cursor);
    }

    public void setRemovalId(long id) {
        itemBinder.setRemovalId(id);
    }

    public void toggleRemovalId(long id) {
        // Any removal id already set is cleared, even when it differs from id; only with none set
        // is id stored, so toggling a second row clears rather than switches.
        if (hasRemovalId()) {
            itemBinder.clearRemovalId();
        } else {
            setRemovalId(id);
        }
    }

    public void clearRemovalId() {
        itemBinder.clearRemovalId();
    }

    public boolean hasRemovalId() {
        return itemBinder.hasRemovalId();
    }

    protected AdapterItemViewBinder getItemBinder() {
        return itemBinder;
    }
}
