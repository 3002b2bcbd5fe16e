/*
 * Turns colour text into a packed colour int.
 */
package com.melvadex.libsmileid.utils;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public class Utils {

    /**
     * A colour from "#RRGGBB" or "#AARRGGBB" text; throws IllegalArgumentException otherwise.
     */
    public static int getColorFromHexString(String hex) {
        // Surrounding spaces are trimmed first, and null input throws NullPointerException.
        return Color.parseColor(hex.trim());
    }
}
