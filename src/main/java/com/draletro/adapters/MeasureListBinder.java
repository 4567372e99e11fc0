/*
 * Binder that shows each cursor row's name column in the platform's simple spinner item text view;
 * its bindView adds nothing beyond that column mapping.
 */
package com.draletro.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

public class MeasureListBinder extends AdapterItemViewBinder {

    public MeasureListBinder(Activity context) {
        super(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public String[] getFrom() {
        return new String[]{"name"};
    }

    @Override
    public int[] getTo() {
        return new int[]{android.R.id.text1};
    }

    @Override
    public int getLayout() {
        return android.R.layout.simple_spinner_item;
    }

}
