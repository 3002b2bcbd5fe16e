/*
 * Maps the SDK's numeric error codes to fixed English messages.
 */
package com.melvadex.libsmileid.utils;

import android.content.Context;

/**
 * Messages for the SDK's error codes.
 */
public class SIDError {

    /**
     * Any code without a case, such as 12, falls to the default and gives "Unknown error 12", so a
     * new code needs its own case to get a readable message.
     */
    public static String getErrorMessage(Context context, int code) {
        switch (code) {
            case 9:
                return "The ID card image could not be processed";
            case 11:
                return "The camera could not be opened";
            case 14:
                return "The camera view is missing";
            case 16:
                return "The picture could not be taken";
            case 18:
                return "The camera could not focus";
            case 45:
                return "Camera permission is not granted";
            case 46:
                return "No listener is set";
            case 767:
                return "A tag is required";
            default:
                return "Unknown error " + code;
        }
    }
}
