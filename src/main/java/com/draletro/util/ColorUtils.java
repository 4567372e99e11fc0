package com.draletro.util;

import android.content.Context;
import android.graphics.Color;

import com.draletro.settings.UserPreferences;

public class ColorUtils {
    /**
     * Adding this step to the hue each time spreads successive hues evenly around the color wheel.
     */
    private static float randomColorConjugate = 0.618034f;   

    public static int colorFromHSV(float h, float s, float v) {
        float[] hsv = {360 * h, s, v};
        return Color.HSVToColor(hsv);
    }

    public static int generateRandomColor(Context context) {
        float randomColorHue = UserPreferences.getLastRadomColorHue(context);
        // Wraps into [0, 1); for example 0.5 + 0.618034 gives 0.118034.
        randomColorHue = (randomColorHue + randomColorConjugate) % 1;
        // Saved so the next call continues the sequence, even after a restart.
        UserPreferences.setLastRandomColorHue(context, randomColorHue); 

        return colorFromHSV(randomColorHue, 0.8f, 0.95f);
    }

    // convert color to hex string
    public static String format(int color, boolean includeAlpha) {
        String hex = Integer.toHexString(color);

        // toHexString drops leading zeros, so only a color with nonzero alpha has more than 6
        // digits, and the last 6 are the color without its alpha.
        if (!includeAlpha && Color.alpha(color) > 0) {
            hex = hex.substring(hex.length() - 6);
        }

        return hex;
    }
}
