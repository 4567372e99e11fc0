package com.draletro.util;

import android.content.Context;

import com.draletro.db.Utils;
import com.draletro.library.R;
import com.draletro.settings.UserPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PriceFormatter {
    /**
     * Always two decimals and at least one integer digit, so 5 formats as "5.00"; separators
     * follow the default locale.
     */
    private NumberFormat priceFormatter = new DecimalFormat("#0.00");
    private String formatString;
    private String currencySign;
    private boolean mIsLeftWritten;

    public PriceFormatter(Context context) {
        this(context, context.getString(R.string.price_format));
    }
    
    public PriceFormatter(Context context, String priceFormatString) {
        this(context, priceFormatString, UserPreferences.getCurrencySign(context));
    }
    
    public PriceFormatter(Context context, String priceFormatString, String currency) {
        formatString = priceFormatString;
        currencySign = currency;
        // Decides whether the sign is the first or second format argument.
        mIsLeftWritten = Utils.TextUtils.isLeftWrittenCurrency(context, currency);
    }
    
    /**
     * Форматировать цену с валютой (p.ex. 12.00 $)
     */
    public String formatWithCurrency(double price) {
        // Zero and negative prices give null rather than a string.
        if (price <= 0) {
            return null;
        }
        if (mIsLeftWritten) {
            return String.format(formatString, currencySign, priceFormatter.format(price));
        }
        return String.format(formatString, priceFormatter.format(price), currencySign);
    }
    
    public String formatPrice(double price) {
        return priceFormatter.format(price);
    }
    
    /**
     * Форматировать цену с произвольным текстом (p.ex. 12.00 piece)
     */
    public String formatWithText(double price, String suffix) {
        if (price <= 0) {
            return null;
        }
        Object priceValue;
        // Whole prices print without decimals: 12.0 gives 12, while 12.5 gives "12.50".
        if (price % 1 == 0) {
            priceValue = Integer.valueOf((int) price);
        } else {
            priceValue = priceFormatter.format(price);
        }
        return String.format(formatString, priceValue, suffix);
    }
}
