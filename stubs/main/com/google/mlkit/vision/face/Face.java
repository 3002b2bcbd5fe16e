/*
 * Holds the box and the optional smiling probability that FaceDetector sets.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * STAND-IN for ML Kit's Face (face detection is not served here): a face that FaceDetector found
 * from the image's pixels.
 */
public class Face {
    private final Rect boundingBox;
    private final Float smilingProbability;

    Face(Rect boundingBox, Float smilingProbability) {
        this.boundingBox = boundingBox;
        this.smilingProbability = smilingProbability;
    }

    /** The face's box in the upright image. */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** 0 to 1, or null unless classification was asked for. */
    public Float getSmilingProbability() {
        return smilingProbability;
    }
}
