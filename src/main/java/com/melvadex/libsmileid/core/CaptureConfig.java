/*
 * Reads the two ID-card prompts from the SDK's string resources through the held Context on every
 * call, so each call looks them up again, and hands out the fixed delay.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;

import com.melvadex.libsmileid.R;

/**
 * Prompts and timing of the legacy ID capture.
 */
public class CaptureConfig {
    /** Seconds before the first prompt is shown again. */
    public static final int ID_CARD_DELAY = 3;

    private final Context context;

    public CaptureConfig(Context context) {
        this.context = context;
    }

    /** Shown while waiting for a tap on the card. */
    public String getIdCardMessage1() {
        return context.getString(R.string.id_card_message_tap_to_capture);
    }

    /** Shown after a tap outside the box. */
    public String getIdCardMessage2() {
        return context.getString(R.string.id_card_message_tap_inside);
    }

    public int getIDCardDelay() {
        // Returns the constant itself, so changing ID_CARD_DELAY changes this too.
        return ID_CARD_DELAY;
    }
}
