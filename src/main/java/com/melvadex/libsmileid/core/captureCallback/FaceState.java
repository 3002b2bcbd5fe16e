/*
 * The states SmartSelfieManager reports, each telling the user what to change or that capture is
 * under way.
 */
package com.melvadex.libsmileid.core.captureCallback;

/**
 * What the selfie capture currently sees.
 */
public enum FaceState {
    NO_FACE_FOUND,
    DO_MOVE_CLOSER,
    FACE_TOO_CLOSE,
    TOO_DARK,
    BLURRY,
    DO_SMILE,
    DO_SMILE_MORE,
    CAPTURING,
    IDLE,
    COMPATIBILITY_MODE
}
