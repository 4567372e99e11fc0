/*
 * Renders one tile in the all-lists view: the list's name, a colour accent chosen by skin and
 * template state, and a preview of up to eight of its items. bind reads the list row from a cursor
 * and styles the tile. Except for the new-list placeholder, it also loads the items synchronously
 * into the preview slots. The same slots can be filled through the LoaderManager callbacks, which
 * rely on listId having been set by bind first. The disabled flag set in bind greys out both the
 * name and each previewed item.
 */
package com.draletro.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.draletro.db.DatabaseAccessor;
import com.draletro.db.Utils;
import com.draletro.draglists.ListCell;
import com.draletro.library.R;
import com.draletro.settings.Features;
import com.draletro.settings.UserPreferences;
import com.draletro.util.PriceFormatter;
import com.draletro.util.ThemeUtils;

public class AllListsItem extends ListCell implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Must equal the number of item slots listed in bindItems, since slots are indexed up to this
     * count.
     */
    private static final int PREVIEWED_ITEMS = 8;
    /**
     * A cursor row with this _id is drawn as the create-new-list tile instead of a real list.
     */
    public static final long NEW_LIST_ID = 0; 

    protected long listId;
    protected boolean disabled = false;

    public AllListsItem(Context context) {
        super(context);
        addView(((Activity)context).getLayoutInflater().inflate(R.layout.item_all_lists, this, false));
    }

    public void bind(Cursor cursor) {
        listId = Utils.DatabaseUtils.getLong(cursor, "_id");
        boolean isTemplate = Utils.DatabaseUtils.getInt(cursor, "is_template") == 1;
        // Without the multiple-lists feature, every tile except the last opened list is shown
        // disabled; with the feature, none are.
        disabled = !Features.isFeatureAvailable(getContext(), "FeatureId_MultipleListsAndTemplates") && !UserPreferences.isLastOpenedList(getContext(), listId); 

        View line = findViewById(R.id.list_line);
        TextView name = (TextView) findViewById(R.id.listName);
        if(isTemplate) {
            name.setText(getContext().getString(R.string.template_title, Utils.DatabaseUtils.getString(cursor, "name")));
            name.setMaxLines(2);
        } else {
            name.setText(Utils.DatabaseUtils.getString(cursor, "name"));
            name.setMaxLines(1);
        }
        name.setEnabled(!disabled);

        String skin = UserPreferences.getSkin(getContext());
        // The default skin hides the accent line and colours the name's background instead; every
        // other skin uses drawables and the line.
        boolean useThemeMin = getContext().getResources().getString(R.string.pref_bg_default).equals(skin);
        int color = Utils.DatabaseUtils.getInt(cursor, "color");
        if(useThemeMin) {
            line.setVisibility(View.GONE);
            if(isTemplate) {
                // In this skin templates ignore their stored colour; for regular lists a stored 0
                // means no colour, so the default list colour is used.
                color = getContext().getResources().getColor(R.color.list_color_default_template);
            }
            if(color==0) {
                color = getContext().getResources().getColor(R.color.list_color_default);
            }
            name.setBackgroundColor(color);
            if(isTemplate) {
                findViewById(R.id.listDataContainer).setBackgroundColor(getContext().getResources().getColor(R.color.list_color_default_template_bg));
            } else {
                findViewById(R.id.listDataContainer).setBackgroundDrawable(ThemeUtils.getDrawable(getContext(), R.attr.allListItemBackground));
            }
        } else {
            if(isTemplate) {
                name.setBackgroundResource(R.drawable.all_list_template_top);
                findViewById(R.id.listItems).setBackgroundColor(getContext().getResources().getColor(R.color.list_color_silk_template_bg));
                line.setVisibility(View.GONE);
            } else {
                // Colour 0 clears a template background left by an earlier bind of this same view;
                // the line appears only when the list has its own non-zero colour.
                findViewById(R.id.listItems).setBackgroundColor(0);
                name.setBackgroundResource(R.drawable.all_list_item_top);
                if(color!=0) {
                    line.setVisibility(View.VISIBLE);
                    line.setBackgroundColor(color);
                } else {
                    line.setVisibility(View.GONE);
                }
            }
        }

        // For the placeholder, data and delete are hidden and the line is INVISIBLE rather than
        // GONE, so it keeps its space; both branches set each view's visibility so that a rebind
        // never inherits the previous list's state.
        if(listId==NEW_LIST_ID) {
            findViewById(R.id.listDataContainer).setVisibility(View.GONE);
            findViewById(R.id.newListContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.delete).setVisibility(View.GONE);
            line.setVisibility(View.INVISIBLE);
        }else {
            findViewById(R.id.newListContainer).setVisibility(View.GONE);
            findViewById(R.id.listDataContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
            // Loads the preview synchronously and closes it; a loader closes its own cursors.
            Cursor items = DatabaseAccessor.getListItems(getContext(), listId);
            bindItems(items);
            if(items!=null) {
                items.close();
            }
        }
    }

    private void bindItems(Cursor cursor) {
        View[] items = new View[] {
                findViewById(R.id.item1),
                findViewById(R.id.item2),
                findViewById(R.id.item3),
                findViewById(R.id.item4),
                findViewById(R.id.item5),
                findViewById(R.id.item6),
                findViewById(R.id.item7),
                findViewById(R.id.item8),
        };

        // A null, closed or empty cursor leaves all slots hidden, which is how onLoaderReset
        // clears the preview.
        if(cursor!=null && !cursor.isClosed()) {
            if(cursor.moveToFirst()) {
                // Example: 3 items fill slots 0 to 2 and hide 3 to 7; 12 items fill all eight and
                // the rest are never read. INVISIBLE keeps the tile's height the same whatever the
                // count.
                int count = Math.min(cursor.getCount(), PREVIEWED_ITEMS);
                int i = 0; 
                for(; i<count; i++) {
                    bindItem(items[i], cursor);
                    items[i].setVisibility(View.VISIBLE);
                    cursor.moveToNext();
                }
                for(; i<PREVIEWED_ITEMS; i++) {
                    items[i].setVisibility(View.INVISIBLE);
                }
            } else {
                for(int i=0; i<PREVIEWED_ITEMS; i++) {
                    items[i].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            for(int i=0; i<PREVIEWED_ITEMS; i++) {
                items[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void bindItem(View itemView, Cursor cursor) {
        ((TextView)itemView.findViewById(R.id.name)).setText(Utils.DatabaseUtils.getString(cursor, "name"));
        ((TextView)itemView.findViewById(R.id.name)).setEnabled(!disabled);
        double amount = Utils.DatabaseUtils.getDouble(cursor, "amount");
        TextView amountView = (TextView)itemView.findViewById(R.id.amount); 
        amountView.setEnabled(!disabled);
        // Zero or negative amounts are hidden; positive ones are formatted together with the
        // measure text.
        if(amount>0) {
            PriceFormatter priceFormatter = new PriceFormatter(getContext());
            amountView.setText(priceFormatter.formatWithText(amount, Utils.DatabaseUtils.getString(cursor, "measure")));
            amountView.setVisibility(View.VISIBLE);
        } else {
            amountView.setVisibility(View.GONE);
        }
        // State 1 marks a crossed-out item and shows its marker.
        if(Utils.DatabaseUtils.getInt(cursor, "state")==1) {
            itemView.findViewById(R.id.markedProduct).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.markedProduct).setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the current listId, so bind must run before this loader is started.
        return DatabaseAccessor.getListItemsLoader(getContext(), listId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindItems(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        bindItems(null);
    }
}
