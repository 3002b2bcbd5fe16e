/*
 * Static checks of the device's camera hardware: one throws when there is no camera at all, the
 * other asks the package manager whether a camera flash is declared.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.melvadex.libsmileid.exception.SIDException;
import com.melvadex.libsmileid.utils.SIDError;

/**
 * What the device's camera hardware offers.
 */
public class Util {

    /**
     * @throws SIDException (code 11) when the device has no camera
     */
    public static boolean hardwareSupported(Context context) {
        // Never returns false: a device with no cameras throws a SIDException carrying code 11 and
        // its message, so callers have to catch it rather than test the result.
        if (Camera.getNumberOfCameras() == 0) {
            SIDException ex = new SIDException(SIDError.getErrorMessage(context, 11));
            ex.setErrorCode(11);
            throw ex;
        }
        return true;
    }

    public static boolean deviceSupportsTorch(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
