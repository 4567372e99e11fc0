/*
 * Looks up a contact display name for a phone number through the contacts PhoneLookup filter URI,
 * using the base class query.
 */
package com.draletro.util;

import android.content.Context;
import android.provider.ContactsContract;

public class NewPhoneNameProvider extends PhoneNameProvider {

    @Override
    public String getName(Context context, String phone) {
        return getName(context, ContactsContract.PhoneLookup.CONTENT_FILTER_URI, ContactsContract.PhoneLookup.DISPLAY_NAME, phone);
    }

}
