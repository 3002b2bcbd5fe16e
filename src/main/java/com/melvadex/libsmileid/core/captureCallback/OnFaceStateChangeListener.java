/*
 * SmartSelfieManager calls this only when the reported state differs from the previous one.
 */
package com.melvadex.libsmileid.core.captureCallback;

/**
 * Told each time the selfie capture sees something new.
 */
public interface OnFaceStateChangeListener {
    void onFaceStateChange(FaceState faceState);
}
