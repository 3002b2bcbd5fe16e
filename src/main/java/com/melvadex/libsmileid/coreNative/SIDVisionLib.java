/*
 * Scores a camera frame inside a crop rect, taking the mean of its luminance bytes as brightness
 * and the variance of a Laplacian as sharpness. The two scores come back as a two-entry array that
 * ProcessResult.setResult takes in the same order.
 */
package com.melvadex.libsmileid.coreNative;

import android.content.Context;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * The frame check: brightness and sharpness of a camera frame's luminance inside a crop rect.
 */
public class SIDVisionLib {

    public SIDVisionLib(Context context) {
    }

    /**
     * Reads the luminance plane that NV21 (and the other YUV formats) start with, inside the crop
     * rect clamped to the frame. Brightness is the mean luminance, 0 to 255; sharpness is the
     * variance of the 4-neighbour Laplacian, which edges and print raise and blur flattens.
     *
     * @param mirrored the crop rect is given for a mirrored (front camera) preview
     * @return {brightness, sharpness}
     */
    public double[] processFrame(ByteBuffer frame, Rect cropRect, int width, int height, int format, boolean mirrored) {
        // Works on a copy, so the mirroring and clamping below never change the caller's rect.
        Rect rect = new Rect(cropRect);
        if (mirrored) {
            // Flips the rect across the frame width: with width 640, left 100 and right 300 become
            // left 340 and right 540.
            rect.set(width - cropRect.right, cropRect.top, width - cropRect.left, cropRect.bottom);
        }
        // Clamps the rect to the frame; when it lies wholly outside, the whole frame is scored
        // instead.
        if (!rect.intersect(0, 0, width, height)) {
            rect.set(0, 0, width, height);
        }
        byte[] luminance = frame.array();
        long sum = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Indexing as y * width + x assumes rows of exactly width bytes, and the mask
                // turns the signed byte into 0 to 255.
                sum += luminance[y * width + x] & 0xFF;
            }
        }
        // The max keeps an empty rect from dividing by zero.
        double brightness = (double) sum / Math.max(1, rect.width() * rect.height());

        double laplacianSum = 0;
        double laplacianSquares = 0;
        int count = 0;
        // These bounds leave a one-pixel border, so every neighbour index stays inside the plane.
        for (int y = Math.max(rect.top, 1); y < Math.min(rect.bottom, height - 1); y++) {
            for (int x = Math.max(rect.left, 1); x < Math.min(rect.right, width - 1); x++) {
                int i = y * width + x;
                // A flat patch gives 0, while a pixel of 200 among four neighbours of 100 gives
                // 400 - 800 = -400.
                int laplacian = (luminance[i - 1] & 0xFF) + (luminance[i + 1] & 0xFF)
                        + (luminance[i - width] & 0xFF) + (luminance[i + width] & 0xFF) - 4 * (luminance[i] & 0xFF);
                laplacianSum += laplacian;
                laplacianSquares += (double) laplacian * laplacian;
                count++;
            }
        }
        double mean = count == 0 ? 0 : laplacianSum / count;
        // Variance is the mean of squares minus the squared mean; with no pixels it is 0, which
        // ProcessResult reads as blurry.
        double sharpness = count == 0 ? 0 : laplacianSquares / count - mean * mean;
        return new double[] {brightness, sharpness};
    }
}
