package com.draletro.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor that {@link #getCursor()} queries, off the main thread, and loads it again when
 * the cursor's notification URI reports a change. The cursor it replaces is closed.
 */
public abstract class CursorDbLoader extends AsyncTaskLoader<Cursor> {
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private Cursor mCursor;

    public CursorDbLoader(Context context) {
        super(context);
    }

    protected abstract Cursor getCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = getCursor();
        if (cursor != null) {
            // Fills the window here rather than on the main thread.
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
