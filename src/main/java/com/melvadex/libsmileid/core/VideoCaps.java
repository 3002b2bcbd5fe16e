/*
 * Reports the screen's full size in pixels, read with getRealSize so system bars are counted, as a
 * landscape pair in which the longer side is horizontal whichever way the device is held.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * The device screen's resolution, taken the way the camera's sensor lies (landscape).
 */
public class VideoCaps {

    public int maxHorizontalResolution(Context context) {
        Point size = screenSize(context);
        // Example: a 1080x2340 screen gives 2340 here and 1080 from maxVerticalResolution.
        return Math.max(size.x, size.y);
    }

    public int maxVerticalResolution(Context context) {
        Point size = screenSize(context);
        return Math.min(size.x, size.y);
    }

    private static Point screenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }
}
