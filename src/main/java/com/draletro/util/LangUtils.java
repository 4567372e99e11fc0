/*
 * Maps a system language code to one of the language codes the app has string resources for, and
 * picks one of three plural noun forms using the endings rule for Russian.
 */
package com.draletro.util;

public class LangUtils {
    /**
     * Codes in this list all map to "ru".
     */
    private static final String[] russianLanguages = new String[] {
            "ru", "uk", "be", "mo", "uz", "kk", "ky", "hy", "az", "ka",
    };
    
    public static enum NumberForm {
        As1, As2, As5;
    }
    
    /**
     * Получить идентификатор файла со строковыми ресурсами для языка
     */
    public static String getAppLanguageForSystemLanguage(String systemLanguage) {
        // Matching ignores case; a null code throws NullPointerException.
        for (String lang : russianLanguages) {
            if (systemLanguage.equalsIgnoreCase(lang)) {
                return "ru";
            }
        }
        if ("de".equalsIgnoreCase(systemLanguage)) {
            return "de";
        } else if ("es".equalsIgnoreCase(systemLanguage)) {
            return "es";
        } else if ("fr".equalsIgnoreCase(systemLanguage)) {
            return "fr";
        } else if ("in".equalsIgnoreCase(systemLanguage)) {
            return "in";
        } else if ("ja".equalsIgnoreCase(systemLanguage)) {
            return "ja";
        } else if ("ko".equalsIgnoreCase(systemLanguage)) {
            return "ko";
        } else if ("pt".equalsIgnoreCase(systemLanguage)) {
            return "pt";
        } else if ("th".equalsIgnoreCase(systemLanguage)) {
            return "th";
        }
        // Any code not matched above falls back to English.
        return "en";
    }
    
    public static NumberForm getNumberForm(int number) {
        // The last two digits; 11 to 19 always take the As5 form, so 112 gives As5 while 121 gives
        // As1.
        int n10 = number % 100;
        if (n10 > 10 && n10 < 20) {
            return NumberForm.As5;
        }
        // The last digit decides otherwise; 0 and 5 to 9 fall through to As5.
        int n = number % 10;
        // 1, 21, 31 -> 1 человек
        if (n == 1) {
            return NumberForm.As1;
        }
        // 2, 3, 24, 32 -> 2 человека
        if (n == 2 || n == 3 || n == 4) {
            return NumberForm.As2;
        }
        return NumberForm.As5;
    }

}
