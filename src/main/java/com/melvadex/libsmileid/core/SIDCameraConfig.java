/*
 * Static helpers that change the old Camera API's settings from frame analysis. setMetering points
 * metering at a preview rect, and updateExposure moves exposure compensation one step towards a
 * target brightness. Each reads the current Parameters, changes one value and writes them back,
 * and does nothing when the camera cannot change or need not change.
 */
package com.melvadex.libsmileid.core;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.Collections;

/**
 * Camera settings that follow what the frame checks see.
 */
public class SIDCameraConfig {
    /** Mean luminance that exposure is steered towards, with this much slack either side. */
    private static final double TARGET_BRIGHTNESS = 128;
    private static final double BRIGHTNESS_SLACK = 40;

    /**
     * Meters on the given rect of the preview, mapped to the camera's -1000 to 1000 area
     * coordinates.
     */
    public static void setMetering(Camera camera, Rect previewRect) {
        Camera.Parameters parameters = camera.getParameters();
        // Cameras that support no metering areas are left untouched.
        if (parameters.getMaxNumMeteringAreas() <= 0) {
            return;
        }
        Rect area = toArea(previewRect, parameters.getPreviewSize());
        // An empty area, such as a rect lying wholly outside the preview that clamps to one edge,
        // is not sent.
        if (area.isEmpty()) {
            return;
        }
        // The single area gets weight 1000, the top of the API's weight range.
        parameters.setMeteringAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        camera.setParameters(parameters);
    }

    /**
     * Steps exposure compensation up for a dark frame and down for a bright one.
     */
    public static void updateExposure(Camera camera, double brightness) {
        Camera.Parameters parameters = camera.getParameters();
        int compensation = parameters.getExposureCompensation();
        // Brightness below 88 steps compensation up and brightness above 168 steps it down, one
        // step per call and within the camera's limits; from 88 to 168 nothing changes.
        if (brightness < TARGET_BRIGHTNESS - BRIGHTNESS_SLACK && compensation < parameters.getMaxExposureCompensation()) {
            compensation++;
        } else if (brightness > TARGET_BRIGHTNESS + BRIGHTNESS_SLACK && compensation > parameters.getMinExposureCompensation()) {
            compensation--;
        } else {
            return;
        }
        parameters.setExposureCompensation(compensation);
        camera.setParameters(parameters);
    }

    /**
     * A rect of the preview, of the given size, in the camera's -1000 to 1000 area coordinates.
     */
    static Rect toArea(Rect previewRect, Camera.Size size) {
        // Scales each edge from preview pixels to -1000..1000 with integer division, then clamps
        // it. Example: for a 1920x1080 preview, left 480 gives 480*2000/1920 - 1000 = -500, and
        // right 1440 gives 500.
        return new Rect(
                clamp(previewRect.left * 2000 / size.width - 1000),
                clamp(previewRect.top * 2000 / size.height - 1000),
                clamp(previewRect.right * 2000 / size.width - 1000),
                clamp(previewRect.bottom * 2000 / size.height - 1000));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
