/*
 * Holds a bitmap or a wrapped byte array, with its size and rotation, for FaceDetector to read
 * back.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * STAND-IN for ML Kit's InputImage (vision-common). Under Robolectric the served fromBitmap and
 * fromByteArray throw IllegalStateException (MlKitContext has not been initialized): on a device
 * ML Kit's init provider sets that context up from the merged manifest, and it does not run here.
 * This keeps only what the SDK calls: an image from a bitmap or an NV21 byte array, with its
 * rotation.
 */
public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final Bitmap bitmap;
    private final ByteBuffer byteBuffer;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, ByteBuffer byteBuffer, int width, int height, int rotationDegrees) {
        this.bitmap = bitmap;
        this.byteBuffer = byteBuffer;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    /** Only IMAGE_FORMAT_NV21 is taken. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        // The format argument is ignored here, whereas ML Kit throws IllegalArgumentException for
        // formats other than NV21 and YV12.
        return new InputImage(null, ByteBuffer.wrap(data), width, height, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
