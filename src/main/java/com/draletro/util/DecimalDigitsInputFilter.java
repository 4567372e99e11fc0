/*
 * Limits a decimal text field to a set number of digits before and after a point or comma,
 * following the InputFilter rule that null accepts the edit, "" rejects it and other text replaces
 * it. Multi-character input is replayed one character at a time against a growing copy of the
 * field, and the accepted prefix is kept.
 */
package com.draletro.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

public class DecimalDigitsInputFilter implements InputFilter {
    private final int fractionalDigits;
    private final int integralDigits;

    public DecimalDigitsInputFilter(int integralDigits) {
        this.integralDigits = integralDigits;
        this.fractionalDigits = 2;
    }

    public DecimalDigitsInputFilter(int integralDigits, int fractionalDigits) {
        this.fractionalDigits = fractionalDigits;
        this.integralDigits = integralDigits;
    }
    
    /**
     * Uses the defaults of 6 integral and 2 fractional digits.
     */
    public DecimalDigitsInputFilter() {
        this.fractionalDigits = DEFAULT_FRACTIONAL_SIZE;
        this.integralDigits = DEFAULT_INTEGRAL_SIZE;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {

        if (source.length() > 1) {
            // Field content with the replaced range removed, into which accepted characters are
            // inserted one by one.
            SpannedString tempDest = SpannedString.valueOf(TextUtils.concat(dest.subSequence(0, dstart),
                    dest.subSequence(dend, dest.length())));

            int i;
            int tempPos = dstart;
            for (i = 0; i < source.length(); i++) {
                // Each character is tested as a single insertion at the current caret; the
                // single-character path reads neither start nor end.
                CharSequence result = filter(source.subSequence(i, i + 1),
                        start, end, tempDest, tempPos, tempPos);
                // The first rejected character stops the replay, so later characters are dropped
                // too.
                if ("".equals(result))
                    break;

                tempDest = SpannedString.valueOf(TextUtils.concat(
                        tempDest.subSequence(0, tempPos),
                        source.subSequence(i, i + 1),
                        tempDest.subSequence(tempPos, tempDest.length())));
                tempPos += 1;
            }

            // Keeps only the characters before the first rejection.
            return source.subSequence(0, i);
        }

        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }
        
        // Deleting from the separator while fraction digits follow returns the separator itself,
        // so it stays in place.
        if (TextUtils.isEmpty(source) && dstart == dotPos && dest.length() > dotPos + 1) {
            // Handle the case of dot before digit removing
            return "" + dest.charAt(dotPos);
        } else if (TextUtils.isEmpty(source) && dotPos == 1 && dstart == 0) {
            // Handle the case of value prefixed with zero
            return "" + dest.charAt(0);
        }
        // A separator exists; edits at or before it pass only while both the edit end and the
        // separator position are below integralDigits.
        if (dotPos > 0) {
            if (dend <= dotPos) {
                if (dend < integralDigits && dotPos < integralDigits)
                    return null;
                else
                    return "";
            }
            // Counts the separator plus fraction digits: with 2 allowed, "1.25" gives 4 - 1 = 3 >
            // 2 and is rejected, "1.2" gives 2 and passes.
            if (len - dotPos > fractionalDigits) {
                return "";
            }
        } else {
            // Without a separator, a full integral part accepts only a point or comma.
            if (dest.length() >= integralDigits
                    && !".".equals(source) && !",".equals(source)) {
                return "";
            } else if ((".".equals(source) || ",".equals(source)) && dest.length() == 0) {
                // A separator typed into an empty field becomes "0.".
                return "0.";
            }
        }
        return null;
    }

    public static final int DEFAULT_FRACTIONAL_SIZE = 2;
    public static final int DEFAULT_INTEGRAL_SIZE = 6;

    public static final int ENLARGED_INTEGRAL_SIZE = 8;
}
