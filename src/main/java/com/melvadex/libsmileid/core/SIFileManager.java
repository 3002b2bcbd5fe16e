/*
 * Maps a reference id and a file name to <files dir>/SID/<referenceId>/<fileName>, and writes,
 * deletes or wipes files there. The constants name the fixed files kept per reference id.
 * saveImage creates the id's folder when it is needed, and the delete methods pass over files that
 * are not there.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The SDK's folder of captured files under the app's files dir, one entry per reference id.
 */
public class SIFileManager {
    public static final String SI_FOLDER_NAME = "SID";
    public static final String ID_CARD_FILE_NAME = "SID_IDCard.jpg";
    public static final String ID_CARD_BACK_FILE_NAME = "SID_IDCard_Back.jpg";
    public static final String ID_CARD_FACE_FILE_NAME = "SID_IDCard_Face.png";
    public static final String SELFIE_FILE_NAME = "SID_Selfie.jpg";

    private static File siFolder(Context context) {
        return new File(context.getFilesDir(), SI_FOLDER_NAME);
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because File.delete fails on a directory that is not empty; the result
        // is ignored.
        file.delete();
    }

    public File getFile(String referenceId, Context context, String fileName) {
        return new File(new File(siFolder(context), referenceId), fileName);
    }

    /**
     * Writes a captured image into the reference id's folder, replacing any earlier one.
     */
    public void saveImage(String referenceId, Context context, String fileName, byte[] image) throws IOException {
        File file = getFile(referenceId, context, fileName);
        // Creates SID and the reference id's folder as needed; the result is ignored, so a failure
        // shows up as an exception when the stream is opened.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, and try-with-resources closes it even when
        // write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
    }

    /**
     * Deletes the reference id's ID card images: front, back and the face cut from the card.
     */
    public void deleteIDCardImage(String referenceId, Context context) {
        // The selfie and the folder itself are kept, and a missing file is passed over because
        // delete just returns false.
        for (String fileName : new String[] {ID_CARD_FILE_NAME, ID_CARD_BACK_FILE_NAME, ID_CARD_FACE_FILE_NAME}) {
            getFile(referenceId, context, fileName).delete();
        }
    }

    /**
     * Deletes every captured file of every reference id.
     */
    public void deleteSIFolder(Context context) {
        delete(siFolder(context));
    }
}
