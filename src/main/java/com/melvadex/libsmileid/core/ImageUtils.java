package com.melvadex.libsmileid.core;

import android.content.Context;

/**
 * Image work shared by the ID captures.
 */
public class ImageUtils {
    private final Context context;

    public ImageUtils(Context context) {
        this.context = context;
    }
}
