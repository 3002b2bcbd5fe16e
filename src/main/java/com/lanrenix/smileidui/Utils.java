/*
 * Converts dp to pixels using the display density.
 */
package com.lanrenix.smileidui;

import android.content.Context;

/**
 * Unit helpers of the capture screens.
 */
public class Utils {

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        // For example, 1.3 dp at density 1.5 gives 1.95, which rounds to 2 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
