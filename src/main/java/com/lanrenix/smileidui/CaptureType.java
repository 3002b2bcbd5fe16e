/*
 * Names the capture flows; the compound ones take selfie and ID card in the order their names
 * give.
 */
package com.lanrenix.smileidui;

/**
 * What a capture flow takes, and in which order.
 */
public enum CaptureType {
    SELFIE,
    ID_CAPTURE,
    ID_CAPTURE_AND_SELFIE,
    SELFIE_AND_ID_CAPTURE
}
