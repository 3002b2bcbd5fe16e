/*
 * Holds what a selfie capture reads: the Context, which camera to use, the preview to draw into,
 * and whether to flash the screen. Instances come only from the nested Builder, whose setters
 * write straight into one config object and return the builder for chaining.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;

/**
 * How SmartSelfieManager runs: which camera, on which preview.
 */
public class SelfieCaptureConfig {
    public static final int FRONT_CAMERA = 1;
    public static final int BACK_CAMERA = 0;

    private final Context context;
    /**
     * Front by default; SmartSelfieManager treats every value other than BACK_CAMERA as the front
     * camera.
     */
    private int cameraType = FRONT_CAMERA;
    /**
     * Null until setPreview is called; SmartSelfieManager reads it with no null check, so a config
     * used for capture needs a preview.
     */
    private CameraSourcePreview preview;
    private boolean manualSelfieCapture;
    private boolean flashScreenOnShutter;

    private SelfieCaptureConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getCameraType() {
        return cameraType;
    }

    public CameraSourcePreview getPreview() {
        return preview;
    }

    public boolean isFlashScreenOnShutter() {
        return flashScreenOnShutter;
    }

    public static class Builder {
        private final SelfieCaptureConfig config;

        public Builder(Context context) {
            // The config is created here and filled in place, so there is only one object per
            // builder.
            config = new SelfieCaptureConfig(context);
        }

        /**
         * FRONT_CAMERA or BACK_CAMERA.
         */
        public Builder setCameraType(int cameraType) {
            config.cameraType = cameraType;
            return this;
        }

        public Builder setPreview(CameraSourcePreview preview) {
            config.preview = preview;
            return this;
        }

        public Builder setManualSelfieCapture(boolean manualSelfieCapture) {
            config.manualSelfieCapture = manualSelfieCapture;
            return this;
        }

        public Builder setFlashScreenOnShutter(boolean flashScreenOnShutter) {
            config.flashScreenOnShutter = flashScreenOnShutter;
            return this;
        }

        public SelfieCaptureConfig build() {
            // Hands back the very object the setters write to, so setting more on this builder
            // afterwards also changes the config already built.
            return config;
        }
    }
}
