/*
 * A process-wide, lazily created store through which the capture screens and the save thread pass
 * their results. Card images live in a concurrent map keyed by side and tag. The extracted face,
 * its FrameData, the back camera's preview sizes and its lens data are plain fields that each set
 * call overwrites. Nothing here is cleared, so values stay until they are replaced or the process
 * ends.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds what the capture screens hand on: the captured card images by tag and side, the face cut
 * from the card, and what the back camera offers (preview sizes, lens data).
 */
public class LanreNixSingleton {
    private static LanreNixSingleton instance;

    /**
     * A ConcurrentHashMap, so the save thread can read while the UI writes. It rejects null, so a
     * null image passed to setIDCardImageUI throws NullPointerException.
     */
    private final Map<String, byte[]> idCardImages = new ConcurrentHashMap<>();
    private byte[] extractedFaceFromCard;
    private FrameData extractedFaceFromIdFrameData;
    private ArrayList<Camera.Size> previewSizeListBack;
    private CameraUtils.LensCharacteristics lensCharacteristicsBack;

    /**
     * synchronized, so two threads arriving first at the same time still share one instance.
     */
    public static synchronized LanreNixSingleton getInstance() {
        if (instance == null) {
            instance = new LanreNixSingleton();
        }
        return instance;
    }

    /**
     * Example: tag "job1" gives "front_job1" or "back_job1", so the two sides of one tag never
     * collide.
     */
    private static String key(String tag, boolean isFront) {
        return (isFront ? "front_" : "back_") + tag;
    }

    public void setIDCardImageUI(byte[] image, String tag, boolean isFront) {
        idCardImages.put(key(tag, isFront), image);
    }

    /**
     * Keeps the front of the card.
     */
    public void setIDCardImageUI(byte[] image, String tag) {
        setIDCardImageUI(image, tag, true);
    }

    public byte[] getIDCardImageUI(String tag, boolean isFront) {
        return idCardImages.get(key(tag, isFront));
    }

    /**
     * The front of the card as a bitmap, or null when none is kept for the tag.
     */
    public Bitmap getIDCardImageUIAsBmp(Context context, String tag) {
        byte[] image = getIDCardImageUI(tag, true);
        // Decodes on every call, so each call returns a new Bitmap; only the front side is read.
        return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    public byte[] getExtractedFaceFromCard() {
        return extractedFaceFromCard;
    }

    public void setExtractedFaceFromCard(byte[] extractedFaceFromCard) {
        this.extractedFaceFromCard = extractedFaceFromCard;
    }

    public void setExtractedFaceFromIdFrameData(FrameData frameData) {
        this.extractedFaceFromIdFrameData = frameData;
    }

    public void setLensCharacteristicsBack(CameraUtils.LensCharacteristics lensCharacteristicsBack) {
        this.lensCharacteristicsBack = lensCharacteristicsBack;
    }

    public void setPreviewSizeListBack(ArrayList<Camera.Size> previewSizeListBack) {
        this.previewSizeListBack = previewSizeListBack;
    }
}
