package com.melvadex.libsmileid.core;

import android.content.Context;

import java.io.File;

/**
 * The SDK's folder of captured files under the app's files dir, one entry per reference id.
 */
public class SIFileManager {
    public static final String SI_FOLDER_NAME = "SID";

    private static File siFolder(Context context) {
        return new File(context.getFilesDir(), SI_FOLDER_NAME);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Deletes every captured file of every reference id.
     */
    public void deleteSIFolder(Context context) {
        delete(siFolder(context));
    }
}
