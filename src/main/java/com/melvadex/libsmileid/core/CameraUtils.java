/*
 * Wraps the old android.hardware.Camera API. It finds camera ids by the way they face, and works
 * out how far the back camera's picture must turn for the current display rotation. It also packs
 * a Camera.Parameters' focal length and view angles, together with a resolution, into a
 * LensCharacteristics. getScreenRotation uses getIdForRequestedCamera to find the back camera, and
 * no state is kept between calls.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Finds cameras and how they sit against the screen.
 */
public class CameraUtils {

    /**
     * The id of the first camera facing the given way (Camera.CameraInfo.CAMERA_FACING_BACK or
     * CAMERA_FACING_FRONT), or -1 when there is none.
     */
    public int getIdForRequestedCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids run from 0 to getNumberOfCameras() - 1, and one CameraInfo is refilled for each id.
        // The first match wins, so a later camera facing the same way is never returned.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Degrees that the back camera's picture is turned by to stand upright on the screen as it is
     * turned now.
     */
    public int getScreenRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Maps the Surface constant to degrees; any other value counts as 0.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // With no back camera, -1 is raised to 0, so the first camera's orientation is used
        // instead.
        Camera.getCameraInfo(Math.max(0, getIdForRequestedCamera(Camera.CameraInfo.CAMERA_FACING_BACK)), info);
        // Adding 360 keeps the difference non-negative before the modulo. Example: sensor
        // orientation 90 with the display at ROTATION_270 gives (90 - 270 + 360) % 360 = 180, and
        // at ROTATION_0 it gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * What the lens sees at the given resolution.
     */
    public LensCharacteristics setLensCharacteristics(Camera.Parameters parameters, int width, int height) {
        // The angles are taken from the parameters as they are; width and height are only carried
        // along and are not checked against the parameters' sizes.
        return new LensCharacteristics(parameters.getFocalLength(), parameters.getHorizontalViewAngle(),
                parameters.getVerticalViewAngle(), width, height);
    }

    /**
     * A camera's focal length (mm) and view angles (degrees) at a resolution.
     */
    public static class LensCharacteristics {
        final float focalLength;
        final float horizontalViewAngle;
        final float verticalViewAngle;
        final int width;
        final int height;

        LensCharacteristics(float focalLength, float horizontalViewAngle, float verticalViewAngle, int width, int height) {
            this.focalLength = focalLength;
            this.horizontalViewAngle = horizontalViewAngle;
            this.verticalViewAngle = verticalViewAngle;
            this.width = width;
            this.height = height;
        }
    }
}
