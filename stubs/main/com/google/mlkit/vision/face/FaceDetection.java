/*
 * Builds a new FaceDetector on each call.
 */
package com.google.mlkit.vision.face;

/**
 * STAND-IN for ML Kit's FaceDetection (face detection is not served here).
 */
public class FaceDetection {

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
