/*
 * Reads the camera's supported picture sizes and picks the smallest by area that is at least 1280
 * wide and 720 high; supportsIDCapture is true when such a size exists.
 */
package com.melvadex.libsmileid.core;

import android.hardware.Camera;

/**
 * Whether a camera takes pictures sharp enough for an ID card: 1280x720 at least.
 */
public class CameraSupportedResolution {
    public static final int MIN_ID_WIDTH = 1280;
    public static final int MIN_ID_HEIGHT = 720;

    private final Camera camera;

    public CameraSupportedResolution(Camera camera) {
        this.camera = camera;
    }

    public boolean supportsIDCapture() {
        return getOptimalResolution() != null;
    }

    /**
     * The smallest picture size that is at least 1280x720, or null when there is none.
     */
    public Resolution getOptimalResolution() {
        Resolution optimal = null;
        // For example, from 1920x1080, 1280x720 and 1024x768, the last fails the width test and
        // 1280x720 wins by area; 1280x960 would also pass, since each bound is tested separately.
        // On equal area the size seen first is kept.
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
            if (size.width >= MIN_ID_WIDTH && size.height >= MIN_ID_HEIGHT
                    && (optimal == null || size.width * size.height < optimal.width * optimal.height)) {
                optimal = new Resolution(size.width, size.height);
            }
        }
        return optimal;
    }

    /**
     * A width and height pair that only this class builds.
     */
    public static class Resolution {
        private final int width;
        private final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
