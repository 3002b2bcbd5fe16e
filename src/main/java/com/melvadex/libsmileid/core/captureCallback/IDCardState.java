/*
 * States for an ID card capture, from frame quality to whether a face was found on the card.
 */
package com.melvadex.libsmileid.core.captureCallback;

/**
 * What the ID capture currently sees or has found.
 */
public enum IDCardState {
    TOO_DARK,
    BLURRY,
    READY,
    FACE_DETECTED,
    NO_FACE_DETECTED,
    BACK_ID_READY
}
