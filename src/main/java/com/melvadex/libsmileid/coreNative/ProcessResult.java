/*
 * Keeps the two scores of one frame check and compares them with fixed thresholds. setResult must
 * run before the checks; otherwise both scores read 0 and the frame counts as both dark and
 * blurry.
 */
package com.melvadex.libsmileid.coreNative;

/**
 * Reads a frame check's result (see SIDVisionLib.processFrame) against the thresholds for a usable
 * frame.
 */
public class ProcessResult {
    /** Mean luminance below which a frame is too dark. */
    public static final double MIN_BRIGHTNESS = 60;
    /** Laplacian variance below which a frame is blurry. */
    public static final double MIN_SHARPNESS = 40;

    private double brightnessScore;
    private double sharpnessScore;

    /**
     * Expects at least two entries, brightness then sharpness, in the order processFrame returns
     * them; a brightness of 55 makes isTooDark true.
     */
    public void setResult(double[] result) {
        brightnessScore = result[0];
        sharpnessScore = result[1];
    }

    public double getBrightnessScore() {
        return brightnessScore;
    }

    public boolean isTooDark() {
        return brightnessScore < MIN_BRIGHTNESS;
    }

    public boolean isBlurry() {
        return sharpnessScore < MIN_SHARPNESS;
    }
}
