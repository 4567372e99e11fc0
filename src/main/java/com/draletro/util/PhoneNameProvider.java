/*
 * Resolves a phone number to a contact name by querying a content URI with the number appended,
 * returning the first row's single column. Subclasses choose the URI and column. Any failure or no
 * match yields an empty string, never null.
 */
package com.draletro.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class PhoneNameProvider {
    
    public abstract String getName(Context context, String phone);

    protected String getName(Context context, Uri contentUri, String nameParam, String phone) {
        // Encoding keeps the number a single path segment even with characters such as "+" or "#".
        Uri uri = Uri.withAppendedPath(contentUri,
                Uri.encode(phone));
        String name = "";

        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri,
                    new String[] { nameParam }, null, null, null);
            // A null cursor throws here and is caught, leaving the empty name.
            if (c.moveToFirst()) {
                name = c.getString(0);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Closes the cursor on every path, including after an exception.
            if (c != null) {
                c.close();
            }
        }

        return name;
    }

}
