/*
 * Subclasses say whether they handle ID capture and receive each checked frame's face, image,
 * liveness score, flash flag and process result.
 */
package com.melvadex.libsmileid.core;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.melvadex.libsmileid.coreNative.ProcessResult;

/**
 * Takes the result of a camera frame's checks.
 */
public abstract class BaseSIDFrameProcessor {

    public abstract boolean isIDCapture();

    public abstract void processFaceData(Face face, InputImage image, int livenessScore, boolean isFlash,
                                         ProcessResult processResult);
}
