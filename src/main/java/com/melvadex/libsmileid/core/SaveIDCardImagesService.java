/*
 * A one-shot Thread: start() runs run() on a new thread. run() reads the tag's card images and the
 * extracted face from LanreNixSingleton, writes each non-null one through SIFileManager under the
 * reference id from AppData, and then posts callback to the main looper. The callback is posted
 * whether the writes succeeded or not.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvadex.libsmileid.utils.AppData;
import com.melvadex.libsmileid.utils.SIDLog;

import java.io.IOException;

/**
 * Writes the tag's captured card images (front, back, and the face cut from the card) under the
 * tag's reference id, off the main thread, then runs the callback on the main thread.
 */
public class SaveIDCardImagesService extends Thread {
    private static final String LOG_TAG = SaveIDCardImagesService.class.getSimpleName();
    private final Context context;
    private final String tag;
    private final Runnable callback;

    public SaveIDCardImagesService(Context context, String tag, Runnable callback) {
        // The application context outlives any screen, so this thread keeps no Activity alive.
        this.context = context.getApplicationContext();
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void run() {
        LanreNixSingleton singleton = LanreNixSingleton.getInstance();
        String referenceId = AppData.getInstance(context).createReferenceId(tag);
        SIFileManager fileManager = new SIFileManager();
        // Writes in the order front, back, face; an IOException stops the rest, so a failed front
        // leaves the back and the face unwritten.
        try {
            save(fileManager, referenceId, SIFileManager.ID_CARD_FILE_NAME, singleton.getIDCardImageUI(tag, true));
            save(fileManager, referenceId, SIFileManager.ID_CARD_BACK_FILE_NAME, singleton.getIDCardImageUI(tag, false));
            save(fileManager, referenceId, SIFileManager.ID_CARD_FACE_FILE_NAME, singleton.getExtractedFaceFromCard());
        } catch (IOException e) {
            SIDLog.e(LOG_TAG, "could not save the ID card images: " + e);
        }
        // Reached after success and after a logged failure alike, so the caller hears back either
        // way.
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private void save(SIFileManager fileManager, String referenceId, String fileName, byte[] image) throws IOException {
        if (image != null) {
            fileManager.saveImage(referenceId, context, fileName, image);
        }
    }
}
