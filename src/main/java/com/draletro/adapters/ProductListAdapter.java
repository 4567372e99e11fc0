/*
 * Binds shopping-list product rows from a cursor into ProductDataListItem views. Theme drawables
 * and colors are read once in the constructor; newView applies the styling fixed for a view's
 * life, and bindView sets everything that depends on the row, looking back at the previous row to
 * place marked-section delimiters and category headers. Setters change fields that the next bind
 * reads; only setHasPriceInAnyProduct asks the list to rebind at once.
 */
package com.draletro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.list.ProductDataListItem;
import com.draletro.settings.UserPreferences;
import com.draletro.util.PriceFormatter;
import com.draletro.util.ThemeUtils;

public class ProductListAdapter extends CursorAdapter {

    /**
     * Applied only in newView, so a new color reaches views created after the change, not ones
     * already created.
     */
    private int categoryColor = Color.BLACK;
    /**
     * When no product has a price, bindView aligns the amount to the right.
     */
    private boolean hasPriceInAnyProduct;

    private boolean canMarkItems;

    private String listName;
    private String listLanguage;

    private Drawable listDivider;
    private Drawable markedDivider;
    private Drawable priorityDrawable;

    private Drawable commentDrawable;

    private int primaryColor;
    private int secondaryColor;
    private int strikedColor;
    private int markerColor;

    public ProductListAdapter(Context context) {
        // Starts with no cursor and flags 0, so it registers no content observer; a cursor must be
        // supplied later.
        super(context, null, 0);
        listDivider = ThemeUtils.getDrawable(context, R.attr.listDelimiter);
        markedDivider = ThemeUtils.getDrawable(context, R.attr.listMarkedDelimiter);
        priorityDrawable = ThemeUtils.getDrawable(context, R.attr.productImportanceIconDrawable);
        primaryColor = ThemeUtils.getColor(context, R.attr.listItemPrimaryColor);
        secondaryColor = ThemeUtils.getColor(context, R.attr.listItemSecondaryColor);
        strikedColor = ThemeUtils.getColor(context, R.attr.listItemStrikedColor);
        markerColor = context.getResources().getColor(R.color.list_product_mark);
        commentDrawable = context.getResources().getDrawable(R.drawable.ic_product_comment);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PriceFormatter pf = new PriceFormatter(mContext);

        String skin = UserPreferences.getSkin(context);
        // The default-background skin is the minimal theme; there marked rows keep full size,
        // their comment and normal delimiters.
        boolean useThemeMin = context.getResources().getString(R.string.pref_bg_default).equals(skin);

        ProductDataListItem item = (ProductDataListItem) view;

        item.setAlignAmountRight(!hasPriceInAnyProduct);
        // A state of 1 means marked; any other value counts as unmarked.
        boolean marked = Utils.DatabaseUtils.getInt(cursor, "state") == 1;
        item.setIsSmall(marked && !useThemeMin);
        item.setProductId(Utils.DatabaseUtils.getLong(cursor, "_id"));
        item.setProductState(Utils.DatabaseUtils.getInt(cursor, "state"));
        item.setName(Utils.DatabaseUtils.getString(cursor, "name"));
        item.setNameTextSize(UserPreferences.getPrimaryFontSize(context));
        item.setComment(marked && !useThemeMin ? "" : Utils.DatabaseUtils.getString(cursor, "comment"));
        item.setQuantity(pf.formatWithText(Utils.DatabaseUtils.getDouble(cursor, "amount"), Utils.DatabaseUtils.getString(cursor, "measure")));
        // Any nonzero priority shows the icon.
        item.setPriorityDrawable(Utils.DatabaseUtils.getInt(cursor, "priority") == 0 ? null : priorityDrawable);

        double price = Utils.DatabaseUtils.getDouble(cursor, "spent");
        item.setPrice(pf.formatWithCurrency(price));

        boolean first = cursor.getPosition() == 0;
        // The first row never draws a top delimiter.
        boolean drawListDelimiter = !first;

        item.setMarked(marked);

        item.setUsePaddingForMark(useThemeMin);

        drawListDelimiter = drawListDelimiter && (useThemeMin || !marked);

        int nameColor = marked ? strikedColor : primaryColor;
        int priceColor = marked ? strikedColor : secondaryColor;
        item.setPrimaryTextColor(nameColor);
        item.setSecondaryTextColor(priceColor);

        String category = getCategoryName(cursor);
        // Moves the cursor to the previous row; the category checks below read from that row
        boolean prevItemMarked = cursor.moveToPrevious() && Utils.DatabaseUtils.getInt(cursor, "state") == 1;
        // Only the first marked row that follows an unmarked one gets the marked delimiter and big
        // top padding in place of the plain divider; with states 0,0,1,1 that is row 2 alone. On
        // row 0, first keeps this false.
        if (marked && !prevItemMarked && !first) {
            drawListDelimiter = false;
            item.setMarkedDelimiterEnabled(true);
            item.setIsBigTopPadding(true);
        } else {
            item.setIsBigTopPadding(false);
            item.setMarkedDelimiterEnabled(false);
        }

        boolean showCategory = UserPreferences.isShowCategories(context);
        String categoryShow = null;

        // Headers go only on unmarked rows, when it is the first row or the category differs from
        // the previous row's; categories A,A,B put headers on rows 0 and 2.
        if (showCategory && !marked) {
            String prevCategory = getCategoryName(cursor);

            if (category != null && (first || !category.equals(prevCategory))) {
                categoryShow = category;
            }
        }

        item.setCategory(categoryShow);
        // With categories on, only a row that opens a category gets a divider, so rows inside one
        // group stay undivided.
        item.setDividerEnabled(drawListDelimiter && (categoryShow != null || !showCategory));
        item.setUsePaddingForDelimiter(!useThemeMin);
        item.setListName(listName);
        item.setListLanguage(listLanguage);
        item.setCanMarkItems(canMarkItems);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // canMarkItems is also given at construction; bindView sets it again so rebound views
        // follow a later change.
        ProductDataListItem item = new ProductDataListItem(context, canMarkItems);
        item.setCategoryTextColor(categoryColor);
        item.setDividerDrawable(listDivider);
        item.setMarkedDelimiterDrawable(markedDivider);
        item.setCommentDrawable(commentDrawable);
        item.setMarkerColor(markerColor);
        return item;
    }

    private String getCategoryName(Cursor cursor) {
        return Utils.DatabaseUtils.getString(cursor, "category");
    }

    public void setCategoryColor(int categoryColor) {
        this.categoryColor = categoryColor;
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

    public boolean canMarkItems() {
        return canMarkItems;
    }

    public void setCanMarkItems(boolean canMarkItems) {
        this.canMarkItems = canMarkItems;
    }

    public void setHasPriceInAnyProduct(boolean has) {
        this.hasPriceInAnyProduct = has;
        // Rebinds visible rows so amount alignment follows the new value.
        this.notifyDataSetChanged();
    }
}
